/*
 * Wraps one reply object and reads each field from it on demand rather than copying the values
 * out.
 */
package cn.dalmevel.client.tool;

import org.json.JSONObject;

/**
 * One question found by the photo search: the item of the reply as it came, read by key.
 */
public class SearchItem {

    private final JSONObject json;

    public SearchItem(JSONObject json) {
        this.json = json;
    }

    /**
     * optString returns an empty string when the key is missing, so a getter neither throws nor
     * returns null for an absent field.
     */
    public String getId() {
        return json.optString("id");
    }

    public String getContent() {
        return json.optString("content");
    }

    public String getKnowledge() {
        return json.optString("knowledge");
    }

    public String getAnalysis() {
        return json.optString("analysis");
    }

    public String getAnswer() {
        return json.optString("answer");
    }

    public String getPoints() {
        return json.optString("points");
    }

    public String getLevel() {
        return json.optString("level");
    }

    public String getNodeName() {
        return json.optString("nodeName");
    }

    /**
     * Returns the wrapped object itself, so changes made to it show up in later getter calls.
     */
    public JSONObject getJson() {
        return json;
    }
}
