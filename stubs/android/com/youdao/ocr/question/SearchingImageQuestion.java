/*
 * Stand-in for the Youdao question-search SDK (com.youdao.ocr.question), which no package registry
 * serves and no served package replaces: a search reports "no result" (error code 0) to the
 * listener from a worker thread, as the SDK's callbacks arrive.
 */
package com.youdao.ocr.question;

public class SearchingImageQuestion {

    public static SearchingImageQuestion getInstance(OCRParameters params) {
        return new SearchingImageQuestion();
    }

    public void startSearching(String base64Image, final OCRListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onError(OcrErrorCode.NO_RESULT);
            }
        }).start();
    }
}
