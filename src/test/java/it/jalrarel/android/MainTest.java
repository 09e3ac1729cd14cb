/*
 * Covers MainActivity behaviour outside the downloads tab: the uploads page, logging out, the
 * optional close and search actions, and the alert from the splash screen that leads to help. Each
 * test starts the local server first and then waits for the asynchronous outcome with the polling
 * helpers from StandInTest.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import it.jalrarel.android.activity.HelpActivity;
import it.jalrarel.android.activity.LoginActivity;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends StandInTest {

    @Test
    public void uploadsTabListsTheUploads() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        ListView uploads = (ListView) main.findViewById(R.id.fragment_emule_uploads_list);
        waitFor(() -> uploads.getAdapter() != null);
        assertEquals(2, uploads.getAdapter().getCount());
    }

    @Test
    public void logoutDropsThePasswordAndReturnsToLogin() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        // Logout goes back to login and removes only the password, keeping the server in the
        // preferences.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        waitForStarted(main, LoginActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.contains("password"));
        assertTrue(prefs.contains("server"));
    }

    @Test
    public void systemActionsShowWithTheSettingAndCloseAfterConfirmation() throws Exception {
        startServer(0, 5);
        // The system-actions setting is turned on before the activity opens, so
        // onCreateOptionsMenu shows close alongside search.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.general_notification_system_actions), true).commit();
        MainActivity main = openMain();
        // A fresh MenuBuilder is passed to onCreateOptionsMenu so the visibility that method sets
        // can be read directly.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_close).isVisible());
        assertTrue(menu.findItem(R.id.action_search).isVisible());

        // Close asks for confirmation, and after the positive button the app returns to login.
        shadowOf(main).clickMenuItem(R.id.action_close);
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(main, LoginActivity.class);
        // Passes once a socket connect to the server's port fails, meaning nothing listens there
        // any more; while connects still succeed, try-with-resources closes each socket and the
        // poll returns false.
        waitFor(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", server.getPort())) {
                return false;
            } catch (java.io.IOException e) {
                return true;
            }
        });
    }

    @Test
    public void outdatedTemplateAlertOffersHelp() throws Exception {
        // Unlike the other tests, the server starts with 1, 2; with a login stored, the splash
        // screen shows an alert whose negative button opens HelpActivity.
        startServer(1, 2);
        storeLogin(port(), PASSWORD);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog alert = waitForAlert();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForStarted(splash, HelpActivity.class);
    }
}
