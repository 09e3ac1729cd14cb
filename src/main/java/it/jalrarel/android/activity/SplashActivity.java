/*
 * Shows a splash screen that, on API 18 and above, flips a two-sided card every 1.25 seconds while
 * it decides which screen comes next. On resume it preloads transfers if a session already exists,
 * opens download details if started with DOWNLOAD_INFO, logs in in the background with the saved
 * server, port and password, or falls back to the login screen. ConnectTask does the login and, on
 * success, starts the same preload task; template errors reported as progress show an alert
 * offering login or help. A tap anywhere cancels pending work and goes straight to login.
 */
package it.jalrarel.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.emule.Information;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.receiver.EMuleReceiver;
import it.jalrarel.android.task.EMuleAsyncTask;
import it.jalrarel.android.task.PreLoadTransferTask;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class SplashActivity extends Activity {

	/**
	 * Which face of the card is shown; flipCard toggles it, and startFlip sets it after recreation
	 * from the fragment back stack count.
	 */
	private boolean mShowingBack = false;
	private HttpManager mHttpManager;
	/**
	 * Created in onResume and cancelled in onPause, and cancelled before every navigation away so
	 * no flip runs after finish.
	 */
	private Timer mTimer;
	/**
	 * Both tasks are kept so the tap handler and onPause can cancel them with interruption.
	 */
	private AsyncTask<String, Integer, Information> mConnectTask;
	private AsyncTask<Integer, Integer, EMuleContext> mPreloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		// Cancelling both tasks before starting LoginActivity keeps a finishing login or preload
		// from opening a second screen; the timer is stopped before finish.
		mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mConnectTask != null) {
					mConnectTask.cancel(true);
				}
				if (mPreloadTask != null) {
					mPreloadTask.cancel(true);
				}
				Intent i = new Intent(SplashActivity.this, LoginActivity.class);
				startActivity(i);
				if (mTimer != null) {
					mTimer.cancel();
				}
				finish();
			}
		});

		// The card flip uses framework fragments and animators, so it is only set up on API 18 and
		// above; older devices keep the static layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			startFlip(savedInstanceState);
		}
		
		// Shared instance; onResume asks it whether a session exists and ConnectTask logs in
		// through it.
		mHttpManager = HttpManager.getInstance();

		// In case the notification is still present when starting the app.
		sendBroadcast(new Intent(this,
				EMuleReceiver.NotificationDeleteReceiver.class));

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// First flip after 1000 ms, then every 1250 ms; a new Timer is needed each time
			// because onPause cancelled the old one, and a cancelled Timer cannot be scheduled
			// again.
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					flipCard();
				}
			}, 1000, 1250);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String server = prefs.getString(Constants.PreferenceKey.SERVER, null);
		// The label names the saved server only when one passes Utility.isString; otherwise the
		// layout's own text stays.
		if (Utility.isString(server)) {
			TextView txtConnecting = (TextView) findViewById(R.id.txtConnecting);
			txtConnecting.setText(getString(R.string.connecting_to, server));
		}

		// With a session already open the login is skipped and transfers for all categories are
		// preloaded.
		if (mHttpManager.isLoggedIn()) {
			mPreloadTask = new PreLoadTransferTask(this, null).execute(Constants.CategoryCode.ALL);
		} else {
			String port = prefs.getString(Constants.PreferenceKey.PORT, null);
			String password = prefs.getString(Constants.PreferenceKey.PASSWORD, null);
	
			// If there's an extra, go to details
			if (getIntent().hasExtra(Constants.Extra.DOWNLOAD_INFO)) {
				Intent i = new Intent(this, DownloadDetailsActivity.class);
				i.putExtras(getIntent());
				startActivity(i);
				if (mTimer != null) {
					mTimer.cancel();
				}
				finish();
			} else if (Utility.isString(server) && Utility.isString(port)
					&& Utility.isString(password)) {
				// Arguments go in the order server, port, password, matching params[0], params[1]
				// and params[2] in ConnectTask.op.
				mConnectTask = new ConnectTask(this).execute(server, port,
						password);
			} else {
				// Any missing connection setting leads to the login screen.
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
				if (mTimer != null) {
					mTimer.cancel();
				}
				finish();
			}
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops the flip and both tasks; onResume makes a new timer and may
		// start new tasks.
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mConnectTask != null) {
			mConnectTask.cancel(true);
		}
		if (mPreloadTask != null) {
			mPreloadTask.cancel(true);
		}
		mTimer = null;
		mConnectTask = null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void startFlip(Bundle savedInstanceState) {
		// Only a fresh start adds the front face; after recreation mShowingBack is set to true
		// when the back stack is non-empty.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new CardFrontFragment()).commit();
		} else {
			mShowingBack = (getFragmentManager().getBackStackEntryCount() > 0);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void flipCard() {
		// Replaces the current face with the other one using the flip animators, then toggles
		// mShowingBack; run by the timer every 1250 ms.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.card_flip_right_in,
				R.animator.card_flip_right_out, R.animator.card_flip_left_in,
				R.animator.card_flip_left_out);

		if (mShowingBack) {
			transaction.replace(R.id.container, new CardFrontFragment());
			mShowingBack = false;
		} else {
			transaction.replace(R.id.container, new CardBackFragment());
			mShowingBack = true;
		}
		transaction.commit();
	}

	/**
	 * Logs in off the main thread with the saved credentials and hands over to the preload task on
	 * success.
	 */
	class ConnectTask extends EMuleAsyncTask<String, Information> {
		
		/**
		 * Set once a template alert is shown, so onPostExecute does not also jump to login
		 * underneath it; the alert's buttons decide instead.
		 */
		private boolean mAlert = false;
		public ConnectTask(Context context) {
			super(context, null);
		}

		@Override
		protected void onPostExecute(Information result) {
			// A null result sends the user to login and closes the splash, unless an alert is
			// already waiting for an answer.
			if (result == null) {
				if (!mAlert) {
					Intent i = new Intent(mContext, LoginActivity.class);
					startActivity(i);
					SplashActivity.this.finish();
				}
			} else {
				// Stored in the activity field so the tap handler and onPause can cancel the
				// preload too.
				mPreloadTask = new PreLoadTransferTask(SplashActivity.this, null).execute(Constants.CategoryCode.ALL);
			}
		}

		@Override
		protected Information op(String... params) throws IOException,
				TimeoutExpiredException, TemplateNotValidException,
				VersionNotSupportedException, TemplateOutdatedException,
				SessionExpiredException {
			return mHttpManager.login(params[0], params[1], params[2]);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// OK on the alert goes to login and closes the splash; cancel opens help and leaves
			// the splash open.
			Callable<Boolean> callOk = new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Intent i = new Intent(mContext, LoginActivity.class);
					startActivity(i);
					SplashActivity.this.finish();
					return null;
				}
			};
			
			Callable<Boolean> callCancel = new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Intent i = new Intent(mContext, HelpActivity.class);
					startActivity(i);
					return null;
					
				}
			};
			// Progress value 1 shows the template-not-valid alert and 3 the template-outdated
			// alert, each after stopping the flip and dismissing the progress dialog; any other
			// value goes to the base class.
			switch(values[0]) {
				case 1:
					if (SplashActivity.this.mTimer != null) {
						SplashActivity.this.mTimer.cancel();
					}
					Utility.dismissDialog(mProgressDialog);
					Utility.buildAlertDialog(mContext, null, mContext.getString(R.string.error_template_not_valid), callOk, callCancel, true).show();
					mAlert = true;
					break;
				case 3:
					if (SplashActivity.this.mTimer != null) {
						SplashActivity.this.mTimer.cancel();
					}
					Utility.dismissDialog(mProgressDialog);
					Utility.buildAlertDialog(mContext, null, mContext.getString(R.string.error_template_outdated), callOk, callCancel, true).show();
					mAlert = true;
					break;
				default:
					super.onProgressUpdate(values);
			}
		}
	
	}

	/**
	 * A fragment representing the front of the card.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static class CardFrontFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_main_front, container, false);
		}
	}

	/**
	 * A fragment representing the back of the card.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static class CardBackFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_main_back, container,
					false);
		}
	}

	
}
