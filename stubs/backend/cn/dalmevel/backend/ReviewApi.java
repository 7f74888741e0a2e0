/*
 * Part of the backend stand-in (stubs/backend): marking a review paper. A paper (table paper) holds
 * questions of the child's notebook, one row each in table paperrelation {id, paperid, subjectid,
 * count}; the marked results are kept on those rows, and on the questions (NotebookApi.review), and
 * the paper is then done.
 */
package cn.dalmevel.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReviewApi implements Backend.Module {

    @Override
    public void register(Backend b) {
        b.on("/interface/getpaperclientlist", req -> {
            String paperId = Backend.str(req, "sendid");
            if (b.first("paper", "id", paperId) == null)
                return Backend.fail("试卷不存在");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : b.find("paperrelation", "paperid", paperId))
                out.add(Backend.map("id", r.get("id"), "subjectid", r.get("subjectid"), "count", r.get("count")));
            return Backend.ok(out);
        });

        b.on("/interface/sendpaperclient", req -> {
            Map<String, Object> paper = b.first("paper", "id", Backend.str(req, "sendid"));
            if (paper == null)
                return Backend.fail("试卷不存在");
            for (Object o : Backend.list(req.get("jsondata"))) {
                Map<String, Object> mark = Backend.obj(o);
                Map<String, Object> rel = b.first("paperrelation", "id", Backend.str(mark, "id"));
                if (rel == null || !Backend.str(rel, "paperid").equals(paper.get("id")))
                    continue;
                rel.put("result", Backend.str(mark, "result"));
                rel.put("auto", Backend.str(mark, "auto"));
                rel.put("resultdate", Backend.now());
                NotebookApi.review(b, rel.get("subjectid"), Backend.str(mark, "result"));
            }
            paper.put("done", "1");
            return Backend.ok("");
        });
    }
}
