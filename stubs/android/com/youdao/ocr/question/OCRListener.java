/*
 * Stand-in for the Youdao question-search SDK's result callback (com.youdao.ocr.question).
 */
package com.youdao.ocr.question;

public interface OCRListener {

    void onResult(String resultJSON);

    void onError(OcrErrorCode code);
}
