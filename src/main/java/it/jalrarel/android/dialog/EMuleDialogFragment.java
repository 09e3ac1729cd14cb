/*
 * Gives every dialog subclass one settable request code field.
 */
package it.jalrarel.android.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. A dialog without a target fragment reports its result to the hosting
 * EMuleActivity under activityRequestCode.
 */
public abstract class EMuleDialogFragment extends DialogFragment {

    /**
     * The field is 0 until setActivityRequestCode is called. Subclasses read it directly because
     * it is protected.
     */
    protected int activityRequestCode;

    public void setActivityRequestCode(int activityRequestCode) {
        this.activityRequestCode = activityRequestCode;
    }
}
