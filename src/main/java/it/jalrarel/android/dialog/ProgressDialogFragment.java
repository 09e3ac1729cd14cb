/*
 * Builds a ProgressDialog that shows the connecting message and ignores taps outside it.
 */
package it.jalrarel.android.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import it.jalrarel.android.R;

public class ProgressDialogFragment extends EMuleDialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.connecting));
        return pd;
    }

}
