/*
 * Tests the sign-in path. Tapping login on LoginActivity sends WeChat an auth request, shows a
 * toast when offline, or first fetches a missing app id. WXEntryActivity, started with WeChat's
 * answer as intent extras, asks the backend to turn the code into an openid. It then stores the
 * openid under CONFIG/OPENID and opens MainBrowseActivity, or returns the user to login. Before
 * each test a fresh LoginActivity is built, once the id is present and a correctly signed WeChat
 * package is registered, since the WeChat SDK only sends to such a package.
 */
package cn.calnovia.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import backend.BackendStub;
import cn.calnovia.timeline.curstomview.LoadingDialog;
import cn.calnovia.timeline.wxapi.WXEntryActivity;
import cn.calnovia.utils.Constants;

public class LoginTest extends AppTestBase {
    private LoginActivity login;
    private Button button;

    @Before
    public void openLogin() throws Exception {
        // Without the id, a tap takes the fetch path tested in loginWithoutAppIdFetchesIt instead
        // of going to WeChat.
        assertTrue(waitFor(() -> !Constants.APP_ID.isEmpty()));
        installWeChat();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        button = login.findViewById(R.id.btn_login);
    }

    @Test
    public void loginSendsAuthRequestToWeChat() {
        button.performClick();
        Intent toWeChat = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The WeChat SDK carries the request's scope and state as these extras. The app asks for
        // user info with the state "none".
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("none", toWeChat.getStringExtra("_wxapi_sendauth_req_state"));
        // While WeChat's answer is pending, the loading dialog is shown and the button stays
        // disabled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(button.isEnabled());
    }

    @Test
    public void loginWithoutNetworkAsksForIt() {
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The tap then stops at the toast, and no
        // activity is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button.performClick();
        assertEquals("请打开网络！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithoutAppIdFetchesIt() throws Exception {
        Constants.APP_ID = "";
        button.performClick();
        // Nothing starts at once, because the id only arrives when the looper runs.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(waitFor(() -> BackendStub.settings.getProperty("appid").equals(Constants.APP_ID)));
        // and, with the id, the same tap goes on to WeChat
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals("com.tencent.mm", shadowOf(login).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void callbackVerifiesEachCodeOnce() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The nano time makes a code the backend has not seen in this JVM. The backend answers
        // "error" for any code it has already turned into an openid.
        resp.code = "code-" + System.nanoTime();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup().get();
        // The entry screen finishes only once the verification answer has arrived and been
        // handled.
        assertTrue(waitFor(entry::isFinishing));
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainBrowseActivity.class.getName(), next.getComponent().getClassName());
        String openid = RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getString("OPENID", "");
        assertFalse(openid.isEmpty());
        // The extra named "code" carries the stored openid, not WeChat's code.
        assertEquals(openid, next.getStringExtra("code"));

        // Sending the same code again makes the backend answer "error". The entry screen therefore
        // returns to login with a toast.
        entry = Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup().get();
        assertTrue(waitFor(entry::isFinishing));
        assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertEquals("获取信息错误，1s后跳转到登录页面", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callbackAnswerThatIsNotJsonShowsToast() throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code-" + System.nanoTime();
        BackendStub.htmlPage = HTML_PAGE;
        Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup();
        // This checks only for the toast; where the entry screen goes next is not asserted.
        assertTrue(waitFor(() -> "支付参数错误！请重试！".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void cancelledSignInGoesBackToLogin() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled sign-in makes no network call, so the intent and toast are there right after
        // setup without waitFor.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertEquals("用户取消授权", ShadowToast.getTextOfLatestToast());
    }
}
