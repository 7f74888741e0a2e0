/*
 * Part of the backend stand-in (stubs/backend): registration and password reset by SMS code.
 * The SMS service is a plain stand-in: it makes a code, prints it, keeps the last one per phone
 * (table smscode, as the sign-in does) and checks it when the form is sent. Users keep their phone
 * and the MD5 of their password.
 */
package cn.dalmevel.backend;

import java.util.Map;
import java.util.Random;

public class SettingsApi implements Backend.Module {

    private final Random random = new Random();

    @Override
    public void register(Backend b) {
        b.on("/interface/sendsms", req -> sendCode(b, Backend.str(req, "name"), "reg"));

        b.on("/interface/findsendsms", req -> {
            String phone = Backend.str(req, "name");
            if (b.first("users", "phone", phone) == null)
                return Backend.fail("该手机号码未注册");
            return sendCode(b, phone, "find");
        });

        b.on("/interface/requser", req -> {
            String phone = Backend.str(req, "name");
            Map<String, Object> sms = b.first("smscode", "phone", phone);
            if (sms == null || !sms.get("code").equals(Backend.str(req, "sms")))
                return Backend.fail("验证码错误");
            Map<String, Object> user = b.first("users", "phone", phone);
            if ("find".equals(sms.get("purpose"))) {
                if (user == null)
                    return Backend.fail("该手机号码未注册");
            }
            else if (user != null && !Backend.str(user, "password").isEmpty())
                return Backend.fail("该手机号码已注册");
            else if (user == null)
                user = b.insert("users", Backend.map("phone", phone));
            user.put("password", Backend.str(req, "password"));
            b.table("smscode").remove(sms);
            return Backend.ok("");
        });
    }

    private Object sendCode(Backend b, String phone, String purpose) {
        if (!phone.matches("[0-9]{11}"))
            return Backend.fail("手机号码不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        b.table("smscode").removeIf(r -> phone.equals(r.get("phone")));
        b.insert("smscode", Backend.map("phone", phone, "code", code, "purpose", purpose));
        System.out.println("SMS code for " + phone + ": " + code);
        return Backend.ok("");
    }
}
