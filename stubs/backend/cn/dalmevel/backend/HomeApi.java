/*
 * Part of the backend stand-in (stubs/backend): sign-in by SMS code, the user's children and what
 * the home screen loads for the chosen child, and the app's update file. The SMS service is a
 * plain stand-in: it makes a code, prints it, and checks it at login. A code is sent only with the
 * digits of the picture made for the request's sendid (table captcha), printed as well.
 */
package cn.dalmevel.backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class HomeApi implements Backend.Module {

    /** The package the update check downloads. */
    public static final byte[] PACKAGE = "dalmevel update package".getBytes(StandardCharsets.UTF_8);

    private static final Random random = new Random();

    @Override
    public void register(Backend b) {
        b.insert("update", Backend.map("vnum", "1.0", "vcode", md5(PACKAGE)));

        b.on("/if/sendsmsdataexwx", req -> {
            String phone = Backend.str(req, "name");
            if (!phone.matches("[0-9]{11}"))
                return Backend.fail("手机号码不正确");
            if (!tokenOk(Backend.str(req, "data")))
                return Backend.fail("请求已过期");
            Map<String, Object> captcha = b.first("captcha", "sendid", Backend.str(req, "datasid"));
            if (captcha == null || !captcha.get("digits").equals(Backend.str(req, "dataex")))
                return Backend.fail("图中数字不正确");
            newCode(b, phone, "login");
            return Backend.ok("");
        });

        // the picture of a sendid's digits (made once; the image loader may fetch it twice)
        b.on("/if/showdatainfo", req -> {
            String sendid = SearchApi.query(Backend.exchange().getRequestURI().getRawQuery()).getOrDefault("sendid", "");
            Map<String, Object> captcha = b.first("captcha", "sendid", sendid);
            if (captcha == null) {
                captcha = b.insert("captcha", Backend.map("sendid", sendid, "digits", String.format("%04d", random.nextInt(10000))));
                System.out.println("captcha for " + sendid + ": " + captcha.get("digits"));
            }
            String digits = (String) captcha.get("digits");
            BufferedImage image = new BufferedImage(96, 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 96, 40);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
            g.drawString(digits, 16, 29);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        });

        b.on("/if/loginsms", req -> {
            String phone = Backend.str(req, "name");
            Map<String, Object> sms = sentCode(b, req);
            if (sms == null)
                return Backend.map("error", "true", "userid", "");
            b.table("smscode").remove(sms);
            Map<String, Object> user = b.first("users", "phone", phone);
            if (user == null)
                user = b.insert("users", Backend.map("phone", phone));
            return Backend.map("error", "false", "userid", user.get("id"));
        });

        b.on("/interface/updateuser", req -> {
            Map<String, Object> user = b.first("users", "id", Backend.str(req, "userid"));
            if (user == null)
                return Backend.fail("用户不存在");
            Map<String, Object> data = Backend.jsondata(req);
            data.remove("userid");
            user.putAll(data);
            return Backend.ok("");
        });

        b.on("/interface/getchildren", req -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : live(b.find("children", "userid", Backend.str(req, "userid")))) {
                Map<String, Object> row = Backend.map();
                for (String k : new String[]{"id", "nickname", "name", "roll", "term", "grade", "province", "city",
                        "district", "school", "headimage", "gender", "examday"})
                    row.put(k, Backend.str(c, k));
                out.add(row);
            }
            return out;
        });

        b.on("/interface/getclassify", req -> Backend.ok(live(b.find("classify", "childrenid", Backend.str(req, "sendid")))));
        for (String kind : new String[]{"label", "source", "knowledge"})
            b.on("/interface/get" + kind, req -> Backend.ok(live(b.find(kind, "childrenid", Backend.str(req, "sendid")))));

        b.on("/interface/getreviewplan", req -> Backend.ok(papers(b, Backend.str(req, "userid"))));
        b.on("/interface/getpaperclientex", req -> Backend.ok(papers(b, Backend.str(req, "userid"))));
        b.on("/interface/getcommentlist", req -> Backend.ok(b.find("comment", "userid", Backend.str(req, "userid"))));

        b.onPrefix("/update/", (path, method, body) -> {
            if (path.equals("/update/update2.json"))
                return b.table("update").get(0);
            return path.equals("/update/dalmevel2.apk") ? PACKAGE : null;
        });
    }

    /** Makes the phone's SMS code (the last one sent is the one that counts) and prints it. */
    static void newCode(Backend b, String phone, String purpose) {
        String code = String.format("%06d", random.nextInt(1000000));
        b.table("smscode").removeIf(r -> phone.equals(r.get("phone")));
        b.insert("smscode", Backend.map("phone", phone, "code", code, "purpose", purpose));
        System.out.println("SMS code for " + phone + ": " + code);
    }

    /** The SMS code row of the request's phone ("name") when its "sms" is that code, else null. */
    static Map<String, Object> sentCode(Backend b, Map<String, Object> req) {
        Map<String, Object> sms = b.first("smscode", "phone", Backend.str(req, "name"));
        return sms != null && sms.get("code").equals(Backend.str(req, "sms")) ? sms : null;
    }

    /**
     * The user's papers, each with its questions (paper_relations), their subject ids in order
     * (subjectids) and the class of the first one (classid).
     */
    private static List<Object> papers(Backend b, String user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> paper : b.find("paper", "userid", user)) {
            Map<String, Object> row = new java.util.LinkedHashMap<>(paper);
            List<Map<String, Object>> relations = b.find("paperrelation", "paperid", paper.get("id"));
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> r : relations)
                ids.add(Backend.str(r, "subjectid"));
            Map<String, Object> first = ids.isEmpty() ? null : b.first("subject", "id", ids.get(0));
            row.put("paper_relations", relations);
            row.put("subjectids", String.join(",", ids));
            row.put("classid", first == null ? "" : Backend.str(first, "classifyid"));
            out.add(row);
        }
        return out;
    }

    /** Rows not deleted ("del" 1). */
    static List<Map<String, Object>> live(List<Map<String, Object>> rows) {
        rows.removeIf(r -> "1".equals(Backend.str(r, "del")));
        return rows;
    }

    /** The app signs a send with MD5(SHA-1(minute + salt)); this minute or the one before pass. */
    private static boolean tokenOk(String token) {
        for (int back = 0; back < 2; back++) {
            String minute = new SimpleDateFormat("yyyy-M-d H:m").format(new Date(System.currentTimeMillis() - back * 60000L));
            if (hex("MD5", hex("SHA-1", minute + "YOUR_SALT")).equalsIgnoreCase(token))
                return true;
        }
        return false;
    }

    public static String md5(byte[] data) {
        return hex("MD5", data);
    }

    private static String hex(String algorithm, String text) {
        return hex(algorithm, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data))
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
