/*
 * Stand-in for the image-search client's question page (com.tal.ailab), which no package registry
 * serves: it shows what the app hands it (stem, script and style tags, answer, analysis) in a
 * WebView.
 */
package com.tal.ailab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class SearchContentFragmentHWL extends Fragment {

    public static SearchContentFragmentHWL a(String stem, String scripts, String styles, String answer,
            String analysis, String discuss) {
        SearchContentFragmentHWL fragment = new SearchContentFragmentHWL();
        Bundle args = new Bundle();
        args.putString("html", "<html><head><meta charset=\"utf-8\">" + styles + scripts + "</head><body>" + stem
                + "<hr>" + answer + "<hr>" + analysis + "<br>" + discuss + "</body></html>");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, getArguments().getString("html"), "text/html", "UTF-8", null);
        return webView;
    }
}
