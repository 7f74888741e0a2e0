/*
 * Part of the backend stand-in (stubs/backend): the wrong-question notebook. Keywords, sources and
 * knowledge points are added and deleted in tables label, source and knowledge as LabelApi does
 * it (HomeApi lists them); a question's teacher comments are the rows of table comment with its subject id; its review
 * results are the marked rows of table paperrelation (ReviewApi) and its marks in table paperanswer
 * (ExerciseApi), by date; its review state is on its subject
 * row (review). The app's sync uploads its queue
 * one row at a time into tables subject, answer and image (image bytes as base64) and downloads the
 * child's questions from them again, with those of the institution classes the child has joined
 * (classmember, jgclass). A teacher comment's pictures and voice, and a reply's (RelayShowActivity), are
 * the files under subjectimages/, and wximg/ and wxvoice/, beside the seed.
 */
package cn.dalmevel.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NotebookApi implements Backend.Module {

    @Override
    public void register(Backend b) {
        for (String kind : new String[]{"label", "source", "knowledge"}) {
            b.on("/interface/insert" + kind, req -> LabelApi.insert(b, kind, req));
            b.on("/interface/update" + kind, req -> LabelApi.update(b, kind, req));
        }

        for (String folder : new String[]{"subjectimages", "wximg", "wxvoice"})
            b.files(folder);

        b.on("/interface/findteachercommentclient", req -> {
            List<Object> teachers = new ArrayList<>();
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> c : b.find("comment", "m_subjectid", Backend.str(req, "sendid"))) {
                teachers.add(Backend.map("m_sid", Backend.str(c, "teacherid"), "m_name", Backend.str(c, "m_teachername")));
                List<Object> images = new ArrayList<>();
                for (Object o : Backend.list(c.get("timages"))) {
                    Map<String, Object> i = Backend.obj(o);
                    images.add(Backend.map("tanswerid", Backend.str(c, "id"), "newcreatedAt", Backend.str(c, "m_date"),
                            "id", Backend.str(i, "id"), "imagepath", Backend.str(i, "imagepath"),
                            "type", Backend.str(i, "type"), "newupdatedAt", Backend.str(c, "m_date")));
                }
                data.add(Backend.map("content", Backend.str(c, "content"), "newcreatedAt", Backend.str(c, "m_date"),
                        "id", Backend.str(c, "id"), "subjectid", Backend.str(c, "m_subjectid"),
                        "teacherid", Backend.str(c, "teacherid"), "newupdatedAt", Backend.str(c, "m_date"), "timages", images));
            }
            Map<String, Object> reply = Backend.ok(data);
            reply.put("tdata", teachers);
            return reply;
        });

        b.on("/interface/getsubjectresultlist", req -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : b.find("paperrelation", "subjectid", Backend.str(req, "sendid")))
                if (!Backend.str(r, "result").isEmpty())
                    out.add(Backend.map("result", Backend.str(r, "result"), "resultdate", Backend.str(r, "resultdate")));
            for (Map<String, Object> r : b.find("paperanswer", "subjectid", Backend.str(req, "sendid")))
                out.add(Backend.map("result", Backend.str(r, "result"), "resultdate", Backend.str(r, "createdAt")));
            out.sort(Comparator.comparing(r -> Backend.str(Backend.obj(r), "resultdate")));
            return Backend.ok(out);
        });

        // One queued row of the app: type "0" a question (or its deletion, or a child's change
        // notice), "1" a question's stem, "2"/"3" a wrong/right answer, "4" an image ("444" a paper's answer photo).
        b.on("/interface/uploaddata", req -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = req.get("jsondata") instanceof Map ? (Map<String, Object>) req.get("jsondata") : null;
            if (data == null)
                return Backend.fail("数据不正确");
            String type = Backend.str(req, "type");
            String table;
            if (type.equals("0"))
                table = data.containsKey("notice") ? "notice" : "subject";
            else if (type.equals("1") || type.equals("2") || type.equals("3"))
                table = "answer";
            else if (type.equals("4") || type.equals("444")) {
                table = "image";
                data.put("imagedata", Backend.str(req, "imagedata"));
            }
            else
                return Backend.fail("类型不正确");
            data.put("userid", Backend.str(req, "userid"));
            Map<String, Object> row = table.equals("notice") ? null : b.first(table, "id", Backend.str(data, "id"));
            if (row == null)
                b.insert(table, data);
            else
                row.putAll(data);
            return Backend.ok("");
        });

        // The child's questions (those of the child's classes and of the institution classes it has
        // joined), each with its stem, answers and images.
        b.on("/interface/getsubjectclient", req -> {
            List<Object> out = new ArrayList<>();
            List<Map<String, Object>> classes = b.find("classify", "childrenid", Backend.str(req, "sendid"));
            for (Map<String, Object> m : b.find("classmember", "childrenid", Backend.str(req, "sendid")))
                classes.addAll(b.find("jgclass", "id", m.get("classid")));
            for (Map<String, Object> c : classes)
                for (Map<String, Object> s : b.find("subject", "classifyid", Backend.str(c, "id"))) {
                    if ("1".equals(Backend.str(s, "del")) || b.find("answer", "subjectid", s.get("id")).isEmpty())
                        continue;
                    Map<String, Object> subject = Backend.map();
                    for (String k : new String[]{"id", "classifyid", "subjecttype", "tag", "comment", "knowledge", "source",
                            "serviceid", "newupdatedAt", "newcreatedAt"})
                        subject.put(k, Backend.str(s, k));
                    List<Object> answers = new ArrayList<>();
                    for (Map<String, Object> a : b.find("answer", "subjectid", s.get("id"))) {
                        Map<String, Object> answer = Backend.map();
                        for (String k : new String[]{"id", "title", "content", "subjectid", "type", "newupdatedAt", "newcreatedAt"})
                            answer.put(k, Backend.str(a, k));
                        List<Object> images = new ArrayList<>();
                        for (Map<String, Object> i : b.find("image", "answerid", a.get("id"))) {
                            Map<String, Object> image = Backend.map();
                            for (String k : new String[]{"id", "answerid", "type", "width", "height", "newupdatedAt",
                                    "newcreatedAt", "imagedata"})
                                image.put(k, Backend.str(i, k));
                            images.add(image);
                        }
                        answer.put("images", images);
                        answers.add(answer);
                    }
                    subject.put("answers", answers);
                    out.add(subject);
                }
            return Backend.ok(out);
        });
    }

    /**
     * A review mark ("1" right, "2" wrong) of the child's question: each is a review done (times),
     * each right one a step of the review state serviceid that the app reads, up to "4" (mastered),
     * each wrong one counts in wrong.
     */
    static void review(Backend b, Object subjectId, String result) {
        Map<String, Object> s = b.first("subject", "id", subjectId);
        if (s == null)
            return;
        s.put("times", Backend.num(s, "times") + 1);
        if (result.equals("1"))
            s.put("serviceid", String.valueOf(Math.min(4, Backend.num(s, "serviceid") + 1)));
        else if (result.equals("2"))
            s.put("wrong", Backend.num(s, "wrong") + 1);
    }

    /** The child's questions: those of the child's classes, not deleted. */
    static List<Map<String, Object>> questions(Backend b, String child) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : b.find("classify", "childrenid", child))
            out.addAll(HomeApi.live(b.find("subject", "classifyid", c.get("id"))));
        return out;
    }
}
