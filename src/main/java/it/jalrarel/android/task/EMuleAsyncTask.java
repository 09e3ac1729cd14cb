/*
 * Base for tasks that call the server. Subclasses implement op, and doInBackground runs it inside
 * a catch that maps each known failure to a code sent through publishProgress. On the UI thread,
 * onProgressUpdate turns the code into a toast, an alert offering the help screen, or a return to
 * the splash screen. A progress dialog is shown before op runs and dismissed when the task
 * completes, and an optional action mode is finished then too. Any handled failure returns null,
 * so subclasses can treat null as an error that has already been reported.
 */
package it.jalrarel.android.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.widget.Toast;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.activity.HelpActivity;
import it.jalrarel.android.activity.SplashActivity;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.AccessDeniedException;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.exception.WrongPasswordException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.Callable;

/**
 * Progress values are used only as error codes, never as real progress.
 */
public abstract class EMuleAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    protected final Context mContext;
    protected final ProgressDialogFragment mProgressDialog;
    protected final ActionMode mActionMode;

    /**
     * With this constructor, the task creates its own progress dialog and has no action mode.
     */
    public EMuleAsyncTask(Context context) {
        this(context, new ProgressDialogFragment(), null);
    }

    public EMuleAsyncTask(Context context, ProgressDialogFragment progressDialog) {
        this(context, progressDialog, null);
    }

    public EMuleAsyncTask(Context context, ProgressDialogFragment progressDialog, ActionMode actionMode) {
        mContext = context;
        mProgressDialog = progressDialog;
        mActionMode = actionMode;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only for a FragmentActivity context; other contexts get none. A
        // dialog handed on from an earlier task is already showing.
        if (mProgressDialog != null && !mProgressDialog.isAdded() && mContext instanceof FragmentActivity) {
            mProgressDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_PROGRESS);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        Utility.dismissDialog(mProgressDialog);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        try {
            // The result of op is returned unchanged. Every listed catch falls through to the null
            // return below.
            return op(params);
        } catch (MalformedURLException e) {
            // This catch must precede the IOException one because MalformedURLException is a
            // subclass of it. Negative codes become toasts, and positive ones lead to a dialog or
            // a restart.
            publishProgress(-2);
        } catch (IOException e) {
            publishProgress(-1);
        } catch (WrongPasswordException e) {
            publishProgress(-3);
        } catch (AccessDeniedException e) {
            publishProgress(-4);
        } catch (TimeoutExpiredException e) {
            // A timeout shares code -1 with I/O failures, so both show the same connection-error
            // toast.
            publishProgress(-1);
        } catch (SessionExpiredException e) {
            publishProgress(-5);
        } catch (TemplateNotValidException e) {
            publishProgress(1);
        } catch (TemplateOutdatedException e) {
            publishProgress(3);
        } catch (VersionNotSupportedException e) {
            publishProgress(2);
        } catch (HttpManagerNotInitializedException e) {
            publishProgress(4);
        }
        // Exceptions other than those caught above are not handled here.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Toast toast = null;

        switch (values[0]) {
            case -5:
                toast = Toast.makeText(mContext, R.string.error_session_expired, Toast.LENGTH_LONG);
                break;
            case -4:
                toast = Toast.makeText(mContext, R.string.error_access_denied, Toast.LENGTH_LONG);
                break;
            case -3:
                toast = Toast.makeText(mContext, R.string.error_wrong_password, Toast.LENGTH_LONG);
                break;
            case -2:
                toast = Toast.makeText(mContext, R.string.error_server_url, Toast.LENGTH_LONG);
                break;
            case -1:
                toast = Toast.makeText(mContext, R.string.error_connecting_server, Toast.LENGTH_LONG);
                break;
            // For a template that is not valid, the progress dialog is closed first. An alert then
            // offers the help screen through its callback.
            case 1:
                Utility.dismissDialog(mProgressDialog);
                Utility.buildAlertDialog(mContext, null, mContext.getString(R.string.error_template_not_valid), null, new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        Intent i = new Intent(mContext, HelpActivity.class);
                        mContext.startActivity(i);
                        return null;
                    }
                }, true).show();
                break;
            case 2:
                toast = Toast.makeText(mContext, R.string.error_checking_version, Toast.LENGTH_LONG);
                break;
            // This matches case 1 except for the message, which reports an outdated template.
            case 3:
                Utility.dismissDialog(mProgressDialog);
                Utility.buildAlertDialog(mContext, null, mContext.getString(R.string.error_template_outdated), null, new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        Intent i = new Intent(mContext, HelpActivity.class);
                        mContext.startActivity(i);
                        return null;
                    }
                }, true).show();
                break;
            // When the HttpManager is not initialized, the current activity is finished if the
            // context is one, and the splash screen is started again.
            case 4:
                Utility.dismissDialog(mProgressDialog);
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
                Intent i = new Intent(mContext, SplashActivity.class);
                mContext.startActivity(i);
                break;
        }

        // Only the toast codes reach this step. The alert and restart paths leave any action mode
        // open until onPostExecute runs.
        if (toast != null) {
            toast.show();
            Utility.dismissDialog(mProgressDialog);
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * op runs on the background thread. Each declared exception it throws is turned into an error
     * code by doInBackground.
     */
    protected abstract Result op(Params... params) throws IOException,
            TimeoutExpiredException, TemplateNotValidException,
            TemplateOutdatedException, VersionNotSupportedException,
            SessionExpiredException, HttpManagerNotInitializedException;
}
