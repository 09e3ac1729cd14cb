/*
 * Base of the Robolectric tests that run the app against an EMuleWebServer bound to a free
 * loopback port. A test calls startServer, then usually openMain. openMain saves the login in
 * default shared preferences, runs SplashActivity and builds MainActivity from the intent the
 * splash starts. Most of the waiting is done by waitFor, which keeps idling the main looper so
 * that results of the app's background tasks get delivered. tearDown drains the AsyncTask pool,
 * stops the server and clears static state by reflection, so each test starts as a fresh process
 * would.
 */
package it.jalrarel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import android.widget.TextView;

import emule.EMuleWebServer;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.activity.SplashActivity;
import it.jalrarel.android.task.TransferTask;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests that drive the app against the eMule web server stand-in of stubs/emule,
 * started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * The password that startServer hands to the server and openMain stores; a different one gets
     * the login page back instead of a session.
     */
    protected static final String PASSWORD = "secret";
    protected EMuleWebServer server;

    protected EMuleWebServer startServer(int templateType, int templateVersion) throws Exception {
        // Port 0 lets the system pick a free port, and getPort later reads the one actually bound.
        server = new EMuleWebServer(0, PASSWORD, templateType, templateVersion).start();
        return server;
    }

    /**
     * Needs startServer to have run, since server is null until then.
     */
    protected String port() {
        return String.valueOf(server.getPort());
    }

    /** Stores the settings as the login screen does. */
    protected void storeLogin(String port, String password) {
        // commit writes synchronously, so a splash built right after this reads the values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server", "127.0.0.1").putString("port", port).putString("password", password).commit();
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline of 15 seconds after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Each pass runs what background tasks have posted to the main looper, then sleeps 10
            // ms to give those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds, so anything posted in the meantime has also run
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with buttons to show (a progress dialog is an AlertDialog too), and returns it. */
    protected static AlertDialog waitForAlert() {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the activity to start the next one, and returns its intent. */
    protected static Intent waitForStarted(Activity activity, Class<?> started) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries out the last intent polled.
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity takes each intent off Robolectric's queue, so intents for
            // other activities started earlier are dropped while waiting.
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(started.getName());
        });
        return next[0];
    }

    /** Starts the app as its launcher does, with stored settings, and waits for the information. */
    protected MainActivity openMain() {
        storeLogin(port(), PASSWORD);
        // setup takes the splash through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = waitForStarted(splash.get(), MainActivity.class);
        // the splash has finished: the system pauses it, which stops its card flip timer
        splash.pause();
        // Built from the intent the splash sent, so MainActivity sees its extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView status = (TextView) main.findViewById(R.id.txtStatus);
        // A non-empty status text shows that the information from the server has arrived.
        waitFor(() -> status.getText().length() > 0);
        return main;
    }

    /** Opens the Downloads tab of the main screen and waits for its rows. */
    protected ListView openDownloads(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) main.findViewById(R.id.fragment_emule_downloads_list);
        // Times out unless the server lists at least one download.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps a main menu item and opens the screen it starts. */
    protected static <T extends Activity> ActivityController<T> openFromMenu(MainActivity main, int item, Class<T> screen) {
        // The menu click only starts the screen's intent; the activity is then built from that
        // intent and taken through setup.
        shadowOf(main).clickMenuItem(item);
        return Robolectric.buildActivity(screen, waitForStarted(main, screen)).setup();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // lets the app's tasks end here, not post to the main looper of the next test
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops waiting after 5 seconds, even when the pool never goes quiet.
        long end = System.currentTimeMillis() + 5000;
        for (int idle = 0; idle < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Counts consecutive checks, 20 ms apart, with no active and no queued task. Three in
            // a row end the loop, and any busy check resets the count to 0, so a quiet moment of
            // about 40 ms is needed.
            idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? idle + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server stops only after the pool has gone quiet.
        if (server != null)
            server.stop();
        // singletons and the running flag outlive a test in Robolectric's class loader
        resetHttpManager();
        setStatic(TransferTask.class, "sIsRunning", false);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Drops the session, as a new process of the app starts without one. */
    protected static void resetHttpManager() throws Exception {
        // Protected so that a test can also drop the session partway through.
        setStatic(HttpManager.class, "sInstance", null);
    }

    /**
     * Writes a static field by name, using a null target. A missing field name throws
     * NoSuchFieldException and fails tearDown.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
