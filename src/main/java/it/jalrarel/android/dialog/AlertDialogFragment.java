/*
 * Shows a generic message dialog whose title, text, button captions and extra result data all come
 * from the arguments given to newInstance. onCreateDialog turns the message into a TextView with
 * tappable web links and adds only the buttons that have a caption. It attaches the caller's
 * parameters bundle to the Intent that either button returns. The result goes to the target
 * fragment if one is set, otherwise to the hosting activity when it is an EMuleActivity.
 */
package it.jalrarel.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.activity.EMuleActivity;
import it.jalrarel.android.fragment.EMuleFragment;

public class AlertDialogFragment extends EMuleDialogFragment {

    public static AlertDialogFragment newInstance(String title, String message,
                                                  String positiveCaption, String negativeCaption,
                                                  Bundle parameters) {
        AlertDialogFragment adf = new AlertDialogFragment();

        Bundle args = new Bundle();
        // Only non-null values are stored, so in onCreateDialog a null lookup means that part was
        // not requested.
        if (title != null) args.putString(Constants.Extra.ALERT_DIALOG_TITLE, title);
        if (message != null) args.putString(Constants.Extra.ALERT_DIALOG_MESSAGE, message);
        if (positiveCaption != null)
            args.putString(Constants.Extra.ALERT_DIALOG_POSITIVE_CAPTION, positiveCaption);
        if (negativeCaption != null)
            args.putString(Constants.Extra.ALERT_DIALOG_NEGATIVE_CAPTION, negativeCaption);
        if (parameters != null) args.putBundle(Constants.Extra.ALERT_DIALOG_PARAMETERS, parameters);
        adf.setArguments(args);

        return adf;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(Constants.Extra.ALERT_DIALOG_TITLE);
        String message = args.getString(Constants.Extra.ALERT_DIALOG_MESSAGE);
        String positiveCaption = args.getString(Constants.Extra.ALERT_DIALOG_POSITIVE_CAPTION);
        String negativeCaption = args.getString(Constants.Extra.ALERT_DIALOG_NEGATIVE_CAPTION);
        // One Intent is shared by both buttons, so the caller's parameters come back whichever
        // button is pressed. This lets the receiver tell which request the answer belongs to.
        final Intent data = new Intent();
        Bundle parameters = args.getBundle(Constants.Extra.ALERT_DIALOG_PARAMETERS);
        if (parameters != null) data.putExtras(parameters);

        // A null message becomes empty text rather than a failure.
        SpannableString spannedMessage = new SpannableString(message != null ? message : "");
        // Web URLs in the message become link spans; the LinkMovementMethod set below is what
        // makes them respond to taps.
        Linkify.addLinks(spannedMessage, Linkify.WEB_URLS);
        TextView txtMessage = new TextView(getActivity());
        txtMessage.setText(spannedMessage);
        txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // Padding is set by hand because the plain TextView used as the dialog view has none of
        // its own, so the text would touch the dialog edges.
        txtMessage.setPadding((int) getResources().getDimension(R.dimen.activity_horizontal_margin),
                (int) getResources().getDimension(R.dimen.activity_vertical_margin),
                (int) getResources().getDimension(R.dimen.activity_horizontal_margin),
                (int) getResources().getDimension(R.dimen.activity_vertical_margin));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(txtMessage)
                .setCancelable(false);
        // Each button exists only when its caption was supplied: positive answers RESULT_OK and
        // negative answers RESULT_KO, both with the same data.
        if (positiveCaption != null) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (getTargetFragment() != null) {
                        ((EMuleFragment) getTargetFragment()).onDialogResult(getTargetRequestCode(),
                                Constants.Code.RESULT_OK, data);
                    } else if (getActivity() instanceof EMuleActivity) {
                        ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode,
                                Constants.Code.RESULT_OK, data);
                    }
                }
            };
            builder.setPositiveButton(positiveCaption, onClickListener);
        }
        if (negativeCaption != null) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (getTargetFragment() != null) {
                        ((EMuleFragment) getTargetFragment()).onDialogResult(getTargetRequestCode(),
                                Constants.Code.RESULT_KO, data);
                    } else if (getActivity() instanceof EMuleActivity) {
                        ((EMuleActivity) getActivity()).onDialogResult(activityRequestCode,
                                Constants.Code.RESULT_KO, data);
                    }
                }
            };
            builder.setNegativeButton(negativeCaption, onClickListener);
        }
        // The title is optional; without one, the dialog shows only the message and the buttons.
        if (title != null) builder.setTitle(title);
        return builder.create();
    }

}
