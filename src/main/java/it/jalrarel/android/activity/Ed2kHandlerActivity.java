/*
 * Receives ed2k links from other apps and adds them to the server. It reads the server, port and
 * password preferences; if all three are set, it logs in through LoginTask when needed and then
 * opens the add-link dialog with the cached categories and the incoming link. Otherwise it shows a
 * non-cancelable alert. Links that arrive while the dialog is open are appended to it through
 * onNewIntent. Any dialog result ends the activity, after sending the link through AddED2KLinkTask
 * when the add-link dialog returns OK.
 */
package it.jalrarel.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.json.JsonObjectParser;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.Category;
import it.jalrarel.android.dialog.AddED2KLinkDialogFragment;
import it.jalrarel.android.dialog.AlertDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.AddED2KLinkTask;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

public class Ed2kHandlerActivity extends EMuleActivity {
	private AddED2KLinkDialogFragment mAddED2KLinkDialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri uri = getIntent().getData();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String server = prefs.getString(Constants.PreferenceKey.SERVER, null);
		String port = prefs.getString(Constants.PreferenceKey.PORT, null);
		String password = prefs.getString(Constants.PreferenceKey.PASSWORD, null);
		
		// All three settings must pass Utility.isString before a login is attempted.
		if (Utility.isString(server) && Utility.isString(port) && Utility.isString(password)) {
			HttpManager httpManager = HttpManager.getInstance();
			// An existing session is reused, so the dialog opens without another login.
			if (!httpManager.isLoggedIn()) {
				new LoginTask(this).execute(server, port, password);
			} else {
				showAddLinkDialog();
			}
		} else {
			AlertDialogFragment adf = AlertDialogFragment.newInstance(
					getString(R.string.add_ed2k_links), getString(R.string.not_logged_in), getString(R.string.ok),
					null, null);
			adf.setActivityRequestCode(7);
			// The alert cannot be dismissed by back or an outside tap, so it can only close
			// through its OK button.
			adf.setCancelable(false);
			adf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_ADD_LINK);
		}
	}
	
	private void showAddLinkDialog() {
        // Categories come from a JSON file cached in app storage; when the file is missing or
        // cannot be read, the dialog gets null categories.
        Category[] categories = null;
        try {
	        File file = new File(getFilesDir(), Constants.FileName.CATEGORIES);
			if (file.exists()) {
		        JsonObjectParser parser = new JsonObjectParser(Utility.JSON_FACTORY);
		        // parseAndClose closes the stream after parsing.
		        categories = parser.parseAndClose(new FileInputStream(file), Charset.forName(Constants.Configuration.CHARSET), Category[].class);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}
        
		String uri = null;
		// The activity can start without data, in which case the dialog opens with no link.
		if  (getIntent().getData() != null) {
			uri = getIntent().getData().toString();
		}        
		mAddED2KLinkDialogFragment = AddED2KLinkDialogFragment.newInstance(categories, uri);
		mAddED2KLinkDialogFragment.setActivityRequestCode(Constants.Code.REQUEST_ADD_LINK);
		mAddED2KLinkDialogFragment.setCancelable(false);
		mAddED2KLinkDialogFragment.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_ADD_LINK);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Links are added only once the dialog exists; one that arrives during login is not added.
		if (mAddED2KLinkDialogFragment != null && uri != null) {
			mAddED2KLinkDialogFragment.addLink(uri.toString());
		}
	}
	
	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_ADD_LINK is the add-link dialog. Only RESULT_OK sends the link, together with
		// the category picked in the dialog.
		if (requestCode == Constants.Code.REQUEST_ADD_LINK) {
			if (resultCode == Constants.Code.RESULT_OK) {
				String link = data.getStringExtra(Constants.Extra.ED2K_LINK);
				Category c = data.getParcelableExtra(Constants.Extra.CURRENT_CATEGORY);
				// No progress dialog is passed; the picked category goes to the task with the
				// link.
				new AddED2KLinkTask(this, null, c).execute(link);
			}
		} 
		// Runs for every request and result code, so each dialog closing also ends the activity.
		finish();
	}
	
	/**
	 * Logs in with server, port and password in that order, then opens the add-link dialog.
	 */
	class LoginTask extends EMuleAsyncTask<String, Void> {
		public LoginTask(Context context) {
			super(context);
		}		
	
		@Override
		protected Void op(String... params) throws IOException, TimeoutExpiredException,
				TemplateNotValidException, TemplateOutdatedException, VersionNotSupportedException,
				SessionExpiredException, HttpManagerNotInitializedException {
			HttpManager.getInstance().login(params[0], params[1], params[2]);
			return null;			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after the base task's post-execute handling, on the UI thread.
			showAddLinkDialog();
		}
	}
}
