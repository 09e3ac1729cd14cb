/*
 * Lets the user search an eMule server through its web interface, shows the results in a sortable
 * list, and queues the chosen results as downloads. Every request runs as a SearchTask: the
 * activity fills a Search bean from the form, HttpManager returns the results page, and
 * parseSearchResult turns its rows into SearchResult beans. refreshResultList builds the adapter
 * and wires taps and long presses into single or multi-item selection. mPreviousSearch holds the
 * task in flight, and each new request cancels it first so only one runs at a time. mLastOrder,
 * mCategories and the result list survive rotation through the saved state bundle.
 */
package it.jalrarel.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.adapter.SearchResultAdapter;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.Search;
import it.jalrarel.android.bean.SearchResult;
import it.jalrarel.android.dialog.AddDownloadsDialogFragment;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class SearchActivity extends EMuleActivity implements ActionMode.Callback,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Download categories handed to AddDownloadsDialogFragment; read from the launching intent on
     * first start and from the saved state after rotation.
     */
    private Category[] mCategories;
    /**
     * Last sort key picked from the menu, or 0 when no order has been applied; its sign records
     * the direction so refreshResultList can reapply the same order to new results.
     */
    private int mLastOrder = 0;
    /**
     * The task most recently started, kept so the next request can cancel it before starting.
     */
    private AsyncTask<Search, Integer, ArrayList<SearchResult>> mPreviousSearch;
    /**
     * Null whenever the last search returned nothing; onCreateOptionsMenu and the click handlers
     * check it before touching the list.
     */
    private SearchResultAdapter mSearchResultAdapter = null;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Non-null only while the multi-selection action bar is open; item taps check it to choose
     * between toggling a selection and opening the download dialog for one item.
     */
    private ActionMode mActionMode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeResources(R.color.swype1, R.color.swype2,
                R.color.swype1, R.color.swype2);

        // Toggle the advanced options panel and enlarge the expand button area
        final ImageButton expand = (ImageButton) findViewById(R.id.btnExpand);
        final RelativeLayout morePanel = (RelativeLayout) findViewById(R.id.morePanel);
        if (expand != null) {
            expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GONE is the collapsed state, so the first tap shows the panel and swaps the
                    // icon to collapse.
                    if(morePanel.getVisibility() == View.GONE){
                        expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_collapse));
                        morePanel.setVisibility(View.VISIBLE);
                    } else {
                        expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_expand));
                        morePanel.setVisibility(View.GONE);
                    }
                }
            });

            // makes the clickable area 100 units outside the button to work
            ((View) expand.getParent()).post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the parent defers this until the button has laid-out bounds;
                    // getHitRect then yields the real rectangle. Each side grows by 100 pixels, so
                    // a 48x48 hit box becomes 248x248.
                    Rect delegateArea = new Rect();
                    expand.getHitRect(delegateArea);
                    delegateArea.top -= 100;
                    delegateArea.bottom += 100;
                    delegateArea.left -= 100;
                    delegateArea.right += 100;
                    TouchDelegate expandedArea = new TouchDelegate(delegateArea, expand);
                    ((View) expand.getParent()).setTouchDelegate(expandedArea);
                }
            });
        }

        final EditText txtName = (EditText) findViewById(R.id.txtName);
        final Spinner spnType = (Spinner) findViewById(R.id.spnType);
        final Spinner spnMethod = (Spinner) findViewById(R.id.spnMethod);
        final EditText txtMin = (EditText) findViewById(R.id.txtMin);
        final EditText txtMax = (EditText) findViewById(R.id.txtMax);

        // Search Button
        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when Utility.hasText rejects the name field.
                if (Utility.hasText(SearchActivity.this, txtName)){
                    Search s = new Search();
                    try {
                        // The name is URL-encoded here, so the Search bean carries text ready for
                        // a query string.
                        s.setToSearch(URLEncoder.encode(txtName.getText().toString(), Constants.Configuration.CHARSET));
                    } catch (UnsupportedEncodingException e) {}

                    // Spinner position 0 matches no case and leaves the type unset on the Search.
                    switch (spnType.getSelectedItemPosition()){
                        case 1: s.setType(Constants.SearchProperty.TYPE_ARCHIVE);
                            break;
                        case 2: s.setType(Constants.SearchProperty.TYPE_AUDIO);
                            break;
                        case 3: s.setType(Constants.SearchProperty.TYPE_CD_IMAGE);
                            break;
                        case 4: s.setType(Constants.SearchProperty.TYPE_DOCUMENT);
                            break;
                        case 5: s.setType(Constants.SearchProperty.TYPE_PICTURE);
                            break;
                        case 6: s.setType(Constants.SearchProperty.TYPE_PROGRAM);
                            break;
                        case 7: s.setType(Constants.SearchProperty.TYPE_VIDEO);
                            break;
                    }

                    // Positions 0 to 2 map to server, global and Kad searches; any other position
                    // leaves the method unset.
                    switch (spnMethod.getSelectedItemPosition()){
                        case 0: s.setMethod(Constants.SearchProperty.METHOD_SERVER);
                            break;
                        case 1: s.setMethod(Constants.SearchProperty.METHOD_GLOBAL);
                            break;
                        case 2: s.setMethod(Constants.SearchProperty.METHOD_KAD);
                            break;
                    }

                    // Size limits are passed as the raw text typed, possibly empty.
                    s.setMaxSize(txtMax.getText().toString());
                    s.setMinSize(txtMin.getText().toString());

                    if (mPreviousSearch != null)
                        mPreviousSearch.cancel(true);

                    // A progress dialog is shown for user-started searches, while the initial load
                    // and swipe refresh pass null.
                    SearchTask st = new SearchTask(SearchActivity.this, new ProgressDialogFragment(), mActionMode);
                    mPreviousSearch = st.execute(s);
                }
            }
        });

        /**
         * Categories passed by the calling activity
         */
        if (getIntent().hasExtra(Constants.Extra.CATEGORIES)) {
            // The categories are removed from the intent once read; from then on they travel in
            // the saved state bundle written by onSaveInstanceState.
            Object objs[] = getIntent().getExtras().getParcelableArray(Constants.Extra.CATEGORIES);
            mCategories = Utility.castArray(objs, Category.class);
            getIntent().removeExtra(Constants.Extra.CATEGORIES);
        }

        /**
         * Restore the screen after rotation
         */
        if (savedInstanceState != null) {
            Object objs[] = savedInstanceState.getParcelableArray(Constants.Extra.CATEGORIES);
            mCategories = Utility.castArray(objs, Category.class);

            // Restoring the list through refreshResultList rebuilds the adapter and listeners
            // without a network call.
            ArrayList<SearchResult> sr = savedInstanceState.getParcelableArrayList(Constants.Extra.SEARCH_RESULT);
            refreshResultList(sr);

            // mLastOrder is restored after refreshResultList has already run, so the restored list
            // is not re-sorted here; it keeps the order it had when saved.
            mLastOrder = savedInstanceState.getInt(Constants.Extra.LIST_ORDER);
        } else {
            // On a fresh start an empty Search is sent so the list shows whatever results the
            // server currently holds.
            mPreviousSearch = new SearchTask(SearchActivity.this, null, mActionMode).execute(new Search());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArray(Constants.Extra.CATEGORIES, mCategories);
        // With no adapter nothing is stored, and a restore then passes null to refreshResultList,
        // which shows the no-result panel.
        if (mSearchResultAdapter != null)
            outState.putParcelableArrayList(Constants.Extra.SEARCH_RESULT, mSearchResultAdapter.toArrayList());
        outState.putInt(Constants.Extra.LIST_ORDER, mLastOrder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_result, menu);
        // Sorting is only offered once results exist; refreshResultList invalidates the menu so
        // this is re-evaluated each time the list changes.
        MenuItem orderBy = menu.findItem(R.id.action_order_by);
        if (mSearchResultAdapter != null)
            orderBy.setEnabled(true);
        else
            orderBy.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean o = false;

        // The sort keys come from Constants.ListOrder; a negative value means the order is reversed
        switch(item.getItemId())
        {
            case R.id.action_order_by_name:
                if (mSearchResultAdapter != null) {
                    // Choosing the key already in use reverses it. Trace for name: the first pick
                    // has o false, so the comparator sorts A to Z and stores +NAME. The next pick
                    // has o true, sorts Z to A and stores -NAME. A third pick sees -NAME, which
                    // differs from NAME, and returns to A to Z.
                    o = mLastOrder == Constants.ListOrder.NAME;
                    mSearchResultAdapter.sort(new SearchResultComparator(Constants.ListOrder.NAME, o));
                    mLastOrder = o ? -Constants.ListOrder.NAME : Constants.ListOrder.NAME;
                }
                break;
            case R.id.action_order_by_sources:
                if (mSearchResultAdapter != null) {
                    o = mLastOrder == Constants.ListOrder.SOURCES;
                    mSearchResultAdapter.sort(new SearchResultComparator(Constants.ListOrder.SOURCES, o));
                    mLastOrder = o ? -Constants.ListOrder.SOURCES : Constants.ListOrder.SOURCES;
                }
                break;
            case R.id.action_order_by_size:
                if (mSearchResultAdapter != null) {
                    o = mLastOrder == Constants.ListOrder.SIZE;
                    mSearchResultAdapter.sort(new SearchResultComparator(Constants.ListOrder.SIZE, o));
                    mLastOrder = o ? -Constants.ListOrder.SIZE : Constants.ListOrder.SIZE;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;

        // When there is no adapter the click is still reported as handled, since result starts out
        // true.
        if (mSearchResultAdapter != null) {
            switch (item.getItemId()) {
                case R.id.action_download:
                    // The multi-selection is converted into a typed array because the dialog
                    // factory takes SearchResult[].
                    Object objs[] = mSearchResultAdapter.getSelection().toArray();
                    SearchResult[] sel = Utility.castArray(objs, SearchResult.class);

                    AddDownloadsDialogFragment addf = AddDownloadsDialogFragment.newInstance(mCategories, sel);
                    addf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_ADD_DOWNLOAD);
                    break;
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.search_result_selection, menu);

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field makes later taps open the single-item dialog again; the selection is
        // also cleared so no stale highlight remains.
        mActionMode = null;
        if (mSearchResultAdapter != null)
            mSearchResultAdapter.clearSelection();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Here you can perform updates to the CAB due to
        // an invalidate() request
        return false;
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh goes through the same path as the activity's own refresh.
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        if (mPreviousSearch != null)
            mPreviousSearch.cancel(true);
        SearchTask st = new SearchTask(SearchActivity.this, null, mActionMode);
        // An empty Search re-fetches the current result page without sending a new query.
        mPreviousSearch = st.execute(new Search());
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        if(mSearchResultAdapter != null) {
            // Only RESULT_OK sends the selected hashes as downloads. The category defaults to
            // 0 when the extra is absent, and it stays unset when data is null.
            if(resultCode == Constants.Code.RESULT_OK){
                // The hashes come from the adapter's current selection, which is set either by the
                // action mode or by setSelected on a single tap.
                List<String> selection = mSearchResultAdapter.getSelectionHash();

                Search s = new Search();
                String[] sel = Utility.castArray(selection.toArray(), String.class);
                s.setDownloads(sel);
                if (data != null)
                    s.setCategory(String.valueOf(data.getIntExtra(Constants.Extra.CURRENT_CATEGORY, 0)));

                // The download request replaces any task still running, and its returned page is
                // parsed and shown like a search.
                if (mPreviousSearch != null)
                    mPreviousSearch.cancel(true);

                SearchTask st = new SearchTask(this, new ProgressDialogFragment(), mActionMode);
                mPreviousSearch = st.execute(s);
            }
            // The selection is cleared for every result code, so cancelling the dialog also drops
            // it.
            mSearchResultAdapter.clearSelection();
        }

    }

    private void refreshResultList(ArrayList<SearchResult> result) {
        // Null covers both a page whose rows could not be read and a failed parse; both show the
        // same no-result message as an empty list.
        if (result != null && !result.isEmpty()) {
            mSearchResultAdapter = new SearchResultAdapter(this,
                    R.layout.search_result, result);
            // Reapplies the stored order. With mLastOrder = -SIZE, the comparator gets SIZE with
            // asc true, the same direction the menu produced on the second size pick.
            if (mLastOrder != 0)
                mSearchResultAdapter.sort(new SearchResultComparator(Math.abs(mLastOrder), mLastOrder < 0));

            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
            refreshLayout.setVisibility(View.VISIBLE);
            RelativeLayout searchStatus = (RelativeLayout) findViewById(R.id.search_status);
            searchStatus.setVisibility(View.GONE);
            ListView main = (ListView) findViewById(R.id.search_result_list);
            main.setAdapter(mSearchResultAdapter);
            main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SearchResultAdapter sra = ((SearchResultAdapter) parent.getAdapter());
                    // While the action mode is open a tap changes the multi-selection; when it
                    // becomes empty the mode is closed, otherwise its bar is refreshed.
                    if (mActionMode != null) {
                        sra.setSelection(position);

                        if (sra.getSelection().isEmpty())
                            mActionMode.finish();
                        else
                            mActionMode.invalidate();
                    } else {
                        // Outside the action mode, marking the item before showing the dialog lets
                        // onDialogResult read its hash from the adapter's selection.
                        sra.setSelected(position);
                        AddDownloadsDialogFragment addf = AddDownloadsDialogFragment
                                .newInstance(mCategories, new SearchResult[]{sra.getItem(position)});
                        addf.show(getSupportFragmentManager(), "add_downloads");
                    }
                }
            });
            main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean result;

                    // A long press during an open action mode is reported as not handled and
                    // starts nothing.
                    if (mActionMode != null) {
                        result = false;
                    } else {
                        SearchResultAdapter sra = ((SearchResultAdapter) parent.getAdapter());
                        // Start the CAB using the ActionMode.Callback defined above
                        sra.setSelection(position);
                        mActionMode = SearchActivity.this.startSupportActionMode(SearchActivity.this);
                        result = true;
                    }

                    return result;
                }
            });
        } else {
            RelativeLayout searchStatus = (RelativeLayout) findViewById(R.id.search_status);
            searchStatus.setVisibility(View.VISIBLE);
            TextView lblSearchStatus = (TextView) findViewById(R.id.lblSearchStatus);
            lblSearchStatus.setText(R.string.no_result);
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
            refreshLayout.setVisibility(View.GONE);

            mSearchResultAdapter = null;
        }

        // Recreates the options menu so the sort entry is enabled or disabled to match the new
        // adapter.
        supportInvalidateOptionsMenu();
    }

    /**
     * Orders results by the key given in mOrderBy; a key matching none of the three cases makes
     * every pair compare equal and leaves the list order unchanged.
     */
    class SearchResultComparator implements Comparator<SearchResult>{
        /**
         * One of the Constants.ListOrder keys, always passed as a positive value.
         */
        private final int mOrderBy;
        /**
         * Direction flag; for names true means Z to A, while for size and sources true means
         * smallest first.
         */
        private final boolean mAsc;

        public SearchResultComparator(int orderBy, boolean asc){
            mOrderBy = orderBy;
            mAsc = asc;
        }

        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            int result = 0;
            // m flips the sign of the comparison. The name branch adds an extra minus, so asc
            // false gives names A to Z but sizes and sources largest first.
            int m = mAsc ? 1 : -1;

            if (mOrderBy == Constants.ListOrder.NAME)
                result = -m * lhs.getFileName().compareToIgnoreCase(rhs.getFileName());
            else if(mOrderBy == Constants.ListOrder.SIZE){
                // Sizes are display strings; Utility.toBytes turns each into a long before
                // Utility.compareLong compares them.
                String lsize = lhs.getFileSize();
                String rsize = rhs.getFileSize();
                result = m * Utility.compareLong(Utility.toBytes(lsize), Utility.toBytes(rsize));
            }
            else if(mOrderBy == Constants.ListOrder.SOURCES){
                // Only the number before the first "(" counts, so "12(3)" compares as 12; this
                // needs that part to parse as an int.
                int lsources = Integer.parseInt(lhs.getSources().split("\\(")[0]);
                int rsources = Integer.parseInt(rhs.getSources().split("\\(")[0]);
                result = m * Utility.compareInt(lsources, rsources);
            }

            return result;
        }
    }

    /**
     * Runs one Search request: op fetches and parses the page, and onPostExecute shows the result
     * on the activity.
     */
    class SearchTask extends EMuleAsyncTask<Search, ArrayList<SearchResult>> {

        /**
         * Search text of the request being run, recorded in op and checked after it finishes.
         */
        private String mToSearch;

        public SearchTask(Context context, ProgressDialogFragment progressDialog, ActionMode actionMode) {
            super(context, progressDialog, actionMode);
        }

        @Override
        protected void onPostExecute(ArrayList<SearchResult> result) {
            // Always replaces the list, including with the no-result panel when result is null.
            refreshResultList(result);

            // A request that carried search text gets a toast saying the search is still in
            // progress; refreshes and download requests built from a new Search do not set this
            // text.
            if (mToSearch != null) {
                Toast toast = Toast.makeText(mContext, R.string.search_still_progress, Toast.LENGTH_LONG);
                toast.show();
            }

            // Both the swipe indicator and the base class refreshing state are stopped, whichever
            // of them started the request.
            if (mRefreshLayout != null)
                mRefreshLayout.setRefreshing(false);
            // An open selection bar is closed because the list it referred to has just been
            // replaced.
            if (mActionMode != null)
                mActionMode.finish();

            stopRefreshing();

            super.onPostExecute(result);
        }

        @Override
        protected ArrayList<SearchResult> op(Search... search) throws IOException, TimeoutExpiredException, TemplateNotValidException, TemplateOutdatedException, VersionNotSupportedException, SessionExpiredException, HttpManagerNotInitializedException {
            // Only the first Search passed to execute is used.
            mToSearch = search[0].getToSearch();

            // Any failure from the HTTP layer is thrown from op rather than handled here.
            String r = HttpManager.getInstance().search(search[0]);

            // parseSearchResult does not throw; malformed pages come back as null or as a shorter
            // list.
            return parseSearchResult(r);
        }

        private ArrayList<SearchResult> parseSearchResult(String result) {
            ArrayList<SearchResult> searchResult = null;
            HtmlCleaner htmlCleaner = new HtmlCleaner();

            InputStream input = null;

            try {
                //read the html from string
                input = new ByteArrayInputStream(result.getBytes("ISO-8859-1"));

                TagNode root = htmlCleaner.clean(input, "ISO-8859-1");

                // Each result row is a tr whose name attribute is emrc-search-result; a page
                // without such rows yields an empty list.
                Object[] trs = root.evaluateXPath("//tr[@name='emrc-search-result']");

                searchResult = new ArrayList<SearchResult>();

                for (int i = 0; i < trs.length; i++) {
                    TagNode tr = (TagNode) trs[i];
                    TagNode[] tds = tr.getChildTags();

                    // Rows need exactly five cells: name, size, hash, sources and links. Any other
                    // count discards every row, earlier ones included, and returns null.
                    if (tds.length != 5) {
                        searchResult = null;
                        break;
                    }

                    SearchResult sr = new SearchResult();

                    // File Name & Type
                    TagNode tdName = tds[0];
                    // A cell with no children leaves that field unset on the bean rather than
                    // skipping the row.
                    if (tdName.hasChildren()) {
                        TagNode fontName = tdName.getChildTags()[0];
                        // The text is HTML-unescaped and then XML-unescaped; newlines,
                        // non-breaking spaces and question marks become spaces before trimming.
                        String name = StringEscapeUtils.unescapeXml(StringEscapeUtils.unescapeHtml(fontName.getText().toString()));
                        sr.setFileName(name.replace('\n',' ').replace(' ', ' ').replace('\u00a0', ' ').replace('?', ' ').trim());

                        // File Type
                        Object[] imgs = tdName.evaluateXPath("//img[@name='emrc-search-result-file-type']");
                        if (imgs != null && imgs.length > 0) {
                            TagNode imgType = (TagNode) imgs[0];
                            String src = imgType.getAttributeByName("src");
                            // The type is the text between the first underscore and the first dot
                            // of the image path, so "icons/ft_video.png" yields "video".
                            sr.setFileType(src.substring(src.indexOf("_") + 1, src.indexOf(".")));
                        }
                    }

                    // File Size
                    TagNode tdSize = tds[1];
                    if (tdSize.hasChildren()) {
                        TagNode fontSize = tdSize.getChildTags()[0];
                        // Size, hash and sources are stored as the raw text of the first child
                        // tag; the comparator parses size and sources when sorting.
                        sr.setFileSize(fontSize.getText().toString());
                    }

                    // File Hash
                    TagNode tdHash = tds[2];
                    if (tdHash.hasChildren()) {
                        TagNode fontHash = tdHash.getChildTags()[0];
                        sr.setFileHash(fontHash.getText().toString());
                    }

                    // Sources
                    TagNode tdSources = tds[3];
                    if (tdSources.hasChildren()) {
                        TagNode fontSources = tdSources.getChildTags()[0];
                        sr.setSources(fontSources.getText().toString());
                    }

                    // Links - Nothing to do

                    searchResult.add(sr);
                }
            } catch (IOException e) {
                // the results parsed so far are returned
            }
            catch (XPatherException e) {
                // the results parsed so far are returned
            }
            finally {
                if (input != null) {
                    try {
                        // Closing the byte stream releases nothing external, so a failure to close
                        // is ignored.
                        input.close();
                    } catch (IOException e) {}
                }
            }

            // Null when parsing failed before the list was created or a row had the wrong cell
            // count; otherwise the rows gathered.
            return searchResult;
        }
    }
}
