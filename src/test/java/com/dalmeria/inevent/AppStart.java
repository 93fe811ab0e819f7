package com.dalmeria.inevent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalmeria.inevent.support.AppTestBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: starts the API replacement from stubs/ on
 * loopback with its own data, points the app at it, creates the app and launches the launcher
 * activity, follows the screens the app hands on to, then prints the texts of the screen it stays
 * on and saves a screenshot (target/app-start.png). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startApi() throws Exception {
        AppTestBase.startApi("stubs/apiserver/seed.json");
    }

    @AfterClass
    public static void stopApi() {
        AppTestBase.stopApi();
    }

    @Test
    public void start() throws Exception {
        Activity screen = show(AppTestBase.launch(MainActivity.class, null));
        // A first run opens on the tutorial: it is passed with its Enter action, as a user would.
        if (screen instanceof TutorialActivity) {
            shadowOf(screen).clickMenuItem(R.id.action_enter);
            screen = show(screen);
        }

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
    }

    /** Follows the screens the app hands on to, waits for their content and prints its texts. */
    private static Activity show(Activity screen) throws InterruptedException {
        for (Activity next; (next = AppTestBase.followStarted()) != null; ) screen = next;
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppTestBase.texts(screen)) System.out.println("  " + text);
        return screen;
    }
}
