/*
 * Part of the backend stand-in (stubs/backend): registration and password reset by SMS code.
 * The codes are made and checked as at sign-in (HomeApi, table smscode), kept with their purpose
 * (reg or find). Users keep their phone and the MD5 of their password. The help page is the file
 * help/help.html beside the seed.
 */
package cn.dalmevel.backend;

import java.util.Map;

public class SettingsApi implements Backend.Module {

    @Override
    public void register(Backend b) {
        b.files("help");

        b.on("/interface/sendsms", req -> sendCode(b, Backend.str(req, "name"), "reg"));

        b.on("/interface/findsendsms", req -> {
            String phone = Backend.str(req, "name");
            if (b.first("users", "phone", phone) == null)
                return Backend.fail("该手机号码未注册");
            return sendCode(b, phone, "find");
        });

        b.on("/interface/requser", req -> {
            String phone = Backend.str(req, "name");
            Map<String, Object> sms = HomeApi.sentCode(b, req);
            if (sms == null)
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

    private static Object sendCode(Backend b, String phone, String purpose) {
        if (!phone.matches("[0-9]{11}"))
            return Backend.fail("手机号码不正确");
        HomeApi.newCode(b, phone, purpose);
        return Backend.ok("");
    }
}
