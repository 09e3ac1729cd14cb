/*
 * Base class for the app's screens. It handles up navigation and a refresh action item that shows
 * a spinner action view while a load runs, and keeps that spinner across recreation through the
 * REFRESHING flag. Subclasses call super.refresh() to start the spinner and stopRefreshing() when
 * their task ends. They must also call super.onCreateOptionsMenu after inflating so the refresh
 * item is captured. It also creates a progress dialog fragment for each screen and offers a no-op
 * onDialogResult hook that dialogs report to.
 */
package it.jalrarel.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.dialog.ProgressDialogFragment;

public abstract class EMuleActivity extends ActionBarActivity {
	/**
	 * Created anew in every onCreate; subclasses' tasks can show it while they work.
	 */
	public ProgressDialogFragment progressDialog;
	
	private MenuItem mRefreshItem;
	/**
	 * Whether the spinner should show; restored in onCreate and applied once the menu exists,
	 * because the item is not available before then.
	 */
	private boolean mRefreshItemActionView = false;

	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		ActionMode mode = super.startSupportActionMode(callback);
		if (mode != null) {
			// Invalidating right away runs the callback's onPrepareActionMode, so the action
			// mode's items are set up as soon as it starts.
			mode.invalidate();
		}
		return mode;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mRefreshItemActionView = savedInstanceState.getBoolean(Constants.Extra.REFRESHING);			
		}
		
		progressDialog = new ProgressDialogFragment();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is written only while the spinner is attached, i.e. a refresh is running; when
		// it is absent, the restore reads false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mRefreshItem != null && mRefreshItem.getActionView() != null) {
				outState.putBoolean(Constants.Extra.REFRESHING, true);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// Null when the subclass's menu has no refresh item; refresh and stopRefreshing then do
		// nothing.
		mRefreshItem = menu.findItem(R.id.action_refresh);
		if (mRefreshItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mRefreshItemActionView) {
				mRefreshItem.setActionView(R.layout.refresh_action_view);
			}
		}			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// When this screen runs in another app's task, as when opened from an ed2k link, the
			// parent stack is rebuilt in a new task. Otherwise CLEAR_TOP with SINGLE_TOP returns
			// to the existing parent instance.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				Intent intent = NavUtils.getParentActivityIntent(this);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				NavUtils.navigateUpTo(this, intent);
			}
			handled = true;
			break;

		case R.id.action_refresh:
			refresh();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void refresh() {		
		if (mRefreshItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mRefreshItem.setActionView(R.layout.refresh_action_view);
			mRefreshItemActionView = true;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void stopRefreshing() {
		if (mRefreshItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mRefreshItemActionView = false;
			mRefreshItem.setActionView(null);
		}
	}
	
	/**
	 * No-op default; screens that open result-returning dialogs override it.
	 */
	public void onDialogResult(int requestCode, int resultCode, Intent data) {
		
	}
}
