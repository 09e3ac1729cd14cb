/*
 * Checks Ed2kHandlerActivity, which receives ed2k links through ACTION_VIEW intents. When settings
 * are stored, it gathers the incoming links into an add dialog and sends them to the server in the
 * chosen category; when nothing is stored, it shows a notice and finishes.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import it.jalrarel.android.activity.Ed2kHandlerActivity;
import it.jalrarel.android.bean.emule.DownloadInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class Ed2kHandlerTest extends StandInTest {

    private static final String FIRST = "ed2k://|file|Linked.First.avi|1048576|0123456789ABCDEF0123456789ABCDEF|/";
    private static final String SECOND = "ed2k://|file|Linked.Second.mp3|2097152|FEDCBA9876543210FEDCBA9876543210|/";

    /**
     * Builds a VIEW intent for the link, the way a tap in another app would deliver it, with its
     * class set explicitly to the handler activity.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context(), Ed2kHandlerActivity.class);
    }

    @Test
    public void linksFromOtherAppsAreAddedToTheChosenCategory() throws Exception {
        startServer(1, 5);
        openMain(); // stores the settings and the categories
        resetHttpManager(); // the handler logs in by itself
        ActivityController<Ed2kHandlerActivity> controller = Robolectric.buildActivity(Ed2kHandlerActivity.class, view(FIRST)).setup();
        AlertDialog dialog = waitForAlert();
        // A second link that arrives through onNewIntent while the dialog is open is appended to
        // the links field on a new line.
        controller.newIntent(view(SECOND));
        assertEquals(FIRST + "\n" + SECOND, ((EditText) dialog.findViewById(R.id.txtLinks)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spnCategory)).setSelection(2); // Music
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK finishes the activity, and the toast then confirms that the links were
        // added.
        waitFor(controller.get()::isFinishing);
        waitFor(() -> context().getString(R.string.ed2k_link_added).equals(ShadowToast.getTextOfLatestToast()));
        // Counts this test's downloads, whose names start with Linked., that are filed under Music
        // on the server; both must be there.
        int music = 0;
        for (DownloadInfo d : HttpManager.getInstance().getTransfer(0).getTransferDown())
            if (d.getFname().startsWith("Linked.") && "Music".equals(d.getCategory()))
                music++;
        assertEquals(2, music);
    }

    @Test
    public void withNothingStoredANoticeEndsIt() {
        // Nothing is stored before this activity starts, so it shows a notice, and pressing the
        // notice's positive button finishes the activity.
        ActivityController<Ed2kHandlerActivity> controller = Robolectric.buildActivity(Ed2kHandlerActivity.class, view(FIRST)).setup();
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(controller.get()::isFinishing);
    }
}
