/*
 * Stores the connection settings in the preferences before the splash screen starts, then waits
 * for the MainActivity intent that the splash screen starts and builds that activity from it. Once
 * the status text appears, it walks the Information tab's view tree and prints each row's texts on
 * one line.
 */
package it.jalrarel.android;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: runs the app in Robolectric from SplashActivity against the server
 * given by -Demule.server, -Demule.port and -Demule.password, and prints the Information tab.
 * Left out of the test run; start it with mvn -B test -Dtest=RunApp.
 */
public class RunApp extends StandInTest {

    @Test
    public void run() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("server", System.getProperty("emule.server", "127.0.0.1"))
                .putString("port", System.getProperty("emule.port", "4711"))
                .putString("password", System.getProperty("emule.password", PASSWORD)).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = waitForStarted(splash, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView status = (TextView) main.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().length() > 0);
        System.out.println("== " + main.getString(R.string.title_sectionInformation) + " ==");
        // The container of the rows is reached by climbing two parents from the app name view.
        print((ViewGroup) main.findViewById(R.id.txtAppName).getParent().getParent());
    }

    /**
     * Only child view groups become lines, so a TextView sitting directly in group is skipped;
     * each line is trimmed of its trailing separator.
     */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                StringBuilder row = new StringBuilder();
                collect((ViewGroup) child, row);
                System.out.println(row.toString().trim());
            }
        }
    }

    /**
     * Walks depth-first and appends each TextView's text followed by two spaces, so a row with a
     * label and a value prints as the label, two spaces, then the value.
     */
    private static void collect(ViewGroup group, StringBuilder row) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView)
                row.append(((TextView) child).getText()).append("  ");
            else if (child instanceof ViewGroup)
                collect((ViewGroup) child, row);
        }
    }
}
