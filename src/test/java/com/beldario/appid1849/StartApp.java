/*
 * Launches the app on the host JVM, grants the permissions it asks for, then walks from screen to
 * screen for at most eight steps. Each step builds the activity named by the previous intent,
 * waits for it to start the next one, then prints its visible texts and draws its window into a
 * PNG. The walk ends early when a screen starts nothing within about 10 seconds or starts an
 * intent with no component, such as a store page.
 */
package com.beldario.appid1849;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1849.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host would: builds SplashActivity under Robolectric, follows every
 * activity the app starts, prints each screen's class and visible texts and saves a PNG of each
 * under target/screens/. Not a test (surefire's default includes don't match its name); README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The permissions are granted before any screen is built, so no screen stops at a system
        // prompt that nothing would answer.
        Application app = RuntimeEnvironment.getApplication();
        // The user answers the permission prompts with "allow".
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        // The cap of eight steps ends the walk even if two screens keep starting each other.
        for (int step = 1; intent != null && step <= 8; step++) {
            if (intent.getComponent() == null) {
                System.out.println("== leaves the app: " + intent);
                break;
            }
            // The intent's component names the next screen; any class that is not an Activity
            // throws here and ends the run.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // The intent is cleared before the wait, so a screen that starts nothing leaves it
            // null and ends the loop after this step.
            intent = null;
            // Background tasks (server probe, menu fetch, DB work) report back on the main looper.
            for (int i = 0; i < 100 && intent == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedActivity();
            }
            // The decor view is read after the wait, so texts filled in by background results
            // appear in the output and the picture.
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + step + ": " + screen.getName());
            printTexts(root);
            save(root, new File(screens, step + "-" + screen.getSimpleName() + ".png"));
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children, so hidden views print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView includes buttons and edit fields; those with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // A view not yet laid out reports width or height 0, so 480 by 800 is used instead to keep
        // createBitmap from failing on a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The stream is closed by try-with-resources even when compress throws; the quality value
        // of 100 has no effect on PNG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
