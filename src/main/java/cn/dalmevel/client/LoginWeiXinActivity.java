package cn.dalmevel.client;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Signs in with WeChat: sends WeChat's sign-in request to the WeChat app, whose answer carries
 * the WeChat identity (WXUID, WXOPENID) that RegWXActivity binds to a phone number.
 */
public class LoginWeiXinActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "dalmevel";
        if (!api.sendReq(req))
            AppUtils.showToast(this, "请先安装微信");
        finish();
    }
}
