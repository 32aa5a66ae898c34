package ru.zendavex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.LongPollingClientService;
import server.ApiServer;
import server.Store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, which each test starts afresh.
 * Each test gets the Application that Robolectric made from the manifest as a new process would:
 * the app's static start-up state and caches, which a process keeps between Robolectric's tests, are reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class})
public abstract class AppTestBase {
    /** Robolectric's own TabHost shadow fakes the tabs (no TabWidget under a fragment); these let the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    protected ApiServer server;
    protected LPApplication app;
    private ServiceController<LongPollingClientService> poller;

    @Before
    public void startServerAndApp() throws Exception {
        server = ApiServer.start();
        app = (LPApplication) RuntimeEnvironment.getApplication();
        if (LPApplication.getInstance() != app) {
            setStatic("instance", app);
            setStatic("isOnCreated", false);
            setStatic("isInitialized", false);
            for (Field field : LPApplication.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && Map.class.isAssignableFrom(field.getType())) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (Modifier.isStatic(field.getModifiers()) && Collection.class.isAssignableFrom(field.getType())) {
                    ((Collection<?>) field.get(null)).clear();
                }
            }
            LPApplication.currentPopupWindow = null;
            LPApplication.popupWindowInProgress = false;
            LPApplication.mHelper = null;
            LPApplication.isGoogleVendingReady = false;
            LPApplication.isSKUDetailsReady = false;
            app.onCreate();
        }
        // the image caches, which a new process starts without
        Glide glide = Glide.get(app);
        glide.clearMemory();
        Thread clearDisk = new Thread(glide::clearDiskCache);
        clearDisk.start();
        clearDisk.join();
    }

    @After
    public void stopServer() throws Exception {
        if (poller != null) {
            poller.destroy();
        }
        // The app's background requests end against this test's server: one left running would
        // reach the next test's server (the same port) with this test's session.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ApiServer.stop();
    }

    /** Runs the long-poll service the home screen started, as the system runs it, until the account is registered. */
    protected void startPolling(Store.Account who) throws Exception {
        Intent[] service = new Intent[1];
        waitFor("the long-poll service to be started", () -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(LongPollingClientService.class.getName())) {
                    service[0] = started;
                }
            }
            return service[0] != null;
        });
        poller = Robolectric.buildService(LongPollingClientService.class, service[0]).create().startCommand(0, 1);
        waitFor("long polling registered", () -> server.store.isPolling(who));
    }

    /** The token of the one captcha the server has handed out. */
    @SuppressWarnings("unchecked")
    protected String pendingCaptchaToken() throws Exception {
        Field f = Store.class.getDeclaredField("captchas");
        f.setAccessible(true);
        synchronized (server.store) {
            return ((Map<String, String>) f.get(server.store)).keySet().iterator().next();
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = LPApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper and waits (up to 20 s) until the condition holds, as the app's background work goes on. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts an activity as the system would, from the intent the app handed on. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next screen the app starts, past the system's permission requests. */
    protected Intent nextScreen(String what) throws Exception {
        Intent next;
        do {
            next = nextStarted(what);
        } while (next.getComponent() == null);
        return next;
    }

    /** Waits for the app to start the next activity and returns its intent. */
    protected Intent nextStarted(String what) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The view tree as text: each view's class, id name and text, indented by depth. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                // an id with no resource name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), depth + 1, out);
            }
        }
    }
}
