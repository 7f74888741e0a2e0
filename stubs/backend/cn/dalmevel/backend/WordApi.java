/*
 * Part of the backend stand-in (stubs/backend): the textbook words of a child and its word papers.
 * Each child gets its own copy of a class's words from the word bank (seed "textbookwords") the
 * first time it asks for them, so counts and mastered states are kept per child; papers, their
 * words and every submitted mark are kept per child too.
 */
package cn.dalmevel.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WordApi implements Backend.Module {

    @Override
    public void register(Backend b) {

        b.on("/iftextbook/getuseword", req -> {
            String childId = Backend.str(req, "childrenid");
            String classId = Backend.str(req, "sendid");
            List<Map<String, Object>> words = childWords(b, childId, classId);
            if (words.isEmpty()) {
                for (Map<String, Object> w : b.find("textbookwords", "classid", classId))
                    b.insert("childwords", Backend.map("childrenid", childId, "classid", classId,
                            "word", w.get("word"), "enpron", w.get("enpron"), "ampron", w.get("ampron"),
                            "cn", w.get("cn"), "error", 0L, "right", 0L, "master", 0L));
                words = childWords(b, childId, classId);
            }
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> w : words)
                out.add(Backend.map("id", w.get("id"), "word", w.get("word"), "error", w.get("error"),
                        "right", w.get("right"), "master", w.get("master")));
            return Backend.ok(out);
        });

        b.on("/iftextbook/masterword", req -> setMaster(b, req, 1L));
        b.on("/iftextbook/unmasterword", req -> setMaster(b, req, 0L));

        b.on("/iftextbook/getoneword", req -> {
            Map<String, Object> w = b.first("childwords", "id", Backend.str(req, "sendid"));
            if (w == null || !Backend.str(w, "childrenid").equals(Backend.str(req, "childrenid")))
                return Backend.fail("没有这个单词");
            return Backend.ok(Backend.map("enpron", w.get("enpron"), "ampron", w.get("ampron"), "cn", w.get("cn")));
        });

        b.on("/iftextbook/insertwordpaper", req -> insertPaper(b, req, 1, "单词背诵"));
        b.on("/iftextbook/insertreviewwordpaper", req -> insertPaper(b, req, 3, "单词复习"));

        b.on("/iftextbook/getwordpaperlist", req -> {
            String classId = Backend.str(req, "sendid");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : b.find("wordpapers", "childrenid", Backend.str(req, "childrenid")))
                if (classId.equals("0") || classId.equals(Backend.str(p, "classid")))
                    out.add(0, Backend.map("id", p.get("id"), "name", p.get("name"), "type", p.get("type"),
                            "subjectids", p.get("subjectids"), "checkmode", p.get("checkmode"),
                            "customorder", p.get("customorder"), "done", p.get("done"),
                            "createdAt", p.get("createdAt")));
            return Backend.ok(out);
        });

        b.on("/iftextbook/getwordpaperclientlist", req -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : b.find("wordpaperitems", "paperid", Backend.str(req, "sendid")))
                out.add(Backend.map("id", q.get("id"), "subjectid", q.get("subjectid"), "word", q.get("word"),
                        "content", q.get("content"), "en", q.get("en"), "am", q.get("am")));
            return Backend.ok(out);
        });

        b.on("/iftextbook/sendwordpaperclientupdateexmaster", req -> submit(b, req));
        b.on("/iftextbook/sendwordcheckpaper", req -> submit(b, req));

        // The paper's words (result "") and then its marks, the newest submission first.
        b.on("/iftextbook/getwordpaperclientlistdone", req -> {
            String paperId = Backend.str(req, "sendid");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : b.find("wordpaperitems", "paperid", paperId))
                out.add(Backend.map("id", q.get("id"), "subjectid", q.get("subjectid"), "count", q.get("count"),
                        "sim", "", "result", "", "createdAt", q.get("createdAt")));
            List<Map<String, Object>> marks = b.find("wordpaperresults", "paperid", paperId);
            for (int i = marks.size() - 1; i >= 0; i--) {
                Map<String, Object> r = marks.get(i);
                out.add(Backend.map("id", r.get("id"), "subjectid", r.get("subjectid"), "count", r.get("count"),
                        "sim", "", "result", r.get("result"), "createdAt", r.get("createdAt")));
            }
            return Backend.ok(out);
        });
    }

    private static List<Map<String, Object>> childWords(Backend b, String childId, String classId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : b.find("childwords", "childrenid", childId))
            if (Backend.str(w, "classid").equals(classId))
                out.add(w);
        return out;
    }

    private static Object setMaster(Backend b, Map<String, Object> req, long master) {
        List<?> ids = Backend.list(req.get("sendid"));
        if (ids.isEmpty())
            return Backend.fail("没有选择单词");
        for (Object id : ids) {
            Map<String, Object> w = b.first("childwords", "id", id);
            if (w != null)
                w.put("master", master);
        }
        return Backend.ok("");
    }

    private static Object insertPaper(Backend b, Map<String, Object> req, int type, String name) {
        String childId = Backend.str(req, "childrenid");
        List<Map<String, Object>> words = new ArrayList<>();
        for (Object id : Backend.list(req.get("sendid"))) {
            Map<String, Object> w = b.first("childwords", "id", id);
            if (w != null && Backend.str(w, "childrenid").equals(childId))
                words.add(w);
        }
        if (words.isEmpty())
            return Backend.fail("没有选择单词");
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> w : words)
            ids.append(ids.length() == 0 ? "" : ",").append(Backend.str(w, "id"));
        Object paperId = b.insert("wordpapers", Backend.map("userid", Backend.str(req, "userid"), "childrenid", childId,
                "classid", Backend.str(req, "classid"), "name", name + " " + Backend.now().substring(0, 16),
                "type", (long) type, "subjectids", ids.toString(), "checkmode", "0", "customorder", "1",
                "done", "0")).get("id");
        for (Map<String, Object> w : words)
            b.insert("wordpaperitems", Backend.map("paperid", paperId, "subjectid", Backend.str(w, "id"), "word", w.get("word"),
                    "content", w.get("cn"), "en", w.get("enpron"), "am", w.get("ampron"), "count", 0L));
        return Backend.ok("");
    }

    private static Object submit(Backend b, Map<String, Object> req) {
        Map<String, Object> paper = b.first("wordpapers", "id", Backend.str(req, "sendid"));
        if (paper == null)
            return Backend.fail("试卷不存在");
        String time = Backend.now();
        for (Object o : Backend.list(req.get("jsondata"))) {
            Map<String, Object> mark = Backend.obj(o);
            String result = Backend.str(mark, "result");
            b.insert("wordpaperresults", Backend.map("paperid", Backend.str(paper, "id"),
                    "subjectid", Backend.str(mark, "subjectid"),
                    "count", mark.get("count"), "result", result, "auto", Backend.str(mark, "auto"), "createdAt", time));
            Map<String, Object> w = b.first("childwords", "id", Backend.str(mark, "subjectid"));
            if (w != null) {
                String key = result.equals("1") ? "right" : "error";
                w.put(key, Long.parseLong(Backend.str(w, key)) + 1);
            }
        }
        for (Object id : Backend.list(req.get("masterdata"))) {
            Map<String, Object> w = b.first("childwords", "id", id);
            if (w != null)
                w.put("master", 1L);
        }
        paper.put("done", "1");
        return Backend.ok("");
    }
}
