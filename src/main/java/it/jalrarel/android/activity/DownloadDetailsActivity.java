/*
 * Shows one download's progress, info text, ed2k link and ETA, and lets the user resume, pause,
 * stop, reprioritize or cancel it. The info arrives as an intent extra, comes back from saved
 * state, or is fetched by hash. Every server call, refreshes included, goes through DoOpTask: it
 * sends the op name with mFileHash, searches the returned transfer list for that hash, and redraws
 * through refreshContent. refreshContent records the download state in mStatus and rebuilds the
 * options menu only when that state changes. onCreateOptionsMenu then enables the actions that fit
 * the new state.
 */
package it.jalrarel.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.dialog.AlertDialogFragment;
import it.jalrarel.android.dialog.ChangePriorityDialogFragment;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.receiver.EMuleReceiver;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

public class DownloadDetailsActivity extends EMuleActivity {
	/**
	 * Key used to pick this download out of every transfer list the server returns; set once in
	 * onCreate, from the info or from the FILE_HASH extra.
	 */
	private String mFileHash;
	/**
	 * State last drawn by refreshContent. While it is null, onCreateOptionsMenu skips super, so
	 * the base class does not capture the refresh item yet.
	 */
	private String mStatus;
	
	/**
	 * Download currently shown; null until the first load finds it, and reset to null by each
	 * successful response before the search.
	 */
	private DownloadInfo mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_details);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		if (getIntent().hasExtra(Constants.Extra.DOWNLOAD_INFO)) {
			mInfo = getIntent().getParcelableExtra(Constants.Extra.DOWNLOAD_INFO);
			// With the extra removed, a later onCreate on the same intent falls back to the saved
			// state, which holds the info from the latest refresh rather than the first one.
			getIntent().removeExtra(Constants.Extra.DOWNLOAD_INFO);
		} else {
			if (savedInstanceState != null) {
				mInfo = savedInstanceState.getParcelable(Constants.Extra.DOWNLOAD_INFO);
			} else {
				mInfo = null;
			}
		}
				
		if (mInfo != null) {
			mFileHash = mInfo.getFilehash();
			refreshContent();	
		} else {
			// Without info there is only the hash, so the details are loaded with a REFRESH op and
			// found in the returned list.
			mFileHash = getIntent().getStringExtra(Constants.Extra.FILE_HASH);
			new DoOpTask(DownloadDetailsActivity.this).execute(Constants.Operation.REFRESH);			
		}

		// A tap on the completion notification opens this screen and cancels the notification
		// without its delete intent, so its count and names are reset here.
		sendBroadcast(new Intent(this, EMuleReceiver.NotificationDeleteReceiver.class));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even when null; onCreate then fetches again by hash.
		outState.putParcelable(Constants.Extra.DOWNLOAD_INFO, mInfo);		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		getMenuInflater().inflate(R.menu.download_details, menu);

		// Each branch only enables items, so actions not listed for a state keep the state the
		// menu resource gives them.
		if (mStatus != null) {
			if (mStatus.equals(Constants.DownloadProperty.STATUS_DOWNLOADING) || mStatus.equals(Constants.DownloadProperty.STATUS_WAITING)) {
				menu.findItem(R.id.action_pause).setEnabled(true);
				menu.findItem(R.id.action_stop).setEnabled(true);
			} else if (mStatus.equals(Constants.DownloadProperty.STATUS_STOPPED)) {
				menu.findItem(R.id.action_resume).setEnabled(true);
			} else if (mStatus.equals(Constants.DownloadProperty.STATUS_PAUSED)) {
				menu.findItem(R.id.action_stop).setEnabled(true);
				menu.findItem(R.id.action_resume).setEnabled(true);
			}
			
			result = super.onCreateOptionsMenu(menu);
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {		
		case R.id.action_resume:
			new DoOpTask(this).execute(Constants.Operation.RESUME);
			break;
			
		case R.id.action_pause:
			new DoOpTask(this).execute(Constants.Operation.PAUSE);
			break;
			
		case R.id.action_stop:
			new DoOpTask(this).execute(Constants.Operation.STOP);
			break;
			
		case R.id.action_set_priority:
	        ChangePriorityDialogFragment changePriorityDialogFragment = new ChangePriorityDialogFragment();
	        changePriorityDialogFragment.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_CHANGE_PRIORITY);
			break;
			
		case R.id.action_cancel:			
			// Cancel needs confirmation: the op name travels in the dialog's params and returns in
			// the result extra to onDialogResult.
			Bundle params = new Bundle();
			params.putString(Constants.Extra.OPERATION, Constants.Operation.CANCEL);
			AlertDialogFragment adf = AlertDialogFragment.newInstance(getString(R.string.cancel),
					getString(R.string.are_you_sure), getString(R.string.ok), getString(R.string.cancel), params);
			adf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_OPERATION);
			break;
			
		case R.id.action_copy_link:
			// There is no link until the first load has given the info.
			if (mInfo != null)
				Utility.copyToClipboard(this, "ed2k", mInfo.getEd2k());
			break;			

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void refresh() {
		super.refresh();
		// On Honeycomb and later the progress dialog is null because super.refresh() shows the
		// action-bar spinner instead; older versions use the one-argument constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DoOpTask(DownloadDetailsActivity.this, null).execute(Constants.Operation.REFRESH);
		} else {
			new DoOpTask(DownloadDetailsActivity.this).execute(Constants.Operation.REFRESH);
		}
	}
	
	/**
	 * Requires mInfo to be non-null; callers only reach it after setting mInfo.
	 */
	private void refreshContent() {
		ProgressBar pgbCompleted = (ProgressBar) findViewById(R.id.pgbCompleted);
		// Some layouts may not contain the progress bar, so it is filled only when present.
		if (pgbCompleted != null) {
			Utility.buildProgressBar(this, pgbCompleted, mInfo);
		}

		TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
		// Decodes HTML entities in the server's text and strips the "<br_head>" markers.
		txtInfo.setText(StringEscapeUtils.unescapeHtml(mInfo.getFileInfo()).replaceAll("<br_head>", ""));
		
		TextView txtEd2kLink = (TextView) findViewById(R.id.txtEd2kLink);
		txtEd2kLink.setText(mInfo.getEd2k());
		// The listener reads the mInfo field when the long-press happens, so it copies the link of
		// the latest refresh.
		txtEd2kLink.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Utility.copyToClipboard(DownloadDetailsActivity.this, "ed2k", mInfo.getEd2k());
				return true;
			}
		});
		
		TextView txtEta = (TextView) findViewById(R.id.txtEta);
		txtEta.setText(Utility.getEta(mInfo, 4));
		
		// Invalidating makes onCreateOptionsMenu run again and enable the actions for the new
		// state; skipping it when the state has not changed avoids needless menu rebuilds.
		if (mStatus == null || !mStatus.equals(mInfo.getDownState())) {
			supportInvalidateOptionsMenu();
		}
		mStatus = mInfo.getDownState();
	}
	
	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK runs the op. The op name comes back in the result extra, e.g.
		// "cancel" from the confirmation dialog.
		if (resultCode == Constants.Code.RESULT_OK) {
			new DoOpTask(this).execute(data.getStringExtra(Constants.Extra.OPERATION));
		}
	}
	
	/**
	 * Runs one named op against the server and always gets back the full transfer list, which
	 * onPostExecute uses to redraw or close the screen.
	 */
	class DoOpTask extends EMuleAsyncTask<String, Transfer> {
		/**
		 * Set in the background by op() for CANCEL and read in onPostExecute, where it closes the
		 * screen whatever the list contains.
		 */
		boolean doFinish = false; 

		public DoOpTask(Context context) {
			super(context);
		}
		
		public DoOpTask(Context context, ProgressDialogFragment progressDialog) {
			super(context, progressDialog);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onPostExecute(Transfer result) {
			// Cleared first when the list came back, so a download missing from it leaves mInfo null
			// and triggers the not-found toast. A failed request keeps the info already shown.
			if (result != null)
				mInfo = null;
			// Takes the first entry whose hash matches; entries with no hash are skipped.
			if (result != null && result.getTransferDown() != null) {
				for (DownloadInfo info : result.getTransferDown()) {
					if (info.getFilehash() != null && info.getFilehash().equals(mFileHash)) {
						mInfo = info;
						refreshContent();
						break;
					}
				}
			}

			// mProgressDialog comes from the base task and is null for spinner-only refreshes.
			Utility.dismissDialog(mProgressDialog);
			stopRefreshing();
			
			if (doFinish) {
				finish();
			} else {
				// A null mInfo here means the download was not in the list, or the first load
				// failed before anything was shown; either way the screen closes.
				if (mInfo == null) {
					Toast toast = Toast.makeText(mContext, R.string.download_not_found, Toast.LENGTH_LONG);
					toast.show();
					finish();
				}			
			}
		}

		@Override
		protected Transfer op(String... params) throws IOException, TimeoutExpiredException, TemplateNotValidException,
				VersionNotSupportedException, TemplateOutdatedException, SessionExpiredException, HttpManagerNotInitializedException {
			// params[0] is the op name; only CANCEL marks the screen to close after the call.
			if (params[0].equals(Constants.Operation.CANCEL)) {
				doFinish = true;
			}
			return HttpManager.getInstance().doOp(params[0], mFileHash);
		}		
	}	
}
