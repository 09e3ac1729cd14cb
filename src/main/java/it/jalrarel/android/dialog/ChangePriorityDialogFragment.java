/*
 * Maps the user's pick from a priority list to an operation constant and reports it along with the
 * file hash taken from the fragment arguments. There is no newInstance here, so the caller sets
 * the arguments, including FILE_HASH, before showing the dialog. The result goes to the target
 * fragment if one is set, otherwise to an EMuleActivity host.
 */
package it.jalrarel.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.activity.EMuleActivity;
import it.jalrarel.android.fragment.EMuleFragment;

/**
 * Offers the priority choices from R.array.priorities_array. Tapping an item returns the op and
 * file hash with RESULT_OK; no result is sent on dismissal without a choice.
 */
public class ChangePriorityDialogFragment extends EMuleDialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle(R.string.change_priority)
                .setItems(R.array.priorities_array, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String op;
                        // Positions 0, 1 and 2 map to low, normal and high, and any other position
                        // maps to auto. The order of R.array.priorities_array must therefore match
                        // this switch.
                        switch (which) {
                            case 0:
                                op = Constants.Operation.PRIO_LOW;
                                break;
                            case 1:
                                op = Constants.Operation.PRIO_NORMAL;
                                break;
                            case 2:
                                op = Constants.Operation.PRIO_HIGH;
                                break;
                            default:
                                op = Constants.Operation.PRIO_AUTO;
                                break;
                        }
                        Bundle args = getArguments();
                        Intent result = new Intent();
                        result.putExtra(Constants.Extra.OPERATION, op);
                        // Without arguments, the result carries the operation but no file hash.
                        if (args != null)
                            result.putExtra(Constants.Extra.FILE_HASH, args.getString(Constants.Extra.FILE_HASH));
                        if (getTargetFragment() != null) {
                            ((EMuleFragment) getTargetFragment()).onDialogResult(
                                    getTargetRequestCode(), Constants.Code.RESULT_OK, result);
                        } else if (getActivity() instanceof EMuleActivity) {
                            ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode,
                                    Constants.Code.RESULT_OK, result);
                        }
                    }

                }).create();
    }

}
