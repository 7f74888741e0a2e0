/*
 * Stand-in for the Youdao question-search SDK's OCRParameters (com.youdao.ocr.question), which no
 * package registry serves: the stand-in search sends nothing, so the settings the app builds are
 * not kept.
 */
package com.youdao.ocr.question;

public class OCRParameters {

    public static class Builder {

        public Builder timeout(int timeout) {
            return this;
        }

        public Builder packageName(String packageName) {
            return this;
        }

        public OCRParameters build() {
            return new OCRParameters();
        }
    }
}
