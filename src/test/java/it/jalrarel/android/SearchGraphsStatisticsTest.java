/*
 * Covers the search, graphs and statistics screens reached from MainActivity's menu, all run
 * against the local server. The search tests type a name, pick a type and wait for the result
 * list, then check sorting, downloading into a category by tap or by multiple selection, filtering
 * by type, and the messages for an empty or unmatched name. The row parser is also called by
 * reflection on hand-built HTML. The graphs test draws the network graph and reads its data by
 * reflection before and after pausing every download, and the statistics test inspects the HTML
 * loaded into the WebView.
 */
package it.jalrarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import it.jalrarel.android.activity.GraphsActivity;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.activity.SearchActivity;
import it.jalrarel.android.activity.StatisticsActivity;
import it.jalrarel.android.bean.SearchResult;
import it.jalrarel.android.bean.emule.DownloadInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchGraphsStatisticsTest extends StandInTest {

    /**
     * Returns only once the status label has text, so every search test starts from a screen that
     * has finished loading.
     */
    private SearchActivity openSearch() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        SearchActivity search = openFromMenu(main, R.id.action_search, SearchActivity.class).get();
        TextView status = (TextView) search.findViewById(R.id.lblSearchStatus);
        waitFor(() -> status.getText().length() > 0);
        return search;
    }

    /**
     * File names in adapter order, so checks on sorting and filtering compare what is shown on
     * screen.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((SearchResult) list.getAdapter().getItem(i)).getFileName());
        return names;
    }

    /**
     * type is a position in the type spinner; it is set before the click so the search uses it.
     */
    private static void search(SearchActivity search, String name, int type) {
        ((EditText) search.findViewById(R.id.txtName)).setText(name);
        ((Spinner) search.findViewById(R.id.spnType)).setSelection(type);
        search.findViewById(R.id.btnSearch).performClick();
    }

    @Test
    public void searchListsMatchesAndATapDownloadsToACategory() throws Exception {
        SearchActivity search = openSearch();
        search(search, "bunny", 0);
        ListView list = (ListView) search.findViewById(R.id.search_result_list);
        // bunny gives three results from this server.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        SearchResult poster = (SearchResult) list.getAdapter().getItem(names(list).indexOf("Big.Buck.Bunny.Poster.png"));
        assertEquals("picture", poster.getFileType());
        assertEquals("2.00 MB", poster.getFileSize());

        // After ordering by size, the 720p video is first in the list.
        shadowOf(search).clickMenuItem(R.id.action_order_by_size);
        assertEquals("Big.Buck.Bunny.720p.mkv", names(list).get(0));

        // Tapping a result opens a dialog to choose its category; after OK, the download appears
        // on the server under Music.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = waitForAlert();
        ((Spinner) dialog.findViewById(R.id.spnCategory)).setSelection(2); // Music
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Music".equals(category("Big.Buck.Bunny.720p.mkv")));
    }

    /** The category of a download on the server, or null. */
    private static String category(String name) {
        // Wraps the checked exceptions of the transfer call in an AssertionError so the method can
        // be used inside waitFor's lambda; returning null, meaning the download is not there yet,
        // keeps the polling going.
        try {
            for (DownloadInfo d : HttpManager.getInstance().getTransfer(0).getTransferDown())
                if (name.equals(d.getFname()))
                    return d.getCategory();
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void longPressSelectsSeveralAndDownloadsThemAll() throws Exception {
        SearchActivity search = openSearch();
        search(search, "sintel", 0);
        ListView list = (ListView) search.findViewById(R.id.search_result_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The long press starts the selection with the first result and the click adds the second;
        // the action mode is then read from the private mActionMode field.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 1, 0);
        Field mode = SearchActivity.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ActionMode actionMode = (ActionMode) mode.get(search);
        // Download on the selection opens a single confirmation for both results; after OK, both
        // files reach the server with some category.
        search.onActionItemClicked(actionMode, actionMode.getMenu().findItem(R.id.action_download));
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> category("Sintel.Trailer.mp4") != null && category("Sintel.Script.pdf") != null);
    }

    @Test
    public void typeFiltersRefreshReloadsAndEmptyOrUnknownNamesSayWhy() throws Exception {
        SearchActivity search = openSearch();
        search(search, "bunny", 2); // Audio
        ListView list = (ListView) search.findViewById(R.id.search_result_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bunny.Theme.Song.mp3", names(list).get(0));
        // After refresh, the list again holds only the one audio result.
        search.refresh();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // The form refuses an empty name, and the field's error shows the required message.
        search(search, "", 0);
        EditText name = (EditText) search.findViewById(R.id.txtName);
        assertEquals(search.getString(R.string.required), name.getError().toString());

        // A name with no match makes the status area visible with the no-result text.
        search(search, "nothing like this", 0);
        View status = search.findViewById(R.id.search_status);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.no_result), ((TextView) search.findViewById(R.id.lblSearchStatus)).getText().toString());
    }

    /**
     * Builds the activity without setting it up and creates the nested SearchTask through its
     * first declared constructor, passing the activity twice and two nulls, so this relies on that
     * constructor's parameter list; then invokes the private parseSearchResult on the page.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<SearchResult> parse(String page) throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).get();
        Class<?> task = Class.forName(SearchActivity.class.getName() + "$SearchTask");
        Constructor<?> constructor = task.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        Object searchTask = constructor.newInstance(activity, activity, null, null);
        Method parse = task.getDeclaredMethod("parseSearchResult", String.class);
        parse.setAccessible(true);
        return (ArrayList<SearchResult>) parse.invoke(searchTask, page);
    }

    /**
     * Builds one result row: a first cell with the name and a file-type image whose src, ft_
     * followed by type and .gif, carries the type, then one cell for each value in cells.
     */
    private static String row(String name, String type, String... cells) {
        StringBuilder sb = new StringBuilder("<tr name=\"emrc-search-result\"><td><font>" + name
                + "</font><img name=\"emrc-search-result-file-type\" src=\"ft_" + type + ".gif\"></td>");
        for (String cell : cells)
            sb.append("<td><font>").append(cell).append("</font></td>");
        return sb.append("</tr>").toString();
    }

    @Test
    public void resultRowsNeedFiveCellsAndGiveTypeAndUnescapedName() throws Exception {
        // The name is escaped twice, as &amp;amp;, and comes out as Tom & Jerry, so it is
        // unescaped twice in total; the four cells after the name give the size, the hash (H1,
        // H2), the sources (9(3), 2(1)) and a last value.
        ArrayList<SearchResult> results = parse("<table>" + row("Tom &amp;amp; Jerry", "audio", "4.00 MB", "H1", "9(3)", "l")
                + row("Film", "video", "1.00 GB", "H2", "2(1)", "l") + "</table>");
        assertEquals(2, results.size());
        assertEquals("Tom & Jerry", results.get(0).getFileName());
        assertEquals("audio", results.get(0).getFileType());
        assertEquals("video", results.get(1).getFileType());
        assertEquals("H2", results.get(1).getFileHash());
        assertEquals("2(1)", results.get(1).getSources());

        // A row with four cells in all instead of five makes the parser return null for the whole
        // page, not a shorter list.
        assertNull(parse("<table>" + row("Short", "audio", "4.00 MB", "H1", "9(3)") + "</table>"));
    }

    @Test
    public void graphsDrawTheSeries() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        GraphsActivity graphs = openFromMenu(main, R.id.action_graphs, GraphsActivity.class).get();
        LinearLayout network = (LinearLayout) graphs.findViewById(R.id.graphNetwork);
        // The network graph is added as a single child view once its data has arrived.
        waitFor(() -> network.getChildCount() == 1);
        GraphView graph = (GraphView) network.getChildAt(0);
        // Nothing draws the view here, so it is laid out and drawn by hand onto an offscreen 480
        // by 320 bitmap.
        graph.layout(0, 0, 480, 320);
        graph.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        assertTrue(lastDownload(graph) > 0);

        // Pauses every download on the server so that, after refresh, the last download-speed
        // point is 0; refresh swaps in a new graph view, so the wait is for a child other than the
        // old graph, and exactly one child must remain.
        for (DownloadInfo d : HttpManager.getInstance().getTransfer(0).getTransferDown())
            HttpManager.getInstance().doOp("pause", d.getFilehash());
        graphs.refresh();
        waitFor(() -> network.getChildAt(network.getChildCount() - 1) != graph);
        assertEquals(1, network.getChildCount());
        assertEquals(0, lastDownload((GraphView) network.getChildAt(0)), 0);
        // The connections graph also holds exactly one view after the refresh.
        assertEquals(1, ((LinearLayout) graphs.findViewById(R.id.graphConnections)).getChildCount());
    }

    /** The last point of the graph's first series, the download speed. */
    private static double lastDownload(GraphView graph) throws Exception {
        // Reads GraphView's private series list and the first series' values array by reflection,
        // then the y of the last point, so this helper depends on those field names.
        Field series = GraphView.class.getDeclaredField("series");
        series.setAccessible(true);
        Object download = ((List<?>) series.get(graph)).get(0);
        Field values = download.getClass().getDeclaredField("values");
        values.setAccessible(true);
        Object[] points = (Object[]) values.get(download);
        Field y = GraphView.GraphViewData.class.getDeclaredField("y");
        y.setAccessible(true);
        return y.getDouble(points[points.length - 1]);
    }

    @Test
    public void statisticsShowTheTreeWithItsScriptAndStyle() throws Exception {
        startServer(1, 5);
        MainActivity main = openMain();
        StatisticsActivity statistics = openFromMenu(main, R.id.action_statistics, StatisticsActivity.class).get();
        WebView web = (WebView) statistics.findViewById(R.id.webViewStats);
        // Waits until the WebView has received loadDataWithBaseURL; the shadow keeps the data from
        // the last such call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("stats.css"));
        assertTrue(html.contains("function closeAll()"));
        assertTrue(html.contains("<span>Transfer</span>"));
        // closeAll is defined in the page and called at its very end, after the body content.
        assertTrue(html.endsWith("<script>closeAll();</script></body></html>"));
    }
}
