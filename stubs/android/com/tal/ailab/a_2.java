/*
 * Stand-in for one hit of the image-search client (com.tal.ailab, names as the app's build calls
 * them), which no package registry serves: a = analysis, b = answer, c = question id, d = stem
 * HTML, f = the hit as it came, g = style sheet URLs, h = script URLs.
 */
package com.tal.ailab;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public String a;
    public String b;
    public String c;
    public String d;
    public JSONObject f;
    public List<String> g = new ArrayList<String>();
    public List<String> h = new ArrayList<String>();

    static a_2 from(JSONObject o) {
        a_2 item = new a_2();
        item.a = o.optString("analysis");
        item.b = o.optString("answer");
        item.c = o.optString("id");
        item.d = o.optString("content");
        item.f = o;
        JSONArray css = o.optJSONArray("css");
        for (int i = 0; css != null && i < css.length(); i++)
            item.g.add(css.optString(i));
        JSONArray js = o.optJSONArray("js");
        for (int i = 0; js != null && i < js.length(); i++)
            item.h.add(js.optString(i));
        return item;
    }
}
