/*
 * Stand-in for the Youdao question-search SDK (com.youdao.ocr.question), which no package registry
 * serves and no served package replaces: a search reports "no result" (error code 0) to the
 * listener from a worker thread, as the SDK's callbacks arrive.
 */
package com.youdao.ocr.question;

public class SearchingImageQuestion {

    private final OCRParameters params;

    private SearchingImageQuestion(OCRParameters params) {
        this.params = params;
    }

    public static SearchingImageQuestion getInstance(OCRParameters params) {
        return new SearchingImageQuestion(params);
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
