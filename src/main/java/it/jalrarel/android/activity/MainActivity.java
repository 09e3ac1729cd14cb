/*
 * Hosts a three-tab screen (information, downloads, uploads) in which a ViewPager and the
 * action-bar tabs are kept in step, and every page fragment is fed one shared context object. Data
 * arrives through a local broadcast handled by UpdatesReceiver. That receiver replaces or patches
 * the context, pushes it into the live fragments and, when notifications are on, saves the
 * transfer in the background. onCreate either rebroadcasts a context it was handed or starts a
 * TransferTask to fetch one. Menu items launch other activities or open a confirmation dialog
 * whose result returns to onDialogResult, which runs SysActTask and ends on the login screen.
 */
package it.jalrarel.android.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.NotificationInfo;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.dialog.AlertDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.fragment.DownloadsSectionFragment;
import it.jalrarel.android.fragment.EMuleFragment;
import it.jalrarel.android.fragment.InformationSectionFragment;
import it.jalrarel.android.fragment.UploadsSectionFragment;
import it.jalrarel.android.task.EMuleAsyncTask;
import it.jalrarel.android.task.TransferTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends EMuleActivity implements ActionBar.TabListener {
    /**
     * Default shared preferences: read for the auto-update, notification and system-actions flags,
     * and edited on logout to drop the stored password.
     */
    private SharedPreferences mSharedPreferences;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Shared state for all pages: null until a context arrives from the launching intent, the
     * saved state or a broadcast; a CONTEXT broadcast replaces it whole and a TRANSFER broadcast
     * patches it.
     */
    private EMuleContext mEMuleContext;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so updates reach this activity for its
     * whole lifetime, whether paused or not.
     */
    private UpdatesReceiver mUpdatesReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mUpdatesReceiver = new UpdatesReceiver();
        // Registration must come before the broadcast near the end of onCreate so that this
        // activity's own receiver handles it; LocalBroadcastManager delivers asynchronously on the
        // main thread, so onReceive runs only after onCreate returns.
        mLocalBroadcastManager.registerReceiver(
                mUpdatesReceiver,
                new IntentFilter(Constants.Extra.UPDATE_RECEIVER_ACTION)
        );
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // Tabs and pager are linked both ways: onTabSelected moves the pager, and the page-change
        // listener below moves the selected tab.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Create the adapter that will return a fragment for each of the primary sections
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // When swiping between different sections, select the corresponding tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by the adapter.
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the stopped notification on entry.
        nm.cancel(Constants.NotificationId.NOTIFICATION_ID_STOPPED);
        // A context in the intent wins over saved state. Its extras are removed once read, so
        // later reads of getIntent() in this instance do not apply them again; a missing
        // CURRENT_CATEGORY falls back to category 0.
        if (getIntent().hasExtra(Constants.Extra.CONTEXT)) {
            mEMuleContext = getIntent().getParcelableExtra(Constants.Extra.CONTEXT);
            getIntent().removeExtra(Constants.Extra.CONTEXT);
            if (mEMuleContext != null)
                mEMuleContext.setCurrentCategory(getIntent().getIntExtra(Constants.Extra.CURRENT_CATEGORY, 0));
            getIntent().removeExtra(Constants.Extra.CURRENT_CATEGORY);
        } else if (savedInstanceState != null) {
            mEMuleContext = savedInstanceState.getParcelable(Constants.Extra.CONTEXT);
            // Only this branch restores the tab from saved state; with an intent context, the tab
            // comes solely from the intent check below.
            mViewPager.setCurrentItem(savedInstanceState.getInt(Constants.Extra.CURRENT_TAB_POSITION));
        } else
            mEMuleContext = null;
        // Runs after every branch, so a tab position carried by the intent overrides one restored
        // from saved state.
        if (getIntent().hasExtra(Constants.Extra.CURRENT_TAB_POSITION)) {
            mViewPager.setCurrentItem(getIntent().getIntExtra(Constants.Extra.CURRENT_TAB_POSITION, 0));
            getIntent().removeExtra(Constants.Extra.CURRENT_TAB_POSITION);
        }
        // With a context in hand, it is rebroadcast so that UpdatesReceiver fills the pages and
        // then dismisses the progress dialog shown just before. With none, a TransferTask fetches
        // all categories using the same dialog.
        if (mEMuleContext != null) {
            progressDialog.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_PROGRESS);
            Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
            updateIntent.putExtra(Constants.Extra.CONTEXT, mEMuleContext);
            mLocalBroadcastManager.sendBroadcast(updateIntent);
            // A template reporting any version other than the current one gets a warning.
            // REQUEST_HELP makes a confirming result open HelpActivity; the "close" op in params is
            // not read on that path.
            if (mEMuleContext.getTemplateInfo() != null && mEMuleContext.getTemplateInfo().getTmplVersion() != Constants.Configuration.TEMPLATE_CURRENT_VERSION) {
                Bundle params = new Bundle();
                params.putString(Constants.Extra.OPERATION, Constants.Operation.CLOSE);
                AlertDialogFragment adf = AlertDialogFragment.newInstance(
                        null,
                        getString(R.string.warning_template_old_version),
                        getString(R.string.help),
                        getString(R.string.cancel),
                        params);
                adf.setActivityRequestCode(Constants.Code.REQUEST_HELP);
                adf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_HELP);
            }
        } else
            new TransferTask(this, mEMuleContext, progressDialog).execute(Constants.CategoryCode.ALL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity and keep writing to its fields.
        mLocalBroadcastManager.unregisterReceiver(mUpdatesReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate only when the relaunching intent has no CONTEXT extra; a null
        // context is saved as null and leads to a fresh TransferTask there.
        outState.putParcelable(Constants.Extra.CONTEXT, mEMuleContext);
        outState.putInt(Constants.Extra.CURRENT_TAB_POSITION, mViewPager.getCurrentItem());
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
        // The menu depends on the context and on preferences, so it is rebuilt through
        // onCreateOptionsMenu on every tab change.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags default to false when unset. The connectivity receiver setting is applied
        // only while auto update is on; with auto update off, neither is touched here.
        boolean autoUpdate = mSharedPreferences.getBoolean(getString(R.string.general_auto_update), false);
        if (autoUpdate) {
            Utility.startAutoUpdate(this);
            boolean notification = mSharedPreferences.getBoolean(getString(R.string.general_notification), false);
            Utility.setConnectivityChangeReceiverEnableSettings(this, notification);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background updates keep running past a pause only when notifications are enabled;
        // otherwise they stop here and onResume may start them again.
        if (!mSharedPreferences.getBoolean(getString(R.string.general_notification), false))
            Utility.stopAutoUpdate(this);
        // Dismissed here as well as in UpdatesReceiver, so a pause during the first load leaves no
        // progress dialog showing.
        Utility.dismissDialog(progressDialog);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.emule_menu, menu);
        // Search and graphs need the current template version or above. Statistics additionally
        // depends on a build-time resource flag.
        if (mEMuleContext != null && mEMuleContext.getTemplateInfo() != null && mEMuleContext.getTemplateInfo().getTmplVersion() >= Constants.Configuration.TEMPLATE_CURRENT_VERSION) {
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_graphs).setVisible(true);
            if (getResources().getBoolean(R.bool.statisticsEnabled))
                menu.findItem(R.id.action_statistics).setVisible(true);
        }
        // The system actions group is made visible only when its preference is set; otherwise it
        // keeps the visibility the inflated menu gives it.
        if (mSharedPreferences != null && mSharedPreferences.getBoolean(getString(R.string.general_notification_system_actions), false))
            menu.setGroupVisible(R.id.sys_act_group, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void refresh() {
        super.refresh();
        // Unlike the first load in onCreate, no progress dialog is passed, and the current
        // context, possibly null, goes to the task as is.
        new TransferTask(this, mEMuleContext, null).execute(Constants.CategoryCode.ALL);
    }

    /**
     * FragmentPagerAdapter tags each page fragment as "android:switcher:" + pager id + ":" +
     * position, so position 1 looks up "android:switcher:<pager id>:1". This returns null for a
     * page not yet instantiated; the cast holds because getItem creates only subclasses of the
     * cast type.
     */
    private EMuleFragment findFragmentByPosition(int position) {
        return (EMuleFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is the confirming button. REQUEST_OPERATION covers close, reboot and
        // shutdown. Background updates and the connectivity receiver are switched off first,
        // because SysActTask always ends on the login screen.
        if (resultCode == Constants.Code.RESULT_OK) {
            if (requestCode == Constants.Code.REQUEST_OPERATION) {
                Utility.stopAutoUpdate(this);
                Utility.setConnectivityChangeReceiverEnableSettings(this, false);
                // data must carry the OPERATION extra; a null data here would throw before the
                // task starts.
                new SysActTask(this).execute(data.getStringExtra(Constants.Extra.OPERATION));
            } else if (requestCode == Constants.Code.REQUEST_HELP) {
                Intent i = new Intent(this, HelpActivity.class);
                startActivity(i);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false after starting another activity or showing the credits, and true when
        // logout or a confirmation dialog handled the item here; unknown ids are passed to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                i.putExtra(Constants.Extra.SETTINGS_ACTIVITY_MODE, Constants.PreferenceKey.SETTINGS_ACTIVITY_MODE_FULL);
                startActivity(i);
                result = false;
                break;
            case R.id.action_logout:
                Utility.stopAutoUpdate(this);
                Utility.setConnectivityChangeReceiverEnableSettings(this, false);
                // commit writes synchronously, so the saved password is removed before the logout
                // request is sent.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.remove(Constants.PreferenceKey.PASSWORD);
                editor.commit();
                new SysActTask(this).execute(Constants.Operation.LOGOUT);
                break;
            case R.id.action_search:
                Intent j = new Intent(this, SearchActivity.class);
                // The context is not null here because the search item is made visible only when a
                // context with template info exists.
                j.putExtra(Constants.Extra.CATEGORIES, mEMuleContext.getCategories());
                startActivity(j);
                result = false;
                break;
            case R.id.action_statistics:
                Intent k = new Intent(this, StatisticsActivity.class);
                startActivity(k);
                result = false;
                break;
            case R.id.action_graphs:
                Intent m = new Intent(this, GraphsActivity.class);
                startActivity(m);
                result = false;
                break;
            // Close, reboot and shutdown share one pattern: a confirmation dialog with the same
            // request code and tag, differing only in the OPERATION value that SysActTask sends
            // after confirmation.
            case R.id.action_close: {
                Bundle params = new Bundle();
                params.putString(Constants.Extra.OPERATION, Constants.Operation.CLOSE);
                AlertDialogFragment adf = AlertDialogFragment.newInstance(
                        getString(R.string.close_emule),
                        getString(R.string.are_you_sure),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        params);
                adf.setActivityRequestCode(Constants.Code.REQUEST_OPERATION);
                adf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_OPERATION);
                break;
            }

            case R.id.action_reboot: {
                Bundle params = new Bundle();
                params.putString(Constants.Extra.OPERATION, Constants.Operation.REBOOT);
                AlertDialogFragment adf = AlertDialogFragment.newInstance(
                        getString(R.string.reboot),
                        getString(R.string.are_you_sure),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        params);
                adf.setActivityRequestCode(Constants.Code.REQUEST_OPERATION);
                adf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_OPERATION);
                break;
            }
            case R.id.action_shutdown: {
                Bundle params = new Bundle();
                params.putString(Constants.Extra.OPERATION, Constants.Operation.SHUTDOWN);
                AlertDialogFragment adf = AlertDialogFragment.newInstance(
                        getString(R.string.shutdown),
                        getString(R.string.are_you_sure),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        params);
                adf.setActivityRequestCode(Constants.Code.REQUEST_OPERATION);
                adf.show(getSupportFragmentManager(), Constants.FragmentTag.ALERT_DIALOG_OPERATION);
                break;
            }
            case R.id.action_credits:
                CreditsDialog cd = new CreditsDialog();
                cd.show(getSupportFragmentManager(), null);
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Static, so the framework can recreate the fragment without an enclosing activity instance.
     */
    public static class CreditsDialog extends DialogFragment {
        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_credits, null);
            TextView txtCredits = (TextView) view.findViewById(R.id.txtCredits);
            // Html.fromHtml renders the markup in the credits string resource, so any HTML
            // formatting in it appears styled instead of as raw tags.
            txtCredits.setText(Html.fromHtml(getString(R.string.credits_libraries)));
            builder.setView(view)
                    .setTitle(R.string.action_credits)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back is acted on when the key is released, and that event is
                            // consumed; the press itself returns false and is left to default
                            // handling.
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                                getDialog().dismiss();
                                return true;
                            }
                            return false;
                        }
                    });

            AlertDialog dialog = builder.create();
            // Only the OK button or Back closes the dialog; touches outside it are ignored.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setInverseBackgroundForced(true);
            // Keeps this fragment instance across configuration changes instead of recreating it.
            setRetainInstance(true);
            return dialog;
        }
    }

    /**
     * Non-static because getPageTitle uses the activity's getString.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            EMuleFragment fragment = null;
            // Only the three tab position constants produce a page, and any other position returns
            // null. getCount must therefore match the number of cases, and the constants must
            // cover positions 0 through getCount() - 1.
            switch (position) {
                case Constants.Configuration.INFORMATION_TAB_POSITION:
                    fragment = new InformationSectionFragment();
                    break;
                case Constants.Configuration.DOWNLOADS_TAB_POSITION:
                    fragment = new DownloadsSectionFragment();
                    break;
                case Constants.Configuration.UPLOADS_TAB_POSITION:
                    fragment = new UploadsSectionFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the device's default locale, so a language with its own
            // casing rules changes the displayed text.
            Locale l = Locale.getDefault();
            String s = null;
            switch (position) {
                case Constants.Configuration.INFORMATION_TAB_POSITION:
                    s = getString(R.string.title_sectionInformation).toUpperCase(l);
                    break;
                case Constants.Configuration.DOWNLOADS_TAB_POSITION:
                    s = getString(R.string.title_sectionDownloads).toUpperCase(l);
                    break;
                case Constants.Configuration.UPLOADS_TAB_POSITION:
                    s = getString(R.string.title_sectionUploads).toUpperCase(l);
                    break;
            }
            return s;
        }
    }

    /**
     * Persists a transfer and records a successful contact off the main thread; UpdatesReceiver
     * starts it only for a full context with notifications enabled.
     */
    private class SaveReceiverTransferTask extends AsyncTask<Transfer, Void, Void> {
        @Override
        protected Void doInBackground(Transfer... params) {
            // execute must be called with at least one transfer; only params[0] is saved.
            Utility.saveTransfer(params[0], new File(getFilesDir(), Constants.FileName.TRANSFER));
            NotificationInfo ni = new NotificationInfo();
            // A successful update resets the error count to 0 and stamps the current time in
            // milliseconds since the epoch.
            ni.setConsecutiveErrors(0);
            ni.setLastConnectionTimestamp(new Date().getTime());
            // A failure to write the notification info is swallowed, and the transfer file written
            // above stays as is.
            try {
                Utility.saveJsonFile(ni, new File(getFilesDir(), Constants.FileName.NOTIFICATION_INFO));
            } catch (IOException e) {
                // Do nothing
            }
            return null;
        }
    }

    /**
     * Handles "it.jalrarel.android.update_action" broadcasts. An error extra only stops the refresh
     * indicators. Otherwise a full context replaces mEMuleContext, while a transfer-only update
     * patches the current context and is dropped if there is none yet.
     */
    class UpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On error, only the refresh indicators of live pages stop and the context is left
            // unchanged; the dialog dismissal and stopRefreshing at the end still run.
            if (intent.hasExtra(Constants.Extra.ERROR)) {
                for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                    EMuleFragment f = findFragmentByPosition(i);
                    if (f != null && !f.isDetached())
                        f.stopRefreshing();
                }
            } else {
                // Set only for a full context and only when notifications are on; transfer-only
                // patches are never saved.
                boolean save = false;
                if (intent.hasExtra(Constants.Extra.CONTEXT)) {
                    // If the extra holds null, the context becomes null and the refresh below is
                    // skipped.
                    mEMuleContext = intent.getParcelableExtra(Constants.Extra.CONTEXT);
                    save = mSharedPreferences.getBoolean(getString(R.string.general_notification),
                            false);
                } else if (mEMuleContext != null && intent.hasExtra(Constants.Extra.TRANSFER))
                    mEMuleContext.setTransfer(intent.getParcelableExtra(Constants.Extra.TRANSFER));
                if (mEMuleContext != null) {
                    // The default is -1: without a tab extra, every live page is refreshed; with a
                    // value such as 2, only the fragment at position 2 is refreshed.
                    int tab = intent.getIntExtra(Constants.Extra.CURRENT_TAB_POSITION, -1);
                    if (tab > -1) {
                        EMuleFragment f = findFragmentByPosition(tab);
                        if (f != null && !f.isDetached())
                            f.refreshContent(mEMuleContext);
                    } else {
                        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                            EMuleFragment f = findFragmentByPosition(i);
                            if (f != null && !f.isDetached())
                                f.refreshContent(mEMuleContext);
                        }
                    }
                    // Saving happens after the pages have been refreshed and runs on a background
                    // thread.
                    if (save)
                        new SaveReceiverTransferTask().execute(mEMuleContext.getTransfer());
                }
            }
            // Runs on every path, including errors and dropped transfer updates, so the first-load
            // dialog and the activity's refresh state always end.
            Utility.dismissDialog(progressDialog);
            stopRefreshing();
        }
    }

    /**
     * Sends one operation string (close, reboot, shutdown or logout) through HttpManager on a
     * background thread, then switches to the login screen.
     */
    class SysActTask extends EMuleAsyncTask<String, Void> {
        public SysActTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Void result) {
            // finish removes this activity, so Back from the login screen does not return here.
            Intent i = new Intent(mContext, LoginActivity.class);
            startActivity(i);
            finish();
            super.onPostExecute(result);
        }

        @Override
        protected Void op(String... params) throws IOException, TimeoutExpiredException, TemplateNotValidException,
                HttpManagerNotInitializedException {
            // Only params[0] is sent, so callers pass exactly one operation.
            HttpManager.getInstance().doSysAct(params[0]);
            return null;
        }
    }
}
