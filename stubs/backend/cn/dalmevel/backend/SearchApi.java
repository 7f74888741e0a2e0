/*
 * Part of the backend stand-in (stubs/backend): question search. It hands out the question-bank
 * token and the image-search key, answers the question-bank API (/v1/...) from the seed bank
 * "tikuques" with the token check the client does. A question found by a search goes into the
 * notebook's tables subject and answer (NotebookApi), so that the app's sync brings it down: it
 * replaces the stem and right answer of an item (undone by /if/backsubject), or is added as a new
 * item of the class the app names, with the labels and simtype it sends. Each such item is also
 * kept in "tikusubject" (id = the notebook item, sim = the bank question).
 * The notebook photos that the app uploads (table image, NotebookApi) are served under /exdata/<id>,
 * and a bank question (question bank or paper bank) as a page under /if/onetitleexxes and /onetitleex.
 */
package cn.dalmevel.backend;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SearchApi implements Backend.Module {

    @Override
    public void register(Backend b) {
        // the question-bank token (at least 200 characters, as the client checks); the photo
        // search reads the other fields and throws them away
        b.on("/if/getsimdataxesex", req -> {
            String sendid = Backend.str(req, "sendid");
            Map<String, Object> row = b.first("simtoken", "sendid", sendid);
            if (row == null) {
                StringBuilder token = new StringBuilder();
                while (token.length() < 200)
                    token.append(UUID.randomUUID().toString().replace("-", ""));
                row = b.insert("simtoken", Backend.map("sendid", sendid, "token", token.toString()));
            }
            Map<String, Object> reply = Backend.ok(row.get("token"));
            reply.put("sid", row.get("id"));
            reply.put("t", row.get("createdAt"));
            reply.put("s", "");
            reply.put("r", "");
            return reply;
        });

        // the image-search key: data = the key id, title = the secret, encrypted with the user's id
        b.on("/if/getsimdatadetailnewdata", req -> {
            String key = Backend.str(req, "userid").replace("-", "");
            List<Map<String, Object>> keys = b.table("searchkey");
            if (key.length() < 16 || keys.isEmpty())
                return Backend.fail("载入失败");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
            String title = Base64.getEncoder().encodeToString(
                    c.doFinal(Backend.str(keys.get(0), "secret").getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> reply = Backend.ok(keys.get(0).get("keyid"));
            reply.put("title", title);
            return reply;
        });

        // is the bank question already in this child's notebook?
        b.on("/if/chechcontentsubject", req -> {
            for (Map<String, Object> row : b.find("tikusubject", "sim", Backend.str(req, "tid")))
                if (Backend.str(row, "chid").equals(Backend.str(req, "sendid")))
                    return Backend.map("error", "false", "result", 1, "msg", "这道题已在错题本中,是否继续添加?");
            return Backend.map("error", "false", "result", 0, "msg", "");
        });

        // the found question (jsondata) replaces the stem and the right answer of the item sendid;
        // what they were is kept with the item's row for /if/backsubject
        for (String path : new String[]{"/if/simsubjectexnewxesnew", "/if/simsubjectexnewjgxesnew"})
            b.on(path, req -> {
                String sendid = Backend.str(req, "sendid");
                Map<String, Object> subject = b.first("subject", "id", sendid);
                Map<String, Object> stem = answer(b, sendid, "1");
                if (subject == null || stem == null)
                    return Backend.fail("载入失败");
                Map<String, Object> right = answer(b, sendid, "3");
                b.table("tikusubject").removeIf(r -> sendid.equals(r.get("id")));
                save(b, req, sendid, "").put("before", Backend.map("stem", new LinkedHashMap<>(stem),
                        "right", right == null ? null : new LinkedHashMap<>(right)));
                Map<String, Object> found = Backend.jsondata(req);
                String now = Backend.now();
                stem.put("content", text(Backend.str(found, "content")));
                stem.put("newupdatedAt", now);
                String answer = text(Backend.str(found, "answer"));
                if (!answer.isEmpty()) {
                    if (right == null)
                        right = b.insert("answer", Backend.map("id", UUID.randomUUID().toString(), "subjectid", sendid,
                                "type", "3", "title", "", "newcreatedAt", now));
                    right.put("content", answer);
                    right.put("newupdatedAt", now);
                }
                subject.put("newupdatedAt", now);
                return Backend.ok("");
            });

        // undo the replacement of an item: its stem and right answer as they were
        b.on("/if/backsubject", req -> {
            String sendid = Backend.str(req, "sendid");
            Map<String, Object> row = b.first("tikusubject", "id", sendid);
            b.table("tikusubject").removeIf(r -> sendid.equals(r.get("id")));
            Map<String, Object> subject = b.first("subject", "id", sendid);
            if (row == null || subject == null || !row.containsKey("before"))
                return Backend.ok("");
            Map<String, Object> before = Backend.obj(row.get("before"));
            answer(b, sendid, "1").putAll(Backend.obj(before.get("stem")));
            Map<String, Object> right = answer(b, sendid, "3");
            if (before.get("right") == null)
                b.table("answer").remove(right);
            else
                right.putAll(Backend.obj(before.get("right")));
            subject.put("newupdatedAt", Backend.now());
            return Backend.ok("");
        });

        // the found question (jsondata) becomes a new item (原题 from a search, or a recommended one)
        for (String path : new String[]{"/if/recommentsubjectexnewxesnew", "/if/recommentsubjectexnewjgxesnew"})
            b.on(path, req -> {
                Map<String, Object> found = Backend.jsondata(req);
                add(b, req, Backend.str(req, "sendid"), Backend.str(found, "content"), Backend.str(found, "answer"),
                        Backend.str(req, "simtype"));
                return Backend.ok("");
            });

        // the bank questions like the one the item was matched to
        b.on("/if/getsimsubjectex", req -> {
            List<Object> ids = new ArrayList<>();
            Map<String, Object> item = b.first("tikusubject", "id", Backend.str(req, "sendid"));
            Map<String, Object> ques = item == null ? null : b.first("tikuques", "ID", Backend.str(item, "sim"));
            if (ques != null)
                for (Map<String, Object> q : b.find("tikuques", "Subject", Backend.str(ques, "Subject")))
                    if (q != ques)
                        ids.add(q.get("ID"));
            return Backend.ok(ids);
        });

        // adopt a similar bank question as a new item
        for (String path : new String[]{"/if/recommentex", "/if/recommentexjg"})
            b.on(path, req -> {
                Map<String, Object> ques = b.first("tikuques", "ID", Backend.str(req, "sim"));
                if (ques == null)
                    return Backend.fail("载入失败");
                StringBuilder stem = new StringBuilder(Backend.str(ques, "Content"));
                List<Object> options = Backend.list(ques.get("Options"));
                for (int i = 0; i < options.size(); i++)
                    stem.append("<br>").append((char) ('A' + i)).append(":").append(options.get(i));
                String answer = answers(ques, " ") + "<br>" + Backend.str(ques, "Method");
                add(b, req, Backend.str(req, "sendid"), stem.toString(), answer, "相似题");
                return Backend.ok("");
            });

        // the subject and bank question of an item
        b.on("/if/getsubjectinfo", req -> {
            Map<String, Object> item = b.first("tikusubject", "id", Backend.str(req, "sendid"));
            if (item == null || Backend.str(item, "subject").isEmpty())
                return Backend.fail("没有这道题");
            Map<String, Object> reply = Backend.ok(Backend.str(item, "subject"));
            reply.put("tid", item.get("sim"));
            return reply;
        });

        // upload a related question (jsondata) as a recommended item
        b.on("/if/recommentsubject", req -> {
            Map<String, Object> found = Backend.jsondata(req);
            add(b, req, Backend.str(req, "oldsendid"), Backend.str(found, "content"), Backend.str(found, "answer"),
                    Backend.str(req, "simtype"));
            return Backend.ok("");
        });

        // the question bank: /v1/{source}/ques?q=&pi=&ps=, /v1/{source}/ques/{id}, /v1/{source}/ques/{id}?ps=
        b.onPrefix("/v1/", (path, method, body) -> {
            HttpExchange ex = Backend.exchange();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Token ", "");
            if (token.length() < 200 || b.first("simtoken", "token", token) == null)
                throw new SecurityException("登录凭证错误");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String[] parts = path.split("/", -1);   // "", "v1", source, "ques"[, id]
            if (parts.length < 4 || !parts[3].equals("ques"))
                return null;
            String source = parts[2];
            if (parts.length == 4) {
                String q = query.getOrDefault("q", "");
                int pi = Integer.parseInt(query.getOrDefault("pi", "1"));
                int ps = Integer.parseInt(query.getOrDefault("ps", "10"));
                List<Object> hits = new ArrayList<>();
                for (Map<String, Object> row : b.table("tikuques"))
                    if ((source.isEmpty() || source.equals(row.get("Source"))) && !q.isEmpty()
                            && (Backend.str(row, "Content").contains(q) || Json.write(row.get("Points")).contains(q)))
                        hits.add(row);
                int from = Math.min((pi - 1) * ps, hits.size());
                return Backend.map("Data", hits.subList(from, Math.min(from + ps, hits.size())),
                        "PageIndex", pi, "PageSize", ps, "Count", hits.size());
            }
            Map<String, Object> ques = b.first("tikuques", "ID", parts[4]);
            if (ques == null || !source.equals(ques.get("Source")))
                return null;
            if (!query.containsKey("ps"))
                return ques;
            int ps = Math.min(Integer.parseInt(query.get("ps")), 20);
            List<Object> related = new ArrayList<>();
            for (Map<String, Object> row : b.find("tikuques", "Subject", Backend.str(ques, "Subject")))
                if (row != ques && related.size() < ps)
                    related.add(row);
            return related;
        });

        b.onPrefix("/exdata/", (path, method, body) -> {
            Map<String, Object> photo = b.first("image", "id", path.substring("/exdata/".length()));
            return photo == null ? null : Base64.getDecoder().decode(Backend.str(photo, "imagedata"));
        });

        // the page of a bank question (?sendid=): stem, options and answer
        for (String page : new String[]{"/if/onetitleexxes", "/onetitleex"})
            b.onPrefix(page, (path, method, body) -> {
                String id = query(Backend.exchange().getRequestURI().getRawQuery()).getOrDefault("sendid", "");
                Map<String, Object> ques = b.first("tikuques", "ID", id);
                Map<String, Object> paper = b.first(PaperApi.BANK, "id", id);
                if (ques == null && paper == null)
                    return null;
                String stem = ques == null ? Backend.str(paper, "content") : Backend.str(ques, "Content");
                List<Object> options = ques == null ? new ArrayList<>() : Backend.list(ques.get("Options"));
                StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><p>" + html(stem) + "</p>");
                for (int i = 0; i < options.size(); i++)
                    html.append("<p>").append((char) ('A' + i)).append(". ").append(html(String.valueOf(options.get(i)))).append("</p>");
                String answer = Backend.str(paper, "answer") + (ques == null ? "" : answers(ques, ""));
                return html.append("<p>答案：").append(html(answer)).append("</p></body></html>").toString();
            });
    }

    /** Keeps what the app sent for the item with this id. */
    private static Map<String, Object> save(Backend b, Map<String, Object> req, String id, String oldsendid) {
        Map<String, Object> row = new LinkedHashMap<>(req);
        row.put("id", id);
        row.put("oldsendid", oldsendid);
        Map<String, Object> ques = b.first("tikuques", "ID", Backend.str(req, "sim"));
        row.put("subject", ques == null ? Backend.str(req, "nsubject") : Backend.str(ques, "Subject"));
        return b.insert("tikusubject", row);
    }

    /**
     * A new question of the class clid in the notebook (tables subject and answer, as the app's sync
     * uploads them), with the labels the app sent: the stem and the right answer given, as text.
     */
    private static void add(Backend b, Map<String, Object> req, String oldsendid, String stem, String answer, String simtype) {
        String id = UUID.randomUUID().toString();
        String now = Backend.now();
        b.insert("subject", Backend.map("id", id, "classifyid", Backend.str(req, "clid"),
                "subjecttype", Backend.str(req, "subjecttype"), "tag", Backend.str(req, "tag"), "comment", "",
                "knowledge", Backend.str(req, "knowledge"), "source", Backend.str(req, "source"),
                "simtype", simtype, "newupdatedAt", now, "newcreatedAt", now));
        b.insert("answer", Backend.map("id", UUID.randomUUID().toString(), "subjectid", id, "type", "1", "title", "",
                "content", text(stem), "newupdatedAt", now, "newcreatedAt", now));
        if (!text(answer).isEmpty())
            b.insert("answer", Backend.map("id", UUID.randomUUID().toString(), "subjectid", id, "type", "3", "title", "",
                    "content", text(answer), "newupdatedAt", now, "newcreatedAt", now));
        save(b, req, id, oldsendid).put("simtype", simtype);
    }

    /** The first answer row of the type ("1" stem, "3" right answer) of the item, or null. */
    private static Map<String, Object> answer(Backend b, String subjectId, String type) {
        for (Map<String, Object> a : b.find("answer", "subjectid", subjectId))
            if (type.equals(Backend.str(a, "type")))
                return a;
        return null;
    }

    /** The HTML of a found question's stem or answer as the notebook's text: a line for each <br>. */
    private static String text(String html) {
        return html.replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                .replaceAll(" +(\n|$)", "$1").trim();
    }

    /** A bank question's answers, each followed by the separator: option letters, or as written when it has no options. */
    private static String answers(Map<String, Object> ques, String separator) {
        List<Object> options = Backend.list(ques.get("Options"));
        StringBuilder out = new StringBuilder();
        for (Object a : Backend.list(ques.get("Answers")))
            out.append(options.isEmpty() ? a : String.valueOf((char) ('A' + Integer.parseInt(String.valueOf(a))))).append(separator);
        return out.toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        return m;
    }
}
