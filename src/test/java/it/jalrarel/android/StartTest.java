/*
 * Robolectric tests of a first launch with nothing stored: the splash starts LoginActivity right
 * away, and Connect with an empty server field shows the required error and starts nothing. No
 * server is used, and the class does not extend StandInTest, so no tearDown cleanup runs.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import it.jalrarel.android.activity.LoginActivity;
import it.jalrarel.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashWithNothingStoredOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Read without waiting, so the splash must start LoginActivity during setup itself.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void connectWithEmptyServerShowsRequired() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnConnect).performClick();
        EditText server = (EditText) login.findViewById(R.id.txtServer);
        assertEquals(login.getString(R.string.required), server.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
