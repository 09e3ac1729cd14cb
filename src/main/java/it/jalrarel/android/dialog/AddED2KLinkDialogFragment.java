/*
 * Lets the user edit one or more ed2k links and pick a category, then returns the URL-encoded text
 * together with the category. The link passed to newInstance prefills the text box, and addLink
 * appends further links while the dialog is showing. The spinner listener records the selected
 * position in mCurrentCategory for the OK handler. Both buttons send their result to the target
 * fragment when one is set, and otherwise to the hosting activity if it is an EMuleActivity. When
 * the categories array is null, the spinner is disabled and category 0 is sent instead.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.activity.EMuleActivity;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.fragment.EMuleFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddED2KLinkDialogFragment extends EMuleDialogFragment
        implements AdapterView.OnItemSelectedListener {
    /**
     * Selected spinner position; the OK handler reads it only when categories is non-null.
     */
    private int mCurrentCategory;

    public static AddED2KLinkDialogFragment newInstance(Category[] categories, String url) {
        AddED2KLinkDialogFragment addED2KLinkDialogFragment = new AddED2KLinkDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArray(Constants.Extra.CATEGORIES, categories);
        args.putString(Constants.Extra.ED2K_LINK, url);
        addED2KLinkDialogFragment.setArguments(args);

        return addED2KLinkDialogFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        final Category[] categories;
        Object[] objects = args.getParcelableArray(Constants.Extra.CATEGORIES);
        categories = Utility.getCustomCategories(objects);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ed2k, null);

        final EditText txtLinks = (EditText) view.findViewById(R.id.txtLinks);
        txtLinks.setText(args.getString(Constants.Extra.ED2K_LINK));
        // Puts the cursor after the prefilled link so that typing continues at the end of the
        // text.
        txtLinks.setSelection(txtLinks.getText().length());

        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The whole text box is encoded as one string, so several links
                            // separated by newlines travel together in a single extra, newlines
                            // included.
                            String encodedUrl = URLEncoder.encode(txtLinks.getText().toString(), Constants.Configuration.CHARSET);

                            Intent data = new Intent();
                            data.putExtra(Constants.Extra.ED2K_LINK, encodedUrl);
                            // With categories, the Category object at the selected position is
                            // sent. Without them, the int 0 is sent under the same key, so the
                            // receiver meets either type.
                            if (categories != null)
                                data.putExtra(Constants.Extra.CURRENT_CATEGORY, categories[mCurrentCategory]);
                            else
                                data.putExtra(Constants.Extra.CURRENT_CATEGORY, 0);

                            // The target fragment takes precedence over the activity; if neither
                            // applies, no result is delivered.
                            if (getTargetFragment() != null)
                                ((EMuleFragment) getTargetFragment()).onDialogResult(getTargetRequestCode(), Constants.Code.RESULT_OK, data);
                            else if (getActivity() instanceof EMuleActivity)
                                ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode, Constants.Code.RESULT_OK, data);
                        } catch (UnsupportedEncodingException e) {
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (getTargetFragment() != null)
                            ((EMuleFragment) getTargetFragment()).onDialogResult(getTargetRequestCode(), Constants.Code.RESULT_KO, null);
                        else if (getActivity() instanceof EMuleActivity)
                            ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode, Constants.Code.RESULT_KO, null);
                    }
                })
                .setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();

        RelativeLayout catLayout = (RelativeLayout) view.findViewById(R.id.incCategoryChoice);
        Spinner spnCategory = (Spinner) catLayout.findViewById(R.id.spnCategory);

        // Null categories means there is nothing to pick, so the spinner stays disabled and the OK
        // handler sends 0.
        if (categories != null)
            Utility.buildCategorySpinner(catLayout.getContext(), spnCategory, this, categories, 0);
        else
            spnCategory.setEnabled(false);

        return dialog;
    }

    public void addLink(String link) {
        if (getDialog() != null) {
            EditText txtLinks = (EditText) getDialog().findViewById(R.id.txtLinks);
            if (txtLinks != null) {
                txtLinks.getText().append('\n').append(link);
                txtLinks.setSelection(txtLinks.getText().length());
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes categories directly in the OK handler.
        mCurrentCategory = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Resets to the first category when the selection is cleared.
        mCurrentCategory = 0;
    }

}
