/*
 * Runs the app from launch the way Android would and reports what it shows. It first waits until
 * the app id request started at application start has filled Constants.APP_ID. It then builds the
 * activity named by the package manager's launch intent, and after that each activity the previous
 * one started, printing each screen's shown texts. When no further activity is started, it renders
 * the last screen to a PNG.
 */
package cn.calnovia.timeline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import cn.calnovia.utils.Constants;

/**
 * The start, out of the default test run: {@code mvn -B test -Dtest=AppStart}. The app starts as Android
 * would (MyApplication, then the manifest's launcher activity), follows the activities that it opens,
 * prints each screen with its texts and draws the last one to target/last-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The result of waitFor is ignored here. If no id arrives within its 10 s, the run still
        // goes on and prints an empty id.
        waitFor(() -> !Constants.APP_ID.isEmpty());
        System.out.println("app id: " + Constants.APP_ID);
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            // Each followed intent must name an explicit component whose class is on the test
            // classpath.
            Class<?> type = Class.forName(next.getComponent().getClassName());
            // setup() runs the activity through resume and makes it visible, so its layout is in
            // place and whatever its onCreate started is recorded. Passing next hands it the
            // extras its starter set.
            screen = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
            StringBuilder texts = new StringBuilder();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println("screen: " + type.getName() + texts);
            // This takes the earliest intent the screen started. Any later ones are not followed,
            // and null ends the loop.
            next = shadowOf(screen).getNextStartedActivity();
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The class-level NATIVE graphics mode makes this draw real pixels rather than a blank
        // bitmap.
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth-first, parent before children. It appends " [text]" for every
     * shown TextView, Buttons included. A visible title above a visible button labelled OK gives "
     * [title] [OK]".
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
