/*
 * Part of the backend stand-in (stubs/backend): a user's children (add, edit, delete, profile and
 * statistics), the classes (classify) of a child with their counts, and a child's belonging to
 * teachers' classes (joined by invite code) and to institutions. Tables: children and classify
 * (shared with HomeApi), subject (a child's wrong questions: classifyid, serviceid "4" = mastered,
 * plan "0" = not in the review plan, archive "1", times = reviews done), jgclass (a teacher's class:
 * id, title, code), classmember (classid, childrenid), jg (an institution: id, comment, phone) and
 * jgbelong (id, jgid, childrenid).
 */
package cn.dalmevel.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChildrenApi implements Backend.Module {

    private static final String[] CHILD_FIELDS = {"nickname", "name", "roll", "term", "grade", "province", "city",
            "district", "school", "headimage", "gender", "examday"};

    @Override
    public void register(Backend b) {
        b.on("/interface/insertchildren", req -> {
            Map<String, Object> data = Backend.jsondata(req);
            Map<String, Object> row = Backend.map("userid", Backend.str(req, "userid"));
            for (String k : CHILD_FIELDS)
                row.put(k, Backend.str(data, k));
            return Backend.ok(b.insert("children", row));
        });

        b.on("/interface/updatechildren", req -> {
            Map<String, Object> row = own(b, "children", req);
            if (row == null)
                return Backend.fail("孩子不存在");
            Map<String, Object> data = Backend.jsondata(req);
            for (String k : data.keySet())
                row.put(k, Backend.str(data, k));
            row.put("updatedAt", Backend.now());
            return Backend.ok("");
        });

        b.on("/if/getchildren", req -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : HomeApi.live(b.find("children", "userid", Backend.str(req, "userid")))) {
                Map<String, Object> row = Backend.map();
                for (String k : CHILD_FIELDS)
                    row.put(k, Backend.str(c, k));
                row.put("id", c.get("id"));
                row.put("exchild", c.containsKey("exchild") ? Backend.num(c, "exchild") : 0L);
                row.put("childmembertime", Backend.str(c, "childmembertime"));
                out.add(row);
            }
            return out;
        });

        b.on("/if/getzhicuoexlogchildrenex", req -> {
            Map<String, Object> child = own(b, "children", req);
            if (child == null)
                return Backend.fail("孩子不存在");
            long[] n = new long[6];
            long[] times = new long[4];
            long reviews = 0;
            for (Map<String, Object> s : NotebookApi.questions(b, Backend.str(req, "sendid"))) {
                int master = "4".equals(Backend.str(s, "serviceid")) ? 0 : 1;
                int kind = "1".equals(Backend.str(s, "archive")) ? 4 : "0".equals(Backend.str(s, "plan")) ? 2 : 0;
                n[kind + master]++;
                long t = s.containsKey("times") ? Backend.num(s, "times") : 0;
                if (t >= 1 && t <= 3)
                    times[(int) t]++;
                reviews += t;
            }
            Map<String, Object> reply = Backend.map("error", "false", "master", n[0], "unmaster", n[1],
                    "masternoplan", n[2], "unmasternoplan", n[3], "masterarchive", n[4], "unmasterarchive", n[5]);
            reply.put("data", Backend.map("timeone", times[1], "timetwo", times[2], "timethree", times[3],
                    "time", reviews, "day", days(Backend.str(child, "createdAt"))));
            return reply;
        });

        b.on("/interface/childrenintoclass", req -> {
            Map<String, Object> cls = b.first("jgclass", "code", Backend.str(req, "sendcode"));
            if (cls == null)
                return Backend.map("error", "true", "data", "邀请码不存在");
            String child = Backend.str(req, "sendid");
            for (Map<String, Object> m : b.find("classmember", "childrenid", child))
                if (m.get("classid").equals(cls.get("id")))
                    return Backend.map("error", "true", "data", "已加入该班级");
            b.insert("classmember", Backend.map("classid", cls.get("id"), "childrenid", child));
            return Backend.map("error", "false", "data", "加入成功");
        });

        b.on("/interface/childrenbelongclass", req -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : b.find("classmember", "childrenid", Backend.str(req, "sendid"))) {
                Map<String, Object> cls = b.first("jgclass", "id", m.get("classid"));
                if (cls != null)
                    out.add(Backend.map("id", cls.get("id"), "title", cls.get("title")));
            }
            return Backend.ok(out);
        });

        b.on("/interface/insertclassify", req -> {
            Map<String, Object> data = Backend.jsondata(req);
            Map<String, Object> row = Backend.map("userid", Backend.str(req, "userid"),
                    "childrenid", Backend.str(data, "childrenid"), "title", Backend.str(data, "title"),
                    "course", Backend.str(data, "course"), "image", Backend.str(data, "image"),
                    "sendnotice", Backend.num(data, "sendnotice"), "archive", 0L);
            return Backend.ok(b.insert("classify", row));
        });

        b.on("/interface/updateclassify", req -> {
            Map<String, Object> row = own(b, "classify", req);
            if (row == null)
                return Backend.fail("错题集不存在");
            Map<String, Object> data = Backend.jsondata(req);
            for (String k : data.keySet())
                row.put(k, k.equals("sendnotice") ? Backend.num(data, k) : Backend.str(data, k));
            row.put("updatedAt", Backend.now());
            return Backend.ok("");
        });

        b.on("/if/getclasscount", req -> {
            List<Object> data = new ArrayList<>();
            List<Object> all = new ArrayList<>();
            List<Object> mastered = new ArrayList<>();
            for (Map<String, Object> c : HomeApi.live(b.find("classify", "childrenid", Backend.str(req, "sendid")))) {
                if (!Backend.str(c, "userid").equals(Backend.str(req, "userid")))
                    continue;
                data.add(Backend.map("id", c.get("id"), "title", Backend.str(c, "title"),
                        "course", Backend.str(c, "course"), "image", Backend.str(c, "image"),
                        "childrenid", Backend.str(c, "childrenid"), "sendnotice", Backend.num(c, "sendnotice"),
                        "archive", Backend.num(c, "archive"), "createdAt", Backend.str(c, "createdAt"),
                        "gradexq", Backend.str(c, "gradexq"), "gradexj", Backend.str(c, "gradexj"),
                        "classdata", Backend.str(c, "classdata")));
                count(b, c.get("id"), all, mastered);
            }
            Map<String, Object> reply = Backend.ok(data);
            reply.put("dataall", all);
            reply.put("datamaster", mastered);
            return reply;
        });

        b.on("/if/childrencheckjg", req -> {
            List<Object> orgs = new ArrayList<>();
            for (Map<String, Object> jg : b.find("jg", "phone", Backend.str(req, "sendid")))
                orgs.add(Backend.map("id", jg.get("id"), "comment", Backend.str(jg, "comment")));
            List<Object> bound = new ArrayList<>();
            for (Map<String, Object> m : b.find("jgbelong", "childrenid", Backend.str(req, "childrenid")))
                bound.add(Backend.map("jgid", m.get("jgid"), "id", m.get("id")));
            return Backend.map("jginfo", orgs, "belonginfo", bound);
        });

        b.on("/if/updatechildrencheckjg", req -> {
            long sid = Backend.num(req, "sid");
            if (sid == -1) {
                b.insert("jgbelong", Backend.map("jgid", Backend.str(req, "jgid"),
                        "childrenid", Backend.str(req, "childrenid")));
                return Backend.ok("");
            }
            Map<String, Object> row = b.first("jgbelong", "id", sid);
            if (row == null)
                return Backend.fail("绑定不存在");
            row.put("jgid", Backend.str(req, "jgid"));
            return Backend.ok("");
        });
    }

    /** The row of table whose id is the request's sendid, if it belongs to the request's user. */
    static Map<String, Object> own(Backend b, String table, Map<String, Object> req) {
        Map<String, Object> row = b.first(table, "id", Backend.str(req, "sendid"));
        return row != null && Backend.str(row, "userid").equals(Backend.str(req, "userid")) ? row : null;
    }

    /** Adds the class's question count and mastered count ("serviceid" 4) to the two lists. */
    static void count(Backend b, Object classId, List<Object> all, List<Object> mastered) {
        List<Map<String, Object>> subjects = HomeApi.live(b.find("subject", "classifyid", classId));
        long master = subjects.stream().filter(s -> "4".equals(Backend.str(s, "serviceid"))).count();
        all.add(Backend.map("classifyid", classId, "count", (long) subjects.size()));
        mastered.add(Backend.map("classifyid", classId, "count", master));
    }

    /** Whole days since a "yyyy-MM-dd HH:mm:ss" time. */
    private static long days(String since) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(since);
            return (System.currentTimeMillis() - d.getTime()) / 86400000L;
        }
        catch (Exception e) {
            return 0;
        }
    }
}
