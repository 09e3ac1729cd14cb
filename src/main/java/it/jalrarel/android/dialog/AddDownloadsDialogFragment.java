/*
 * Shows a list of search results beside a category spinner and reports the chosen category to the
 * hosting activity. newInstance stores the categories and the results as parcelable arrays in the
 * fragment arguments. onCreateDialog reads them back, builds the AlertDialog, fills the spinner
 * and the list, and registers this fragment as the spinner's selection listener. That listener
 * keeps mCurrentCategory, which the OK handler uses to look up the category id to send.
 */
package it.jalrarel.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.activity.EMuleActivity;
import it.jalrarel.android.adapter.SearchResultAdapter;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.SearchResult;

/**
 * Lets the user choose a category for a list of search results. RESULT_OK means OK and RESULT_KO means
 * Cancel, and both go to the hosting EMuleActivity.
 */
public class AddDownloadsDialogFragment extends EMuleDialogFragment
        implements AdapterView.OnItemSelectedListener {
    /**
     * Spinner position of the selected category, used as an index into the categories array built
     * in onCreateDialog. It starts at 0, the same value passed as the last argument to
     * buildCategorySpinner.
     */
    private int mCurrentCategory;

    /**
     * Arguments go into a Bundle rather than constructor fields so that they survive when the
     * framework recreates the fragment.
     */
    public static AddDownloadsDialogFragment newInstance(Category[] categories, SearchResult[] searchResult) {
        AddDownloadsDialogFragment addDownloadsDialogFragment = new AddDownloadsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArray(Constants.Extra.CATEGORIES, categories);
        args.putParcelableArray(Constants.Extra.SEARCH_RESULT, searchResult);
        addDownloadsDialogFragment.setArguments(args);

        return addDownloadsDialogFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final Category[] categories;
        Object[] objects = args.getParcelableArray(Constants.Extra.CATEGORIES);
        categories = Utility.getCustomCategories(objects);

        objects = args.getParcelableArray(Constants.Extra.SEARCH_RESULT);
        // Parcelable arrays come back typed as Parcelable[], so the results are cast to
        // SearchResult[] before the adapter can take them.
        SearchResult[] searchResult = Utility.castArray(objects, SearchResult.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_downloads, null);
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent data = new Intent();
                        // Sends the id of the category at the spinner position, not the position
                        // itself; for example, position 2 sends categories[2].getId().
                        data.putExtra(Constants.Extra.CURRENT_CATEGORY, categories[mCurrentCategory].getId());

                        ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode, Constants.Code.RESULT_OK, data);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode, Constants.Code.RESULT_KO, null);
                    }
                })
                .setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();

        // The spinner sits inside an included layout, so it is looked up through that container
        // rather than the dialog root.
        RelativeLayout catLayout = (RelativeLayout) view.findViewById(R.id.incCategoryChoice);
        Spinner spnCategory = (Spinner) catLayout.findViewById(R.id.spnCategory);
        Utility.buildCategorySpinner(catLayout.getContext(), spnCategory, this, categories, 0);

        SearchResultAdapter searchResultAdapter = new SearchResultAdapter(getActivity(), R.layout.search_result, searchResult);

        ListView list = (ListView) view.findViewById(R.id.search_result_list);
        list.setAdapter(searchResultAdapter);

        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions map one to one onto the categories array handed to
        // buildCategorySpinner.
        mCurrentCategory = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Falls back to the first category when the selection is cleared.
        mCurrentCategory = 0;
    }

}
