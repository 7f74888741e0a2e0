/*
 * Turns the reply text into a list holding one SearchItem per entry of data.questions. parse never
 * throws, and errorCode and text are not read.
 */
package cn.dalmevel.client.tool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo search's reply: {"errorCode":..., "data":{"text":..., "questions":[...]}}.
 */
public class OcrResponse {

    private final ArrayList<SearchItem> items = new ArrayList<SearchItem>();

    public static OcrResponse parse(String json) {
        OcrResponse response = new OcrResponse();
        try {
            JSONObject data = new JSONObject(json).optJSONObject("data");
            // A missing data or questions leaves the list empty. Bad JSON or a non-object entry is
            // caught, and the items added before it are kept.
            JSONArray questions = data == null ? null : data.optJSONArray("questions");
            if (questions != null)
                for (int i = 0; i < questions.length(); i++)
                    response.items.add(new SearchItem(questions.getJSONObject(i)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SearchItem> getItems() {
        return items;
    }
}
