/*
 * Stand-in for the image-search client's reply parser (com.tal.ailab): b = the code ("20000" = ok),
 * a = the hits.
 */
package com.tal.ailab;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class b_2 {
    public String b;
    public ArrayList<a_2> a;

    public static b_2 a(String json) {
        b_2 result = new b_2();
        try {
            JSONObject o = new JSONObject(json);
            result.b = o.optString("code");
            JSONArray data = o.optJSONArray("data");
            if (data != null) {
                result.a = new ArrayList<a_2>();
                for (int i = 0; i < data.length(); i++)
                    result.a.add(a_2.from(data.getJSONObject(i)));
            }
        }
        catch (Exception e) {
            result.b = "";
        }
        return result;
    }
}
