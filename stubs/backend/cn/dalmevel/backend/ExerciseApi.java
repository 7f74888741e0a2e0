/*
 * Part of the backend stand-in (stubs/backend): marking a paper and its results, the class list,
 * adding a paper's wrong and undone questions to the basket, answer-photo uploads (the temporary
 * object-store keys, the object store's PUT and the list of uploaded answers) and an image's
 * fitted size. A paper is a "paper" row with its questions in table paperrelation {id, paperid,
 * subjectid, count, sim, recomment}; each submitted mark is a "paperanswer" row and a review of
 * its question (NotebookApi.review), and a question marked mastered gets serviceid "4".
 */
package cn.dalmevel.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExerciseApi implements Backend.Module {

    @Override
    public void register(Backend b) {

        b.on("/if/getpaperclientlist", req -> {
            Map<String, Object> paper = b.first("paper", "id", Backend.str(req, "sendid"));
            if (paper == null)
                return Backend.fail("试卷不存在");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : b.find("paperrelation", "paperid", paper.get("id")))
                out.add(question(q));
            return Backend.ok(out);
        });

        // sendid is a child (the child's classes) or a class (the classes of that class's child)
        b.on("/if/getclass", req -> {
            String sendid = Backend.str(req, "sendid");
            List<Map<String, Object>> rows = b.find("classify", "childrenid", sendid);
            Map<String, Object> one = b.first("classify", "id", sendid);
            if (rows.isEmpty() && one != null)
                rows = b.find("classify", "childrenid", Backend.str(one, "childrenid"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : HomeApi.live(rows))
                out.add(Backend.map("id", Backend.str(c, "id"), "title", Backend.str(c, "title"),
                        "course", Backend.str(c, "course"), "image", Backend.str(c, "image"),
                        "childrenid", Backend.str(c, "childrenid"), "sendnotice", Backend.num(c, "sendnotice"),
                        "archive", Backend.num(c, "archive"), "limit", Backend.num(c, "limit"),
                        "createdAt", Backend.str(c, "createdAt")));
            return Backend.ok(out);
        });

        b.on("/if/sendpaperclientupdateexmaster", req -> {
            String paperId = Backend.str(req, "sendid");
            if (b.first("paper", "id", paperId) == null)
                return Backend.fail("试卷不存在");
            String userId = Backend.str(req, "userid");
            String stamp = Backend.now();
            for (Object o : Backend.list(req.get("jsondata"))) {
                Map<String, Object> mark = Backend.obj(o);
                b.insert("paperanswer", Backend.map("paperid", paperId, "relationid", Backend.str(mark, "id"),
                        "subjectid", Backend.str(mark, "subjectid"), "count", Backend.num(mark, "count"),
                        "sim", Backend.str(mark, "sim"), "recomment", Backend.num(mark, "recomment"),
                        "result", Backend.str(mark, "result"), "auto", Backend.str(mark, "auto"),
                        "userid", userId, "createdAt", stamp));
                NotebookApi.review(b, Backend.str(mark, "subjectid"), Backend.str(mark, "result"));
            }
            for (Object o : Backend.list(req.get("masterdata"))) {
                Map<String, Object> s = b.first("subject", "id", o);
                if (s != null)
                    s.put("serviceid", "4");
            }
            for (Object o : Backend.list(req.get("subjectdata")))
                b.insert("paperanswerdata", Backend.obj(o));
            return Backend.ok("");
        });

        // the questions (no result) then the marks, the newest batch first
        b.on("/if/getpaperclientlistdone", req -> {
            String paperId = Backend.str(req, "sendid");
            Map<String, Object> paper = b.first("paper", "id", paperId);
            if (paper == null)
                return Backend.fail("试卷不存在");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : b.find("paperrelation", "paperid", paperId)) {
                Map<String, Object> row = question(q);
                row.put("result", "");
                row.put("createdAt", Backend.str(paper, "createdAt"));
                out.add(row);
            }
            List<Map<String, Object>> marks = b.find("paperanswer", "paperid", paperId);
            marks.sort(Comparator.comparing((Map<String, Object> m) -> Backend.str(m, "createdAt")).reversed());
            for (Map<String, Object> m : marks)
                out.add(Backend.map("id", Backend.str(m, "relationid"), "subjectid", Backend.str(m, "subjectid"),
                        "count", Backend.num(m, "count"), "sim", Backend.str(m, "sim"),
                        "recomment", Backend.num(m, "recomment"), "result", Backend.str(m, "result"),
                        "createdAt", Backend.str(m, "createdAt")));
            return Backend.ok(out);
        });

        b.on("/if/inserttopicbasketall", req -> {
            String child = Backend.str(req, "childrenid");
            List<Object> ids = Backend.list(req.get("sendid"));
            if (child.isEmpty() || ids.isEmpty())
                return Backend.fail("没有题目");
            Map<String, Object> owner = b.first("children", "id", child);
            for (Object id : ids)
                PaperApi.addToBasket(b, owner == null ? "" : Backend.str(owner, "userid"), child, String.valueOf(id));
            return Backend.ok("");
        });

        // temporary keys for the answer-photo upload
        b.on("/if/getimagekey", req -> {
            String user = Backend.str(req, "sendid");
            if (b.first("users", "id", user) == null)
                return Backend.fail("用户不存在");
            Map<String, Object> key = b.insert("stskey", Backend.map("userid", user,
                    "AccessKeyId", "STS." + UUID.randomUUID().toString().replace("-", ""),
                    "AccessKeySecret", UUID.randomUUID().toString().replace("-", ""),
                    "SecurityToken", UUID.randomUUID().toString()));
            return Backend.ok(Backend.map("AccessKeyId", key.get("AccessKeyId"),
                    "AccessKeySecret", key.get("AccessKeySecret"), "SecurityToken", key.get("SecurityToken")));
        });

        // the object store's bucket for answer photos
        b.bucket("answerappimg");

        b.on("/if/uploadanswer", req -> {
            List<Object> answers = Backend.list(req.get("jsondata"));
            if (answers.isEmpty())
                return Backend.fail("没有答题结果");
            for (Object o : answers) {
                String image = Backend.str(Backend.obj(o), "imagepath");
                if (b.first("ossobject", "key", "paperanswer/" + image + ".jpg") == null)
                    return Backend.fail("图片未上传");
            }
            for (Object o : answers) {
                Map<String, Object> a = Backend.obj(o);
                b.insert("paperansweruploads", Backend.map("paperid", Backend.str(a, "paperid"),
                        "imagepath", Backend.str(a, "imagepath"), "count", Backend.num(a, "count"),
                        "userid", Backend.str(req, "userid"), "childrenid", Backend.str(req, "sendid")));
            }
            return Backend.ok("");
        });

        b.on("/if/fitimagesize", req -> {
            double width;
            double height;
            try {
                width = Double.parseDouble(Backend.str(req, "fwidth"));
                height = Double.parseDouble(Backend.str(req, "fheight"));
            }
            catch (NumberFormatException e) {
                width = height = 0;
            }
            if (width <= 0 || height <= 0)
                return Backend.map("error", "true", "msg", "尺寸不正确");
            b.insert("fitsize", Backend.map("sid", Backend.str(req, "sendid"), "userid", Backend.str(req, "userid"),
                    "fwidth", Backend.str(req, "fwidth"), "fheight", Backend.str(req, "fheight")));
            return Backend.map("error", "false");
        });
    }

    private static Map<String, Object> question(Map<String, Object> q) {
        return Backend.map("id", Backend.str(q, "id"), "subjectid", Backend.str(q, "subjectid"),
                "count", Backend.num(q, "count"), "sim", Backend.str(q, "sim"),
                "recomment", Backend.num(q, "recomment"));
    }
}
