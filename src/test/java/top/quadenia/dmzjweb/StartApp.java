/*
 * Launches the Activity that the manifest marks as launcher under Robolectric, runs the main
 * looper for about two seconds so that queued work can settle, then draws the window's decor view
 * into a bitmap and saves it as a PNG. Native graphics mode lets the drawing produce real pixels,
 * and the qualifiers fix the screen size used for layout.
 */
package top.quadenia.dmzjweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the manifest's launcher Activity and writes target/screenshot.png: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // This returns null when no Activity declares the launcher intent filter, so the next line
        // then fails with a NullPointerException.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Twenty rounds of 100 ms give about two seconds in total. idle() only runs tasks that are
        // already queued, so the sleep gives background threads time to post their results.
        for (int i = 0; i < 20; i++) { // let posted work (image loads, layout) finish
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Started " + cls.getName() + ", title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was never laid out and has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it fails if target does not
        // exist there.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // The quality argument has no effect here because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
