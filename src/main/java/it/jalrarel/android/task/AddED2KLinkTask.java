/*
 * Sends one ed2k link to the server in the background, filed under the category given to the
 * constructor. A toast confirms when the server returns a transfer list. Failures make the base
 * task report an error and return null, so no success toast appears.
 */
package it.jalrarel.android.task;

import android.content.Context;
import android.widget.Toast;

import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;

import java.io.IOException;

public class AddED2KLinkTask extends EMuleAsyncTask<String, Transfer> {

    private final Category mCategory;

    /**
     * The category must not be null, because op reads its id. The action mode passed to the base
     * task is null.
     */
    public AddED2KLinkTask(Context context, ProgressDialogFragment progressDialog, Category category) {
        super(context, progressDialog);
        mCategory = category;
    }

    @Override
    protected void onPostExecute(Transfer result) {
        // This replaces the base onPostExecute and only dismisses the dialog. The task has no
        // action mode to finish.
        Utility.dismissDialog(mProgressDialog);
        if (result != null) {
            Toast toast = Toast.makeText(mContext, R.string.ed2k_link_added, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected Transfer op(String... params) throws IOException, TimeoutExpiredException,
            TemplateNotValidException, NumberFormatException, VersionNotSupportedException,
            TemplateOutdatedException, SessionExpiredException, HttpManagerNotInitializedException {
        // Only the first parameter is sent as the link.
        return HttpManager.getInstance().addED2KLink(params[0], mCategory.getId());
    }
}
