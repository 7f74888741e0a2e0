/*
 * Stand-in for the Youdao question-search SDK's error code (com.youdao.ocr.question): code 0 means
 * the search found no question.
 */
package com.youdao.ocr.question;

public class OcrErrorCode {

    public static final OcrErrorCode NO_RESULT = new OcrErrorCode(0, "没有搜到这道题");

    private final int code;
    private final String message;

    public OcrErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return message;
    }
}
