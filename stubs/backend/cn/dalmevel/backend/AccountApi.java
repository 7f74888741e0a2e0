/*
 * Part of the backend stand-in (stubs/backend): the account screens. Binding a WeChat identity to
 * a phone by SMS code (table smscode, HomeApi), print settings (printset), points (jf: jftype "20"
 * spends, any other earns; users.sign are sign-in points) and membership days (member: jftype "1"
 * bought with points, "2" bought by order), membership orders (alipayorder; no payment service
 * answers here, so no order is ever paid), feedback, shares, the store screenshot (storeinfo, its
 * picture in the object store under bucket exampleimg), institution classes (jgclass, classmember,
 * their questions in subject, replies in comment), a child's study settings and the system messages
 * (message, read marks in messageuser; their pictures are the files under message/ beside the seed).
 */
package cn.dalmevel.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountApi implements Backend.Module {

    /** Points and days of the two exchanges. */
    private static final long[][] EXCHANGES = {{100, 30}, {300, 100}};

    /** Days a membership order of the given price buys. */
    private static final Map<String, Long> OFFERS = new LinkedHashMap<>();

    static {
        OFFERS.put("50", 93L);
        OFFERS.put("100", 365L);
        OFFERS.put("199", 1095L);
        OFFERS.put("299", 36500L);
    }

    private static final String[] PRINT_KEYS = {"classshow", "countshow", "timeshow", "typeshow", "sourceshow", "topic", "error"};

    @Override
    public void register(Backend b) {
        b.on("/if/requserwx", req -> {
            String phone = Backend.str(req, "name");
            Map<String, Object> sms = HomeApi.sentCode(b, req);
            if (sms == null)
                return Backend.fail("验证码错误");
            b.table("smscode").remove(sms);
            Map<String, Object> user = b.first("users", "phone", phone);
            if (user == null)
                user = b.insert("users", Backend.map("phone", phone));
            user.put("wxuid", Backend.str(req, "wxuid"));
            user.put("wxopenid", Backend.str(req, "wxopenid"));
            return Backend.map("error", "false", "sid", user.get("id"), "name", phone);
        });

        b.on("/if/findprintset", req -> {
            Map<String, Object> set = b.first("printset", "userid", Backend.str(req, "sendid"));
            Map<String, Object> data = Backend.map();
            for (String k : PRINT_KEYS)
                data.put(k, set == null ? 1L : Backend.num(set, k));
            return Backend.ok(data);
        });

        b.on("/if/doprintset", req -> {
            String user = Backend.str(req, "sendid");
            Map<String, Object> data = Backend.jsondata(req);
            Map<String, Object> set = b.first("printset", "userid", user);
            if (set == null)
                set = b.insert("printset", Backend.map("userid", user));
            for (String k : PRINT_KEYS)
                set.put(k, Backend.num(data, k));
            return Backend.ok("");
        });

        b.on("/if/getalljf", req -> {
            String user = Backend.str(req, "sendid");
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> r : b.find("jf", "userid", user))
                data.add(Backend.map("jftype", Backend.str(r, "jftype"), "jf", Backend.num(r, "jf"),
                        "createdAt", r.get("createdAt")));
            Map<String, Object> reply = Backend.ok(data);
            Map<String, Object> u = b.first("users", "id", user);
            reply.put("sign", u == null ? 0L : Backend.num(u, "sign"));
            return reply;
        });

        for (int i = 0; i < EXCHANGES.length; i++) {
            final long cost = EXCHANGES[i][0];
            final long days = EXCHANGES[i][1];
            b.on(i == 0 ? "/if/jftomember" : "/if/jftomember2", req -> {
                String user = Backend.str(req, "sendid");
                synchronized (b) {
                    if (balance(b, user) < cost)
                        return Backend.map("error", "true", "msg", "积分不足");
                    b.insert("jf", Backend.map("userid", user, "jftype", "20", "jf", cost));
                    b.insert("member", Backend.map("userid", user, "jftype", "1", "jf", days));
                }
                return Backend.ok("");
            });
        }

        b.on("/if/getmemberstat", req -> {
            Map<String, Object> user = b.first("users", "id", Backend.str(req, "sendid"));
            if (user == null)
                return Backend.fail("用户不存在");
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Date end = null;
            for (Map<String, Object> m : b.find("member", "userid", user.get("id"))) {
                Date from = day.parse(Backend.str(m, "createdAt"));
                if (end != null && end.after(from))
                    from = end;
                Calendar c = Calendar.getInstance();
                c.setTime(from);
                c.add(Calendar.DAY_OF_MONTH, (int) Backend.num(m, "jf"));
                end = c.getTime();
            }
            Date today = day.parse(day.format(new Date()));
            Map<String, Object> reply = Backend.map("error", "false");
            reply.put("stat", end != null && !end.before(today) ? "true" : "false");
            reply.put("date", end == null ? "" : day.format(end));
            reply.put("cdate", Backend.str(user, "createdAt").split(" ")[0]);
            return reply;
        });

        b.on("/if/getallmember", req -> {
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> m : b.find("member", "userid", Backend.str(req, "sendid")))
                data.add(Backend.map("jftype", Backend.str(m, "jftype"), "jf", Backend.num(m, "jf"),
                        "createdAt", m.get("createdAt")));
            return Backend.ok(data);
        });

        b.on("/if/alipaygetex", req -> {
            Long days = OFFERS.get(Backend.str(req, "count"));
            if (days == null)
                return Backend.fail("套餐不存在");
            Map<String, Object> order = b.insert("alipayorder", Backend.map("userid", Backend.str(req, "userid"),
                    "phone", Backend.str(req, "sendid"), "count", Backend.str(req, "count"), "days", days,
                    "comment", Backend.str(req, "comment"), "state", "unpaid"));
            return Backend.ok("out_trade_no=" + order.get("id") + "&total_amount=" + order.get("count") + "&subject=member");
        });

        b.on("/if/dofeedback", req -> {
            b.insert("feedback", Backend.map("userid", Backend.str(req, "userid"),
                    "username", Backend.str(req, "username"), "content", Backend.str(req, "content")));
            return Backend.ok("");
        });

        b.on("/if/sharedata", req -> {
            b.insert("share", Backend.map("userid", Backend.str(req, "userid"), "sendid", Backend.str(req, "sendid")));
            return Backend.ok("");
        });

        b.on("/if/getstoreinfo", req -> {
            Map<String, Object> info = b.first("storeinfo", "userid", Backend.str(req, "sendid"));
            Map<String, Object> reply = Backend.ok(Backend.map("imagepath", info == null ? "" : info.get("imagepath")));
            reply.put("type", info == null ? 0L : Backend.num(info, "type"));
            return reply;
        });

        b.on("/if/updatestoreinfo", req -> {
            String image = Backend.str(req, "imagepath");
            if (b.first("ossobject", "key", "info/" + image) == null)
                return Backend.fail("图片未上传");
            String user = Backend.str(req, "sendid");
            b.table("storeinfo").removeIf(r -> user.equals(r.get("userid")));
            b.insert("storeinfo", Backend.map("userid", user, "imagepath", image, "type", 1L));
            return Backend.ok("");
        });

        // the object store's bucket for screenshots, whose info/<name> the app shows at /info/<name>
        b.bucket("exampleimg");
        b.onPrefix("/info/", (path, method, body) -> {
            Map<String, Object> obj = b.first("ossobject", "key", path.substring(1));
            return obj == null ? null : obj.get("data");
        });

        b.on("/if/getclasscountex", req -> {
            Map<String, Map<String, Object>> byOrg = new LinkedHashMap<>();
            List<Object> all = new ArrayList<>();
            List<Object> mastered = new ArrayList<>();
            for (Map<String, Object> m : b.find("classmember", "childrenid", Backend.str(req, "sendid"))) {
                Map<String, Object> cls = b.first("jgclass", "id", m.get("classid"));
                if (cls == null)
                    continue;
                Map<String, Object> org = byOrg.computeIfAbsent(Backend.str(cls, "jgid"),
                        k -> Backend.map("m_CID", "", "m_CName", "", "m_ID", k));
                String sep = Backend.str(org, "m_CID").isEmpty() ? "" : ",";
                org.put("m_CID", org.get("m_CID") + sep + Backend.str(cls, "id"));
                org.put("m_CName", org.get("m_CName") + sep + Backend.str(cls, "title"));
                ChildrenApi.count(b, Backend.str(cls, "id"), all, mastered);
            }
            Map<String, Object> reply = Backend.ok(new ArrayList<Object>(byOrg.values()));
            reply.put("dataall", all);
            reply.put("datamaster", mastered);
            return reply;
        });

        b.on("/if/getclassreply", req -> {
            List<Object> replied = new ArrayList<>();
            for (Object id : Backend.list(req.get("sendid")))
                for (Map<String, Object> s : HomeApi.live(b.find("subject", "classifyid", id)))
                    if (!b.find("comment", "m_subjectid", s.get("id")).isEmpty()) {
                        replied.add(String.valueOf(id));
                        break;
                    }
            return Backend.ok(replied);
        });

        b.on("/if/getonechildren", req -> {
            Map<String, Object> child = ChildrenApi.own(b, "children", req);
            if (child == null)
                return Backend.fail("孩子不存在");
            Map<String, Object> reply = Backend.map("error", "false");
            for (String k : new String[]{"study", "openstudy", "printpos", "partclass", "recomment"})
                reply.put(k, Backend.num(child, k));
            return reply;
        });

        b.on("/if/updateclassifyallexnew", req -> {
            Map<String, Object> child = ChildrenApi.own(b, "children", req);
            if (child == null)
                return Backend.fail("孩子不存在");
            child.put("study", Backend.num(req, "number"));
            for (String k : new String[]{"openstudy", "printpos", "partclass", "recomment"})
                child.put(k, Backend.num(req, k));
            for (Object o : Backend.list(req.get("jsondata"))) {
                Map<String, Object> one = Backend.obj(o);
                Map<String, Object> cls = b.first("classify", "id", Backend.str(one, "sid"));
                if (cls != null && Backend.str(cls, "childrenid").equals(Backend.str(child, "id"))) {
                    cls.put("sendnotice", Backend.num(one, "send"));
                    cls.put("limit", Backend.num(one, "limit"));
                }
            }
            return Backend.ok("");
        });

        b.on("/if/getmessagelistnew", req -> {
            List<Object> data = new ArrayList<>();
            for (Map<String, Object> m : b.table("message"))
                data.add(Backend.map("id", Backend.str(m, "id"), "comment", Backend.str(m, "comment"),
                        "messagetype", Backend.str(m, "messagetype"), "interval", Backend.str(m, "interval"),
                        "picname", Backend.str(m, "picname"), "pichead", Backend.str(m, "pichead"),
                        "usertype", Backend.str(m, "usertype"), "createdAt", Backend.str(m, "createdAt")));
            List<Object> marks = new ArrayList<>();
            for (Map<String, Object> r : b.find("messageuser", "userid", Backend.str(req, "sendid")))
                marks.add(Backend.map("messageid", Backend.str(r, "messageid"), "type", Backend.str(r, "type")));
            Map<String, Object> reply = Backend.ok(data);
            reply.put("datauser", marks);
            return reply;
        });

        b.files("message");

        b.on("/if/insertmessagenew", req -> {
            Map<String, Object> data = Backend.jsondata(req);
            String user = Backend.str(data, "userid");
            String message = Backend.str(data, "messageid");
            b.table("messageuser").removeIf(r -> user.equals(r.get("userid")) && message.equals(r.get("messageid")));
            b.insert("messageuser", Backend.map("userid", user, "username", Backend.str(data, "username"),
                    "messageid", message, "type", Backend.str(data, "type")));
            return Backend.ok("");
        });
    }

    /** Sign-in points plus every earning, less every spending. */
    private static long balance(Backend b, String user) {
        Map<String, Object> u = b.first("users", "id", user);
        long total = u == null ? 0 : Backend.num(u, "sign");
        for (Map<String, Object> r : b.find("jf", "userid", user))
            total += "20".equals(Backend.str(r, "jftype")) ? -Backend.num(r, "jf") : Backend.num(r, "jf");
        return total;
    }
}
