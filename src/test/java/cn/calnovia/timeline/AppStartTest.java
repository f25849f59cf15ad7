/*
 * Checks the app id request and the first screen choice. It checks that the request sent at
 * application start sets Constants.APP_ID to the backend's value and reads the channel, that
 * overlapping PublicFunction.getAPPId calls each reach their own listener exactly once, and that
 * an HTML answer ends in failure. It also checks that launching the main screen with no stored
 * openid leads to login. Answers arrive on the main looper, so every network check runs it through
 * waitFor.
 */
package cn.calnovia.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import cn.calnovia.timeline.myinterface.AppId;
import cn.calnovia.utils.Constants;
import cn.calnovia.utils.MyApplication;
import cn.calnovia.utils.PublicFunction;

public class AppStartTest extends AppTestBase {

    @Test
    public void appStartFetchesAppIdAndReadsChannel() throws Exception {
        // MyApplication.onCreate has sent its request; its answer waits on the main looper.
        Constants.APP_ID = "";
        // Clearing the id first makes this wait for the answer to arrive and be stored. It cannot
        // pass on a value left from an earlier test.
        assertTrue(waitFor(() -> BackendStub.settings.getProperty("appid").equals(Constants.APP_ID)));
        assertEquals("c360", MyApplication.qudaoName);
        assertTrue(MyApplication.acList.isEmpty());
    }

    @Test
    public void overlappingAppIdRequestsEachAnswerTheirOwnListener() throws Exception {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        // Both requests are sent before the looper runs, so both are in flight at once.
        PublicFunction.getIstance().getAPPId(RuntimeEnvironment.getApplication(), listener(first));
        PublicFunction.getIstance().getAPPId(RuntimeEnvironment.getApplication(), listener(second));
        // This waits for two answers in total, then requires one each. A listener that got both
        // answers, or one answer twice, fails here.
        assertTrue(waitFor(() -> first.size() + second.size() >= 2));
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void appIdAnswerThatIsNotJsonFails() throws Exception {
        List<String> answers = new ArrayList<>();
        // Every backend answer becomes this HTML page until the @After in AppTestBase resets it.
        BackendStub.htmlPage = HTML_PAGE;
        PublicFunction.getIstance().getAPPId(RuntimeEnvironment.getApplication(), listener(answers));
        assertTrue(waitFor(() -> !answers.isEmpty()));
        // The listener must be told of failure exactly once, with no success.
        assertEquals(List.of("failed"), answers);
    }

    /**
     * Records each success as the id itself and each failure as "failed", so one list shows both
     * the order and the kind of every answer.
     */
    private static AppId listener(List<String> answers) {
        return new AppId() {
            @Override
            public void success(String appId) {
                answers.add(appId);
            }

            @Override
            public void faile() {
                answers.add("failed");
            }
        };
    }

    @Test
    public void launchWithoutOpenidOpensLogin() {
        // Robolectric starts each test with empty shared preferences, so no openid is stored here.
        MainBrowseActivity main = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The main screen finishes itself after starting login, so back does not return to it.
        assertTrue(main.isFinishing());

        // Login is started with the very intent the main screen sent, as Android would deliver it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.btn_login) instanceof Button);
    }
}
