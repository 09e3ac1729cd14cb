/*
 * Robolectric tests of the settings screen. The first test logs in against an EMuleWebServer using
 * the full template. It then checks that the download limit preference shows the server's value,
 * that a value picked in the dialog reaches HttpManager once the activity pauses, and that Up
 * leads to MainActivity. The second needs no server: toggling the general check preferences
 * schedules or cancels an alarm and enables or disables ConnectivityChangeReceiver, and these
 * effects are checked after a pause. The last test checks the header list on a sw600dp
 * configuration. click and pick drive preferences the way a user tap would.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.widget.NumberPicker;

import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.activity.SettingsActivity;
import it.jalrarel.android.receiver.ConnectivityChangeReceiver;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends StandInTest {

    /** Taps the preference, as the settings list does. */
    private static void click(Preference preference) throws Exception {
        // Preference.onClick is protected, so reflection is the only way to reach it from here;
        // invoking it runs the same path as a tap in the list.
        Method click = Preference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(preference);
    }

    /**
     * Opens the preference's dialog, sets its NumberPicker and confirms with the positive button.
     * It then idles the main looper so that work posted by the click has run before the caller
     * reads the summary.
     */
    private static void pick(NumberPickerPreference preference, int value) throws Exception {
        click(preference);
        // The dialog just opened by click is taken to be the latest one, and it must be an
        // AlertDialog or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findPicker returns null when the dialog holds no NumberPicker, and this line then throws
        // a NullPointerException.
        findPicker(dialog.getWindow().getDecorView()).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first NumberPicker met in child order,
     * or null when there is none.
     */
    private static NumberPicker findPicker(android.view.View view) {
        if (view instanceof NumberPicker)
            return (NumberPicker) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NumberPicker found = findPicker(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void fullModeFetchesTheLimitsAndSendsAChangeWhenLeft() throws Exception {
        // Template type 1 is the full template and 5 its version, as EMuleWebServer's usage text
        // lists them.
        startServer(1, 5);
        MainActivity main = openMain();
        ActivityController<SettingsActivity> controller = openFromMenu(main, R.id.action_settings, SettingsActivity.class);
        SettingsActivity settings = controller.get();
        ActionBar bar = settings.getActionBar();
        assertEquals(settings.getString(R.string.action_settings), bar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit must be set in the option flags for the bar to show the Up
        // arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The preference is not there right after setup, so the test polls until the screen has
        // added it.
        waitFor(() -> settings.findPreference(settings.getString(R.string.bandwidth_download_kbs)) != null);
        NumberPickerPreference download = (NumberPickerPreference) settings.findPreference(settings.getString(R.string.bandwidth_download_kbs));
        // 500 is the server's starting MaxCapDownVal, so this checks that the value came from the
        // server.
        assertEquals(500, download.getValue());
        assertEquals("500 KB/s", download.getSummary().toString());
        assertEquals("1 min", settings.findPreference(settings.getString(R.string.general_notification_interval)).getSummary().toString());

        pick(download, 300);
        assertEquals("300 KB/s", download.getSummary().toString());
        // The picked value only goes out after the pause, so the test polls HttpManager until it
        // reports 300.
        controller.pause();
        waitFor(() -> limit() == 300);

        // Up goes to the parent that the manifest names (Robolectric does not model the task's navigateUpTo)
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
    }

    /**
     * Wraps checked exceptions in an AssertionError so the call can sit in a BooleanSupplier
     * lambda. A failed read then ends the test at once instead of polling until the timeout.
     */
    private static int limit() {
        try {
            return HttpManager.getInstance().getPreferences().getMaxCapDownVal();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void generalSettingsSwitchTheAlarmAndTheConnectivityReceiver() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Each click flips the check preference's stored value; this first round turns auto update
        // and notification on, and the pause then applies them.
        click(settings.findPreference(settings.getString(R.string.general_auto_update)));
        click(settings.findPreference(settings.getString(R.string.general_notification)));
        controller.pause();
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        ComponentName receiver = new ComponentName(settings, ConnectivityChangeReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                settings.getPackageManager().getComponentEnabledSetting(receiver));

        // Resuming and clicking auto update again switches it off while notification stays on. The
        // assertions below show that this alone cancels the alarm and disables the receiver.
        controller.resume();
        click(settings.findPreference(settings.getString(R.string.general_auto_update)));
        controller.pause();
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                settings.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsTheHeaders() throws Exception {
        // openMain stores the login and waits for the main screen's information, so the settings
        // open with a session on the server.
        startServer(1, 5);
        openMain();
        Intent intent = new Intent(context(), SettingsActivity.class).putExtra("it.jalrarel.android.settings_activity_mode", 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertTrue(settings.onIsMultiPane());
        // On the sw600dp layout the settings list shows 4 headers in its list adapter.
        assertEquals(4, settings.getListAdapter().getCount());
    }
}
