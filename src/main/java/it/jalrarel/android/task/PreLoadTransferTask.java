/*
 * Replaces the splash screen with the main screen once the transfer data has loaded, passing on
 * the loaded context and the splash intent's own extras.
 */
package it.jalrarel.android.task;

import android.app.Activity;
import android.content.Intent;

import it.jalrarel.android.Constants;
import it.jalrarel.android.Utility;
import it.jalrarel.android.activity.MainActivity;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.dialog.ProgressDialogFragment;

public class PreLoadTransferTask extends TransferTask {

    /**
     * The context must be an Activity, because onPostExecute casts it to read its intent and to
     * finish it.
     */
    public PreLoadTransferTask(Activity context, ProgressDialogFragment progressDialog) {
        super(context, progressDialog);
    }

    @Override
    protected void onPostExecute(EMuleContext result) {
        // The flag is reset before anything else, so that a later task can see this one is done.
        sIsRunning = false;

        Intent i = new Intent(mContext, MainActivity.class);
        // The tab and category that a notification asked the splash screen for are handed on.
        i.putExtras(((Activity) mContext).getIntent());
        // This is set after the extras are copied, so it overrides any same-key extra from the
        // splash intent. It is passed even when result is null.
        i.putExtra(Constants.Extra.CONTEXT, result);
        mContext.startActivity(i);
        ((Activity) mContext).finish();
        // The dialog is dismissed last, after the splash activity has been asked to finish.
        Utility.dismissDialog(mProgressDialog);
    }
}
