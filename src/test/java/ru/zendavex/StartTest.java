/*
 * Starts the app as a launcher would, passing the package's launch Intent to SplashActivity, and
 * checks which screen the splash opens next. That is the login screen when no one is signed in,
 * and the home screen after authUser has made a session. The no-session test also renders the
 * login screen through show. Rendering relies on the class's native graphics mode, which makes
 * drawing produce real pixels.
 */
package ru.zendavex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's start command: the app starts from its launcher as a device starts it,
 * to the login screen without a session and to the home screen with one. The first screen is
 * written as a view tree (target/screen.txt, also printed) and a picture (target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void startsToTheLoginScreenWithoutASession() throws Exception {
        // The launch Intent comes from the package manager, so this step depends on the manifest's
        // launcher entry.
        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = nextStarted("the screen after the splash");
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());

        Activity login = start(LoginMainActivity.class, next);
        show(login);
    }

    @Test
    public void startsToTheHomeScreenWithASession() throws Exception {
        Store.Account account = server.store.createAccount("anna@example.com", "secret1", "Anna", 2, "1.2.1995");
        // Signing in before the launch is what makes the splash choose home. Checking ok stops the
        // test here if sign-in fails.
        assertTrue(app.getAccountService().authUser(account.login, "secret1", false, false, false, false, null, null).ok);

        start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = nextStarted("the screen after the splash");
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String tree = dump(root);
        System.out.println(tree);
        // mkdirs returns false when the folder already exists, and that result is ignored; the
        // folder only has to exist before the write.
        new File("target").mkdirs();
        Files.write(new File("target/screen.txt").toPath(), tree.getBytes(StandardCharsets.UTF_8));

        // The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
        // zero, so the activity must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
