/*
 * Robolectric tests of the background update path. Broadcasting to EMuleReceiver runs one alarm
 * cycle, which refreshes transfers, writes notification.json and transfer.json in the app's files
 * directory, and posts completion notifications. The helpers read that JSON state back, wait
 * through HttpManager for downloads to reach the complete state, and set boolean settings by
 * resource key. The tests also cover the notification tap paths, giving up after repeated errors,
 * and how ConnectivityChangeReceiver schedules or cancels the alarm.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.api.client.json.JsonObjectParser;

import it.jalrarel.android.activity.DownloadDetailsActivity;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.activity.SplashActivity;
import it.jalrarel.android.bean.NotificationInfo;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.receiver.ConnectivityChangeReceiver;
import it.jalrarel.android.receiver.EMuleReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackgroundTest extends StandInTest {

    /**
     * Two ed2k links with different names and hashes, so each completion counts as a separate
     * download.
     */
    private static final String FIRST = "ed2k://|file|Quick.First.avi|1048576|0123456789ABCDEF0123456789ABCDEF|/";
    private static final String SECOND = "ed2k://|file|Quick.Second.mp3|1048576|FEDCBA9876543210FEDCBA9876543210|/";

    private static File file(String name) {
        return new File(context().getFilesDir(), name);
    }

    /**
     * Parses the saved state anew on each call, so assertions see what the latest run wrote.
     */
    private static NotificationInfo notificationInfo() throws Exception {
        return new JsonObjectParser(Utility.JSON_FACTORY).parseAndClose(new FileInputStream(file("notification.json")),
                Charset.forName("UTF-8"), NotificationInfo.class);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * commit writes synchronously, so the setting is visible to a receiver that runs right after.
     */
    private static void setting(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(context().getString(key), value).commit();
    }

    /** One run of the alarm, waiting until the receiver has saved its state. */
    private static void alarm() throws Exception {
        File state = file("notification.json");
        // Setting the modification time to zero first makes a save by this run show as a later
        // time. Without it, a file left by an earlier run would end the wait at once.
        state.setLastModified(0);
        context().sendBroadcast(new Intent(context(), EMuleReceiver.class));
        waitFor(() -> state.lastModified() > 0);
    }

    /**
     * Looks the name up among the downloads from getTransfer(0). A name not listed yet counts as
     * not complete.
     */
    private static boolean complete(String name) throws Exception {
        for (DownloadInfo d : HttpManager.getInstance().getTransfer(0).getTransferDown())
            if (name.equals(d.getFname()))
                return "complete".equals(d.getDownState());
        return false;
    }

    private static void waitComplete(String name) {
        // The waitFor condition cannot throw checked exceptions, so they are wrapped in
        // AssertionError and a failed request fails the test instead of being waited on.
        waitFor(() -> {
            try {
                return complete(name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits until the completion count and names are reset. */
    private static void waitForTheReset() {
        waitFor(() -> {
            try {
                return notificationInfo().getNotified() == 0 && notificationInfo().getText().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theAlarmUpdatesTheMainScreenAndNotifiesCompletedDownloads() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        setting(R.string.general_notification, true);
        Utility.startAutoUpdate(context());
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) main.findViewById(R.id.fragment_emule_downloads_list);

        alarm(); // the first run only keeps the transfers to compare with
        assertTrue(file("transfer.json").length() > 0);
        assertEquals(0, shadowOf(notifications()).size());

        HttpManager.getInstance().addED2KLink(FIRST, 0);
        alarm(); // seen downloading
        // Waiting for 7 rows shows that the receiver's refresh reached the list on the open
        // screen.
        waitFor(() -> list.getAdapter().getCount() == 7); // the open main screen is updated
        waitComplete("Quick.First.avi");
        alarm(); // now complete: its state changed
        // getNotification(0) reads the notification posted under id 0. The second completion
        // replaces it, which is why id 0 is read again below.
        Notification one = shadowOf(notifications()).getNotification(0);
        assertEquals(context().getString(R.string.download_completed), shadowOf(one).getContentTitle().toString());
        assertEquals("Quick.First.avi", shadowOf(one).getContentText().toString());

        HttpManager.getInstance().addED2KLink(SECOND, 0);
        waitComplete("Quick.Second.mp3");
        alarm(); // complete and never seen before
        Notification two = shadowOf(notifications()).getNotification(0);
        assertEquals(context().getString(R.string.downloads_completed), shadowOf(two).getContentTitle().toString());
        // With two completions in one notification, the title switches to the plural string and
        // the number field counts them.
        assertEquals(2, two.number);
        assertEquals(2, notificationInfo().getText().size());

        alarm(); // nothing new
        // A run with no new completions keeps the count at 2 instead of adding to it.
        assertEquals(2, notificationInfo().getNotified());

        // Deleting the notification fires NotificationDeleteReceiver, which the test expects to
        // clear the saved count and names.
        context().sendBroadcast(new Intent(context(), EMuleReceiver.NotificationDeleteReceiver.class));
        waitForTheReset();
    }

    @Test
    public void aTapOnTheNotificationOfOneStartsTheNextOneAnew() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        setting(R.string.general_notification, true);
        alarm();
        HttpManager.getInstance().addED2KLink(FIRST, 0);
        waitComplete("Quick.First.avi");
        alarm(); // complete and never seen before
        assertEquals(1, notificationInfo().getNotified());

        // Sending the tap's PendingIntent starts DownloadDetailsActivity for the single download.
        // Setting that activity up is expected to bring on the reset.
        shadowOf(notifications()).getNotification(0).contentIntent.send();
        Robolectric.buildActivity(DownloadDetailsActivity.class, waitForStarted(main, DownloadDetailsActivity.class)).setup();
        waitForTheReset();
    }

    @Test
    public void theNotificationOfSeveralOpensTheCompletedDownloads() throws Exception {
        startServer(1, 5);
        storeLogin(port(), PASSWORD);
        // Tab 1 with category -3, the Completed category in DownloadRulesTest, reproduces the tap
        // on a notification for several downloads.
        Intent tap = new Intent(context(), SplashActivity.class)
                .putExtra("it.jalrarel.android.current_tab_position_bundle", 1)
                .putExtra("it.jalrarel.android.current_category_bundle", -3);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, tap).setup();
        Intent intent = waitForStarted(splash.get(), MainActivity.class);
        splash.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        ListView list = (ListView) main.findViewById(R.id.fragment_emule_downloads_list);
        waitFor(() -> list.getAdapter() != null);
        // Under that filter the list holds just the complete download.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("complete", ((DownloadInfo) list.getAdapter().getItem(0)).getDownState());
    }

    /**
     * Seeds notification.json with an error count and a last connection time hoursAgo in the past,
     * then runs one alarm, which fails because the server is stopped. For example, hoursAgo 2 sets
     * the time to now minus 7,200,000 ms.
     */
    private void failAfter(int errors, long hoursAgo) throws Exception {
        NotificationInfo info = new NotificationInfo();
        info.setConsecutiveErrors(errors);
        info.setLastConnectionTimestamp(System.currentTimeMillis() - hoursAgo * 3600 * 1000);
        Utility.saveJsonFile(info, file("notification.json"));
        alarm();
    }

    @Test
    public void afterFiveErrorsAndThreeHoursItGivesUpUntilRestarted() throws Exception {
        startServer(1, 5);
        storeLogin(port(), PASSWORD);
        server.stop();
        setting(R.string.general_auto_update, true);
        setting(R.string.general_notification, true);
        Utility.startAutoUpdate(context());
        ComponentName connectivity = new ComponentName(context(), ConnectivityChangeReceiver.class);
        Utility.setConnectivityChangeReceiverEnableSettings(context(), true);

        failAfter(4, 2); // five errors within three hours
        assertEquals(5, notificationInfo().getConsecutiveErrors());
        assertNull(shadowOf(notifications()).getNotification(1));
        failAfter(3, 4); // four errors after three hours
        assertNull(shadowOf(notifications()).getNotification(1));

        // Four earlier errors plus this one make five, and the last connection is four hours old.
        // Both limits are passed, so the stop notification with id 1 appears.
        failAfter(4, 4);
        Notification stopped = shadowOf(notifications()).getNotification(1);
        assertEquals(context().getString(R.string.stopping_notifications), shadowOf(stopped).getContentTitle().toString());
        assertEquals(context().getString(R.string.restart), stopped.actions[0].title.toString());
        // Giving up also cancels the alarm and disables the connectivity receiver.
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context().getPackageManager().getComponentEnabledSetting(connectivity));

        // The Restart action undoes all three: it clears the notification, reschedules the alarm
        // and enables the receiver again.
        stopped.actions[0].actionIntent.send();
        waitFor(() -> shadowOf(notifications()).getNotification(1) == null);
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context().getPackageManager().getComponentEnabledSetting(connectivity));
    }

    @Test
    public void connectivityStartsAndStopsTheAlarm() {
        // No server is started, because here the receiver acts on connectivity, the stored login
        // and the two settings.
        storeLogin("4711", PASSWORD);
        setting(R.string.general_auto_update, true);
        setting(R.string.general_notification, true);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();

        // A connected Wi-Fi network makes the receiver schedule the alarm. With no active network,
        // it cancels the alarm.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(context(), change);
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(context(), change);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        // With notifications turned off, the receiver disables itself in the package manager.
        setting(R.string.general_notification, false);
        receiver.onReceive(context(), change);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context(), ConnectivityChangeReceiver.class)));
    }
}
