package cn.calnovia.timeline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Runs the app under Robolectric with the backend stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStub.start();
    }

    /** What a proxy in the way answers instead of the backend's JSON. */
    static final String HTML_PAGE = "<html><body>502 Bad Gateway</body></html>";

    @After
    public void answerJsonAgain() {
        BackendStub.htmlPage = null;
    }

    /** Runs the main looper, where Volley delivers, until the condition holds or 10 s pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Makes WeChat look installed, signed as the WeChat SDK expects and naming its pay entry. */
    static void installWeChat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.test.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer, as the extras of the intent that starts the app's entry activity. */
    static Intent answer(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return new Intent().putExtras(extras);
    }
}
