/*
 * Drives the downloads tab of MainActivity in Robolectric against the local server started by
 * StandInTest. It checks how the rows are shown, how they are filtered by category and sorted,
 * which actions the selection mode enables, and how cancel, adding links and clearing completed
 * downloads behave. Each test calls open first, which fills the main and list fields that every
 * helper here reads. Server changes arrive asynchronously, so results are awaited with waitFor,
 * which polls the adapter, instead of being asserted right after a click.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.fragment.DownloadsSectionFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DownloadsTest extends StandInTest {

    /**
     * Both fields stay null until open runs, so every helper below needs open to have been called
     * first.
     */
    private MainActivity main;
    private ListView list;

    /**
     * Starts the server before opening the activity, then opens its downloads list, whose ListView
     * the other helpers read.
     */
    private void open() throws Exception {
        startServer(1, 5);
        main = openMain();
        list = openDownloads(main);
    }

    /**
     * Rebuilds the file names from the adapter in display order on every call, so it always
     * reflects the latest refresh, and comparing it with a list checks the sorting and filtering
     * as shown.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((DownloadInfo) list.getAdapter().getItem(i)).getFname());
        return names;
    }

    @Test
    public void rowsShowTheDownloads() throws Exception {
        open();
        // Six rows at this point; later tests count from six, and from five after the one complete
        // download is cleared.
        assertEquals(6, list.getAdapter().getCount());
        // Finds the row by name rather than by position, because this test does not fix the
        // adapter's order; getView with a null convertView inflates a fresh row.
        View row = list.getAdapter().getView(names().indexOf("Big.Buck.Bunny.1080p.mkv"), null, list);
        assertEquals("700.00 MB", ((TextView) row.findViewById(R.id.txtFileSize)).getText().toString());
        assertEquals("downloading", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("50%", ((TextView) row.findViewById(R.id.txtPercCompl)).getText().toString());
    }

    /**
     * indexOf gives -1 for a name that is absent, so callers check names().contains first, as
     * waitForState does.
     */
    private DownloadInfo row(String name) {
        return (DownloadInfo) list.getAdapter().getItem(names().indexOf(name));
    }

    private void waitForState(String name, String state) {
        // Checks contains before calling row, so the adapter is never asked for position -1 while
        // the download has not shown up yet.
        waitFor(() -> names().contains(name) && state.equals(row(name).getDownState()));
    }

    /**
     * Uses the tag format of FragmentPagerAdapter (android:switcher, then the pager id, then item
     * 1) to find the downloads page's fragment.
     */
    private DownloadsSectionFragment fragment() {
        return (DownloadsSectionFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    /**
     * A long press on the row starts the selection action mode; the fragment's private mActionMode
     * field is then read by reflection to get the mode and its menu.
     */
    private ActionMode longPress(String name) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, null, names().indexOf(name), 0);
        Field mode = DownloadsSectionFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(fragment());
    }

    @Test
    public void categoriesFilterLocallyOrFromTheServer() throws Exception {
        open();
        Spinner categories = (Spinner) main.findViewById(R.id.category_choice).findViewById(R.id.spnCategory);
        categories.setSelection(16); // Movies, a custom category: filtered here
        waitFor(() -> names().size() == 2);
        assertEquals(Arrays.asList("Big.Buck.Bunny.1080p.mkv", "Open.Movie.Elephants.Dream.avi"), names());
        categories.setSelection(8); // Ever seen complete: asked of the server
        waitFor(() -> names().size() == 3);
        assertTrue(names().contains("Ubuntu.Desktop.amd64.iso"));
    }

    @Test
    public void sortByNameAndReverseOnSecondTap() throws Exception {
        open();
        // The first tap on order by name sorts the list ascending, ignoring case.
        shadowOf(main).clickMenuItem(R.id.action_order_by_name);
        List<String> sorted = new ArrayList<String>(names());
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names());
        // A second tap on the same item reverses the order, so the expected list is just the
        // sorted one reversed.
        shadowOf(main).clickMenuItem(R.id.action_order_by_name);
        Collections.reverse(sorted);
        assertEquals(sorted, names());
    }

    @Test
    public void selectionEnablesActionsByStateAndStopsEverySelected() throws Exception {
        open();
        ActionMode mode = longPress("Big.Buck.Bunny.1080p.mkv");
        Menu menu = mode.getMenu();
        assertTrue(menu.findItem(R.id.action_pause).isEnabled());
        assertFalse(menu.findItem(R.id.action_resume).isEnabled());
        // Clicking another row while the mode is active adds it to the selection, and the enabled
        // actions change: pause turns off while stop stays on, so the menu follows the whole
        // selection and not only the first row.
        list.performItemClick(null, names().indexOf("Ubuntu.Desktop.amd64.iso"), 0);
        assertFalse(menu.findItem(R.id.action_pause).isEnabled());
        assertTrue(menu.findItem(R.id.action_stop).isEnabled());

        // Calls the fragment's handler directly rather than clicking the menu; stop has to reach
        // both selected downloads, and each is awaited separately.
        fragment().onActionItemClicked(mode, menu.findItem(R.id.action_stop));
        waitForState("Big.Buck.Bunny.1080p.mkv", "stopped");
        waitForState("Ubuntu.Desktop.amd64.iso", "stopped");
    }

    @Test
    public void aCompleteSelectionDisablesEveryStateAction() throws Exception {
        open();
        // Selecting a complete download leaves pause, stop and resume disabled, while cancel stays
        // enabled.
        Menu menu = longPress("Sintel.Soundtrack.mp3").getMenu();
        assertFalse(menu.findItem(R.id.action_pause).isEnabled());
        assertFalse(menu.findItem(R.id.action_stop).isEnabled());
        assertFalse(menu.findItem(R.id.action_resume).isEnabled());
        assertTrue(menu.findItem(R.id.action_cancel).isEnabled());
    }

    @Test
    public void cancelAsksThenRemoves() throws Exception {
        open();
        ActionMode mode = longPress("Free.Culture.Book.pdf");
        fragment().onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_cancel));
        // Cancel first asks for confirmation, and until its positive button is pressed the list
        // still has all six rows.
        AlertDialog confirm = waitForAlert();
        assertEquals(6, names().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names().contains("Free.Culture.Book.pdf"));
    }

    @Test
    public void addLinksToACategoryThenRefreshShowsThem() throws Exception {
        open();
        // The links field takes several ed2k links, one per line, and all of them are added with
        // the category chosen in the dialog's spinner.
        shadowOf(main).clickMenuItem(R.id.action_addlink);
        AlertDialog dialog = waitForAlert();
        ((EditText) dialog.findViewById(R.id.txtLinks)).setText(
                "ed2k://|file|First.Added.avi|1048576|00112233445566778899AABBCCDDEEFF|/\n"
                        + "ed2k://|file|Second.Added.mp3|2097152|FFEEDDCCBBAA99887766554433221100|/");
        ((Spinner) dialog.findViewById(R.id.spnCategory)).setSelection(1); // Movies
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is awaited before refreshing, so the refresh sees the links that are already
        // on the server.
        waitFor(() -> main.getString(R.string.ed2k_link_added).equals(ShadowToast.getTextOfLatestToast()));

        // The new rows appear only after onRefresh; the category shown for them comes back from
        // the server.
        fragment().onRefresh();
        waitFor(() -> names().contains("Second.Added.mp3"));
        assertEquals("Movies", row("First.Added.avi").getCategory());
    }

    @Test
    public void addLinkWaitsForTheFirstUpdate() throws Exception {
        // Logs in through HttpManager directly and then stops the server, so the activity never
        // gets its first update; the add-link item then opens no dialog, and no fragment tagged
        // add_link exists.
        startServer(1, 5);
        HttpManager.getInstance().login("127.0.0.1", port(), PASSWORD);
        server.stop(); // the first update does not come
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(main).clickMenuItem(R.id.action_addlink);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("add_link"));
    }

    @Test
    public void clearCompletedRemovesTheCompleteOnes() throws Exception {
        open();
        shadowOf(main).clickMenuItem(R.id.action_clearCompleted);
        // Only the one complete download is removed, which leaves five of the six rows.
        waitFor(() -> names().size() == 5);
        assertFalse(names().contains("Sintel.Soundtrack.mp3"));
    }
}
