/*
 * Tests MainBrowseActivity with an openid already stored. It loads the portal with that openid. A
 * load error on the portal offers a retry dialog, while one on another page gives a toast. Payment
 * runs through the page's wxPay JavaScript bridge: a backend order, a WeChat pay request,
 * WXPayEntryActivity's result screen, and a reload of the page named in the pay call. Back and
 * MyObject.pay are also covered. Each test opens a fresh screen after the app id is present and
 * WeChat is registered. Loads, errors and bridges are read and driven through the system WebView
 * that Robolectric shadows.
 */
package cn.calnovia.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

import backend.BackendStub;
import cn.calnovia.timeline.curstomview.LoadingErrorDialog;
import cn.calnovia.timeline.wxapi.WXPayEntryActivity;
import cn.calnovia.utils.Constants;
import cn.calnovia.utils.MyObject;
import cn.calnovia.utils.PublicFunction;

public class MainBrowseTest extends AppTestBase {
    /**
     * The expected portal address carries the openid stored in openMain. Both must change
     * together.
     */
    private static final String PORTAL = "https://portal.example/?openid=o-main-test";
    private MainBrowseActivity main;
    private android.webkit.WebView web;

    @Before
    public void openMain() throws Exception {
        assertTrue(waitFor(() -> !Constants.APP_ID.isEmpty()));
        installWeChat();
        // commit() writes at once, so the activity built next reads the openid in its onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIG", Context.MODE_PRIVATE)
                .edit().putString("OPENID", "o-main-test").commit();
        main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        web = webOf(main);
    }

    /** The system WebView inside the screen's X5 WebView, whose shadow records loads. */
    private static android.webkit.WebView webOf(MainBrowseActivity screen) {
        // getView() gives the view the wrapper draws with. The cast holds because that is a system
        // WebView here.
        return (android.webkit.WebView) ((WebView) screen.findViewById(R.id.webview)).getView();
    }

    @Test
    public void launchWithOpenidLoadsPortal() {
        assertFalse(main.isFinishing());
        // A screen with an openid stays open and loads the portal instead of sending the user to
        // login.
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorOnPortalOffersRetry() {
        // an earlier screen showed the dialog and was left with exit
        MainBrowseActivity earlier = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        // After another screen's retry dialog has been left with exit, the current screen must
        // still show and handle its own dialog.
        loadError(webOf(earlier), PORTAL);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(earlier.isFinishing());

        loadError(web, PORTAL);
        LoadingErrorDialog dialog = (LoadingErrorDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Retry must hide the dialog, clear the history and load the portal again, while the
        // screen stays open.
        dialog.findViewById(R.id.chong_shi).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loadErrorBeforePortalCommitsOffersRetry() {
        // With the shadow's originalUrl blanked, the WebView reports no committed page, as when
        // the portal fails before its first load completes. The retry dialog must still appear.
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", null);
        loadError(web, PORTAL);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingErrorDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadErrorOnAnotherPageShowsToast() {
        // Loading another page first makes the error belong to a non-portal page, which gets only
        // a toast.
        web.loadUrl("https://portal.example/other");
        loadError(web, "https://portal.example/other");
        assertEquals("加载失败！请检查网络！", ShadowToast.getTextOfLatestToast());
    }

    private static void loadError(android.webkit.WebView web, String url) {
        // This calls the WebViewClient the activity installed directly, with a main-frame GET
        // request. Error code -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /**
     * Calls the bridge's pay with a product id, "invite" and the page to return to. It then waits
     * for either a toast (failure) or a started activity (the WeChat pay request). It returns that
     * intent, or null when nothing started, including when neither happens within 10 s.
     */
    private Intent pay(String productId) throws Exception {
        ((MainBrowseActivity.WXPay) shadowOf(web).getJavascriptInterface("wxPay"))
                .pay(productId, "invite", "https://portal.example/school/7");
        // the loading dialog belongs to this screen, not to one that has closed
        assertSame(main, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void payThroughBridgeThenPaidResultReloadsNamedPage() throws Exception {
        Intent toWeChat = pay("1");
        // PublicFunction keeps the id of the order it last opened. The test uses it to look up
        // what the backend handed out for that order.
        JsonObject order = BackendStub.orders.get(PublicFunction.getIstance().getOrderId());
        assertEquals(order.get("mch_id").getAsString(), toWeChat.getStringExtra("_wxapi_payreq_partnerid"));
        assertEquals(order.get("prepay_id").getAsString(), toWeChat.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals(order.get("nonce_str").getAsString(), toWeChat.getStringExtra("_wxapi_payreq_noncestr"));
        assertEquals(order.get("timestamp").getAsString(), toWeChat.getStringExtra("_wxapi_payreq_timestamp"));
        assertEquals(order.get("paySign").getAsString(), toWeChat.getStringExtra("_wxapi_payreq_sign"));
        // Each WeChat pay request extra must match the field the backend returned, and the package
        // value is fixed.
        assertEquals("Sign=WXPay", toWeChat.getStringExtra("_wxapi_payreq_packagevalue"));

        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, answer(paid)).setup().get();
        assertEquals("支付成功", text(result, R.id.pay_error));
        assertEquals("年度会员", text(result, R.id.product_name));
        assertEquals("99元", text(result, R.id.jiage));
        assertEquals(order.get("order_id").getAsString(), text(result, R.id.dingdanhao));
        // The result screen reports the payment to the backend, which sets "paid" on the very
        // JsonObject held in BackendStub.orders, so the test sees the change.
        assertTrue(waitFor(() -> order.has("paid") && order.get("paid").getAsBoolean()));

        result.findViewById(R.id.fanhui).performClick();
        assertTrue(result.isFinishing());
        // Back finishes the result screen. The main screen then loads the page given as pay's
        // third argument.
        assertTrue(waitFor(() -> "https://portal.example/school/7".equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void payForUnknownProductSendsNothing() throws Exception {
        // The backend answers an unknown product with JSON holding only a message. The app then
        // shows the parameter-error toast and starts nothing.
        assertNull(pay("999"));
        assertEquals("支付参数错误！请重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payAnswerThatIsNotJsonSendsNothing() throws Exception {
        BackendStub.htmlPage = HTML_PAGE;
        assertNull(pay("1"));
        assertEquals("支付参数错误！请重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPayShowsFailure() {
        PayResp failed = new PayResp();
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        // A failed payment is handled on the result screen alone, with no backend call, so no
        // waiting is needed.
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class, answer(failed)).setup().get();
        assertEquals("支付失败", text(result, R.id.pay_error));
        assertEquals("支付失败！", ShadowToast.getTextOfLatestToast());
    }

    private static String text(WXPayEntryActivity result, int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    @Test
    public void backOnFirstPageAsksAgainBeforeExit() {
        // The first back press on the first page only shows a toast and does not finish the
        // screen.
        main.onBackPressed();
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myObjectPayShowsToast() {
        // MyObject.pay only shows a toast, with no payment started.
        new MyObject(main).pay();
        assertEquals("调用支付方法", ShadowToast.getTextOfLatestToast());
    }
}
