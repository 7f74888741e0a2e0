/*
 * Part of the backend stand-in (stubs/backend): the labels of a child's class by kind — keywords
 * (table label), mistake sources (source), knowledge points (knowledge), all three shared with
 * HomeApi, and topic types (topictype, which also keep cid and a blank-line count). Rows are
 * {id, userid, childrenid, classid, name}; a delete marks the row del "1".
 */
package cn.dalmevel.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LabelApi implements Backend.Module {

    @Override
    public void register(Backend b) {
        String[][] kinds = {{"label", "/if/getlabelex"}, {"source", "/if/gettopicsourceex"},
                {"knowledge", "/if/getknowledgeex"}, {"topictype", "/if/gettopictype"}};
        for (String[] kind : kinds) {
            String table = kind[0];
            b.on(kind[1], req -> {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> row : HomeApi.live(b.find(table, "classid", Backend.str(req, "classid")))) {
                    if (!Backend.str(row, "childrenid").equals(Backend.str(req, "sendid"))
                            || !Backend.str(row, "userid").equals(Backend.str(req, "userid")))
                        continue;
                    Map<String, Object> item = Backend.map("id", row.get("id"), "name", Backend.str(row, "name"));
                    if (table.equals("topictype")) {
                        item.put("cid", Backend.str(row, "cid"));
                        item.put("count", Backend.str(row, "count"));
                    }
                    out.add(item);
                }
                return Backend.ok(out);
            });

            b.on("/if/insert" + table, req -> insert(b, table, req));
            b.on("/if/update" + table, req -> update(b, table, req));
        }
    }

    /** Adds the row sent in jsondata to the kind's table (the notebook screens send no class). */
    static Object insert(Backend b, String table, Map<String, Object> req) {
        Map<String, Object> data = Backend.jsondata(req);
        if (Backend.str(data, "name").isEmpty())
            return Backend.fail("名称不能为空");
        Map<String, Object> row = Backend.map("id", Backend.str(data, "id"), "userid", Backend.str(req, "userid"),
                "childrenid", Backend.str(data, "childrenid"), "classid", Backend.str(data, "classid"),
                "name", Backend.str(data, "name"));
        if (table.equals("topictype")) {
            row.put("cid", Backend.str(data, "cid"));
            row.put("count", Backend.str(data, "count"));
        }
        if (Backend.str(row, "id").isEmpty())
            row.remove("id");
        b.insert(table, row);
        return Backend.ok("");
    }

    /** Changes the user's row sent in jsondata (a delete sends del "1"). */
    static Object update(Backend b, String table, Map<String, Object> req) {
        Map<String, Object> data = Backend.jsondata(req);
        Map<String, Object> row = b.first(table, "id", Backend.str(data, "id"));
        if (row == null || !Backend.str(row, "userid").equals(Backend.str(req, "userid")))
            return Backend.fail("数据不存在");
        for (String k : data.keySet())
            row.put(k, Backend.str(data, k));
        row.put("updatedAt", Backend.now());
        return Backend.ok("");
    }
}
