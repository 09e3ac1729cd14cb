/*
 * Robolectric tests of the download details screen. open() starts the server, opens the downloads
 * list and finds the row for BUNNY, and openDetails taps that row and builds
 * DownloadDetailsActivity from the intent MainActivity started. The tests check the shown text,
 * which menu actions are enabled, the priority dialog, a failed refresh, cancelling, an unknown
 * hash, and the tablet layout, where the tap fills a pane in MainActivity instead.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrarel.android.activity.DownloadDetailsActivity;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.bean.emule.DownloadInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class DownloadDetailsTest extends StandInTest {

    private static final String BUNNY = "Big.Buck.Bunny.1080p.mkv";

    private MainActivity main;
    private ListView list;

    private int open() throws Exception {
        startServer(1, 5);
        main = openMain();
        list = openDownloads(main);
        // Finds the row by name, so the test does not depend on the list's order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (BUNNY.equals(((DownloadInfo) list.getAdapter().getItem(i)).getFname()))
                return i;
        throw new AssertionError(BUNNY + " not listed");
    }

    private DownloadDetailsActivity openDetails() throws Exception {
        int position = open();
        list.performItemClick(null, position, 0);
        // Robolectric does not create started activities by itself, so the test takes the intent
        // and builds the activity from it.
        Intent intent = waitForStarted(main, DownloadDetailsActivity.class);
        return Robolectric.buildActivity(DownloadDetailsActivity.class, intent).setup().get();
    }

    private static String text(DownloadDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOpensDetailsWhoseActionsFollowTheState() throws Exception {
        DownloadDetailsActivity details = openDetails();
        assertTrue(text(details, R.id.txtInfo).startsWith("File name: " + BUNNY));
        assertTrue(text(details, R.id.txtEd2kLink).startsWith("ed2k://|file|" + BUNNY));
        // Any text other than - means an ETA was worked out. getEta gives - for the complete
        // download without speed in DownloadRulesTest.
        assertFalse(text(details, R.id.txtEta).equals("-"));
        // Building the menu here lets the test read each item's enabled flag: pause is enabled and
        // resume is not.
        MenuBuilder menu = new MenuBuilder(details);
        details.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_pause).isEnabled());
        assertFalse(menu.findItem(R.id.action_resume).isEnabled());

        shadowOf(details).clickMenuItem(R.id.action_pause);
        // The state changes only after a round trip, so the test waits for the info text instead
        // of asserting at once.
        waitFor(() -> text(details, R.id.txtInfo).contains("State: paused"));

        shadowOf(details).clickMenuItem(R.id.action_copy_link);
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip must equal the shown ed2k link text exactly.
        assertEquals(text(details, R.id.txtEd2kLink), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void priorityDialogChangesThePriority() throws Exception {
        DownloadDetailsActivity details = openDetails();
        shadowOf(details).clickMenuItem(R.id.action_set_priority);
        AlertDialog dialog = waitForAlert();
        shadowOf(dialog).clickOnItem(2); // high
        waitFor(() -> "High".equals(info(details).getPrioVal()));
    }

    /**
     * Reads the private mInfo field by reflection to see the DownloadInfo the activity holds now,
     * without parsing the views.
     */
    private static DownloadInfo info(DownloadDetailsActivity details) {
        try {
            Field info = DownloadDetailsActivity.class.getDeclaredField("mInfo");
            info.setAccessible(true);
            return (DownloadInfo) info.get(details);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFailedRefreshKeepsTheDetails() throws Exception {
        DownloadDetailsActivity details = openDetails();
        // With the server stopped, the refresh fails. The activity must show the error toast, keep
        // the old DownloadInfo and stay open.
        server.stop();
        details.refresh();
        waitFor(() -> main.getString(R.string.error_connecting_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BUNNY, info(details).getFname());
        assertFalse(details.isFinishing());
    }

    @Test
    public void cancelAsksThenCloses() throws Exception {
        DownloadDetailsActivity details = openDetails();
        shadowOf(details).clickMenuItem(R.id.action_cancel);
        // Confirming the alert cancels the download, and then the activity finishes itself.
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
    }

    @Test
    public void aDownloadThatIsGoneToasts() throws Exception {
        open();
        ActivityController<DownloadDetailsActivity> second = Robolectric.buildActivity(DownloadDetailsActivity.class,
                new Intent(main, DownloadDetailsActivity.class).putExtra("it.jalrarel.android.file_hash", "0000"));
        second.setup();
        shadowOf(second.get()).clickMenuItem(R.id.action_copy_link); // nothing to copy yet
        waitFor(() -> main.getString(R.string.download_not_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheTapFillsThePaneWhoseButtonsAct() throws Exception {
        int position = open();
        list.performItemClick(null, position, 0);
        View pane = main.findViewById(R.id.download_status);
        waitFor(() -> pane.findViewById(R.id.txtEd2kLink) != null);
        assertTrue(((TextView) pane.findViewById(R.id.txtEd2kLink)).getText().toString().contains(BUNNY));
        // The info text starts with the file name line, followed by the Hash line.
        assertTrue(((TextView) pane.findViewById(R.id.txtInfo)).getText().toString().startsWith("File name: " + BUNNY + "\nHash: "));
        assertFalse(pane.findViewById(R.id.action_resume).isEnabled());
        pane.findViewById(R.id.action_pause).performClick();
        // Pausing from the pane updates the list row at the same position.
        waitFor(() -> "paused".equals(((DownloadInfo) list.getAdapter().getItem(position)).getDownState()));
    }
}
