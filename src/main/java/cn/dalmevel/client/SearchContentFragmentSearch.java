/*
 * Fragment that renders one topic string inside the same SearchTikuActivity.topicHtml template as
 * SearchContentFragment, in a WebView with JavaScript enabled. newInstance stores six strings as
 * arguments, and onCreateView uses only param1 to replace each dalmevel_content. The view is
 * inflated once and cached; later calls detach it from its old parent and return it.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class SearchContentFragmentSearch extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String ARG_PARAM3 = "param3";
	private static final String ARG_PARAM4 = "param4";
	private static final String ARG_PARAM5 = "param5";
	private static final String ARG_PARAM6 = "param6";

	private String mParam1;
	private String mParam2;

	/**
	 * Arguments go in a Bundle so they survive the system recreating the fragment; the keys are
	 * ARG_PARAM1 to ARG_PARAM6.
	 */
	public static SearchContentFragmentSearch newInstance(String param1,
			String param2, String param3, String param4, String param5,
			String param6) {
		SearchContentFragmentSearch fragment = new SearchContentFragmentSearch();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		args.putString(ARG_PARAM3, param3);
		args.putString(ARG_PARAM4, param4);
		args.putString(ARG_PARAM5, param5);
		args.putString(ARG_PARAM6, param6);
		fragment.setArguments(args);
		return fragment;
	}

	private View contentView = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		String strTopic = args.getString("param1");
		String strParam2 = args.getString("param2");
		String strParam3 = args.getString("param3");
		String strParam4 = args.getString("param4");
		String strParam5 = args.getString("param5");
		String strParam6 = args.getString("param6");
		
		if (contentView == null) {
			try {
				// Inflation is inside the try, so any failure up to loading the page is logged and
				// the method returns whatever contentView holds, possibly null.
				contentView = inflater.inflate(R.layout.fragment_search_content, container, false);
				WebView webView = (WebView) contentView.findViewById(R.id.topicimg);
				webView.getSettings().setJavaScriptEnabled(true);
				
				String topicTemplate = SearchTikuActivity.topicHtml;
				// A null strTopic makes replace throw; the catch logs it and the inflated view is
				// returned without content.
				String topicHtml = topicTemplate.replace("dalmevel_content",strTopic );
 
				webView.loadDataWithBaseURL(null, topicHtml, "text/html", "UTF-8", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A view can have only one parent, so the cached view is detached from its old
			// container before being returned.
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		}
		return contentView;
	}
}
