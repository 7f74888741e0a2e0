/*
 * Part of the backend stand-in (stubs/backend): question search. It hands out the question-bank
 * token and the image-search key, answers the question-bank API (/v1/...) from the seed bank
 * "tikuques" with the token check the client does, and keeps the items that the app replaces,
 * adds or adopts from a search in "tikusubject" (id = the notebook item, sim = the bank question).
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

        // the found question replaces the item's stem and answer
        for (String path : new String[]{"/if/simsubjectexnewxesnew", "/if/simsubjectexnewjgxesnew"})
            b.on(path, req -> {
                String sendid = Backend.str(req, "sendid");
                if (sendid.isEmpty())
                    return Backend.fail("载入失败");
                b.table("tikusubject").removeIf(r -> sendid.equals(r.get("id")));
                save(b, req, sendid, "");
                return Backend.ok("");
            });

        // undo the replacement of an item
        b.on("/if/backsubject", req -> {
            String sendid = Backend.str(req, "sendid");
            b.table("tikusubject").removeIf(r -> sendid.equals(r.get("id")));
            return Backend.ok("");
        });

        // the found question becomes a new item (原题 from a keyword search, or a recommended one)
        for (String path : new String[]{"/if/recommentsubjectexnewxesnew", "/if/recommentsubjectexnewjgxesnew"})
            b.on(path, req -> {
                save(b, req, UUID.randomUUID().toString(), Backend.str(req, "sendid"));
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

        // adopt a similar question as a new item
        for (String path : new String[]{"/if/recommentex", "/if/recommentexjg"})
            b.on(path, req -> {
                Map<String, Object> ques = b.first("tikuques", "ID", Backend.str(req, "sim"));
                if (ques == null)
                    return Backend.fail("载入失败");
                Map<String, Object> row = save(b, req, UUID.randomUUID().toString(), Backend.str(req, "sendid"));
                row.put("subject", Backend.str(ques, "Subject"));
                row.put("simtype", "相似题");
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

        // upload a related question as a recommended item
        b.on("/if/recommentsubject", req -> {
            Map<String, Object> ques = b.first("tikuques", "ID", Backend.str(req, "sim"));
            Map<String, Object> row = save(b, req, UUID.randomUUID().toString(), Backend.str(req, "oldsendid"));
            if (ques != null)
                row.put("subject", Backend.str(ques, "Subject"));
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
                String answer = Backend.str(paper, "answer");
                for (Object a : ques == null ? new ArrayList<>() : Backend.list(ques.get("Answers")))
                    answer += options.isEmpty() ? a : String.valueOf((char) ('A' + Integer.parseInt(String.valueOf(a))));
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
