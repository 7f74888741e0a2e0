/*
 * Stand-in for the Youdao question-search SDK's OCRParameters (com.youdao.ocr.question), which no
 * package registry serves: it only keeps the settings the app builds.
 */
package com.youdao.ocr.question;

public class OCRParameters {

    private int timeout;
    private String packageName;

    public int getTimeout() {
        return timeout;
    }

    public String getPackageName() {
        return packageName;
    }

    public static class Builder {
        private final OCRParameters params = new OCRParameters();

        public Builder timeout(int timeout) {
            params.timeout = timeout;
            return this;
        }

        public Builder packageName(String packageName) {
            params.packageName = packageName;
            return this;
        }

        public OCRParameters build() {
            return params;
        }
    }
}
