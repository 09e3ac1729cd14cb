/*
 * Exercises LoginActivity end to end by typing the server, port and password and pressing connect.
 * A good login must save the history and the preferences and open MainActivity, which then shows
 * the server's information; a wrong password or a closed port must only show a toast. Help is also
 * checked, opened both from the menu and from the first-run dialog. Success is observed through
 * the queue of started intents and through files in the app's files directory, and each
 * asynchronous step is awaited by polling.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrarel.android.activity.HelpActivity;
import it.jalrarel.android.activity.LoginActivity;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.bean.History;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandInTest {

    /**
     * Waits for the history list to get its adapter before typing, so the history has finished
     * loading when the fields are filled and connect is pressed; returns the activity so callers
     * can check its toasts and started intents.
     */
    private LoginActivity connect(String port, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView history = (ListView) login.findViewById(R.id.lstHistory);
        waitFor(() -> history.getAdapter() != null);
        ((EditText) login.findViewById(R.id.txtServer)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.txtPort)).setText(port);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnConnect).performClick();
        return login;
    }

    @Test
    public void loginReachesMainWithInformation() throws Exception {
        startServer(1, 5);
        // Seeds history.json with one other entry, on port 1, so the file must grow once this
        // login is saved and the next login screen lists two rows.
        History used = new History();
        used.getServerConfs().add(new History.ServerConf("127.0.0.1", 1));
        File saved = new File(context().getFilesDir(), "history.json");
        Utility.saveJsonFile(used, saved);
        // The file's length before login; its growth is the signal that the history has been
        // saved.
        long before = saved.length();
        LoginActivity login = connect(port(), PASSWORD);
        Intent main = waitForStarted(login, MainActivity.class);
        // the history list on screen keeps its rows while the login is saved behind it, and is
        // laid out again at a new height (as when the keyboard closes)
        ListView shown = (ListView) login.findViewById(R.id.lstHistory);
        waitFor(() -> saved.length() > before);
        shown.layout(0, 0, shown.getWidth(), shown.getHeight() + 1);
        // The port typed in is kept as a string under port in the default shared preferences.
        assertEquals(port(), PreferenceManager.getDefaultSharedPreferences(login).getString("port", null));

        // MainActivity is built from the intent the login started, so it gets the same extras a
        // real start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.txtStatus);
        // The status text is filled asynchronously; while it is empty, the first update has not
        // arrived.
        waitFor(() -> status.getText().length() > 0);
        assertEquals("eMule 0.50a", ((TextView) activity.findViewById(R.id.txtAppName)).getText().toString());
        assertEquals("Connected", status.getText().toString());
        assertEquals("Loopback Server (Local test server)", ((TextView) activity.findViewById(R.id.txtServer)).getText().toString());
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.txtKad)).getText().toString());
        // The row's label is found by climbing two parents from the value view to the row and
        // taking the row's first child.
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.txtServerConnection).getParent().getParent();
        assertEquals("Server connection", ((TextView) row.getChildAt(0)).getText().toString());
        // categories.json is written after the login and includes the server's custom Movies
        // category.
        assertTrue(new String(Files.readAllBytes(new File(login.getFilesDir(), "categories.json").toPath())).contains("Movies"));

        // the server is listed in the history of the next login, and its row fills the fields
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListView history = (ListView) again.findViewById(R.id.lstHistory);
        // Two rows: the seeded port-1 entry and the entry just saved.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
        ((EditText) again.findViewById(R.id.txtPort)).setText("");
        // Row 1 holds the server just used, so clicking it puts the test port back into the field.
        shadowOf(history).performItemClick(1);
        assertEquals(port(), ((EditText) again.findViewById(R.id.txtPort)).getText().toString());
    }

    @Test
    public void helpOpensFromTheMenuAndTheFirstRunDialog() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // getNextStartedActivity also takes the intent off the queue, so the later wait sees only
        // the start made from the dialog.
        shadowOf(login).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A fresh login screen shows the first-run dialog; its positive button opens help and sets
        // show_help to false, which the read here defaults to true when the preference is absent.
        AlertDialog firstRun = (AlertDialog) ShadowDialog.getLatestDialog();
        firstRun.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStarted(login, HelpActivity.class);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("show_help", true));
    }

    @Test
    public void wrongPasswordToastsAndStaysOnLogin() throws Exception {
        startServer(1, 5);
        // A wrong password leaves the user on the login screen with the wrong-password toast, and
        // no activity is started.
        LoginActivity login = connect(port(), "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void nothingListeningToastsConnectionError() throws Exception {
        startServer(1, 5);
        // The port is read before the server stops, so connect reaches a port where nothing
        // listens and the connection-error toast shows instead.
        String closed = port();
        server.stop();
        LoginActivity login = connect(closed, PASSWORD);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_connecting_server), ShadowToast.getTextOfLatestToast());
    }
}
