package it.jalrarel.android.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.NumberPickerPreference;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.emule.Preferences;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * True when the server-side limit categories are shown as well as the general ones.
     */
    private boolean mFull;
    private Preferences mPreferences;
    /**
     * Static so the static summary listener can set it; one flag is shared by every instance of
     * this activity and its fragments.
     */
    private static boolean settingsModified;

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device is older than Honeycomb or is not a tablet.
     */
    private static boolean isSimplePreferences(Context context) {
        // Simple (single-pane) mode applies below Honeycomb or on any device whose isTablet
        // resource is false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when no entry matches, which leaves the summary
                // null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof NumberPickerPreference) {
                // For number picker preferences, append the unit suffix to the value.
                StringBuilder sb = new StringBuilder(stringValue);
                // The unit is chosen by key suffix. A key ending in "kbs" with value 100 shows
                // "100" plus a space and the kbs suffix string; any other key shows the bare
                // number.
                if (preference.getKey().endsWith(Constants.PreferenceKey.SUFFIX_KBS)) {
                    sb.append(' ').append(preference.getContext().getString(R.string.pref_suffix_kbs));
                } else if (preference.getKey().endsWith(Constants.PreferenceKey.SUFFIX_INTERVAL)) {
                    sb.append(' ').append(preference.getContext().getString(R.string.pref_suffix_minutes));
                }
                // Set the summary to reflect the new value.
                preference.setSummary(sb.toString());

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(value.toString());
            }

            // Settings changes are sent when Activity is paused so we record whether a server-side preference has been modified
            if (!preference.getKey().equals(preference.getContext().getString(R.string.general_notification_interval))
                    && !preference.getKey().equals(preference.getContext().getString(R.string.general_notification))
                    && !preference.getKey().equals(preference.getContext().getString(R.string.general_notification_system_actions))
                    && !preference.getKey().equals(preference.getContext().getString(R.string.general_auto_update))) {
                // Only keys other than these four local notification and update settings count as
                // server-side changes.
                settingsModified = true;
            }

            // Returning true lets the new value be persisted; false would discard it.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // NumberPickerPreference values are stored as ints, so they are read with getInt; reading
        // them with getString would throw ClassCastException. CheckBoxPreference values are
        // booleans and get no summary. Showing the stored value is no change, so the modified
        // flag is kept as it was.
        boolean modified = settingsModified;
        if (preference instanceof NumberPickerPreference) {
            // Trigger the listener immediately with the stored int value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getInt(preference.getKey(), 0));
        } else if (!(preference instanceof CheckBoxPreference)) {
            // Trigger the listener immediately with the preference's
            // current value if not CheckBoxPreference.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
        settingsModified = modified;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFull = savedInstanceState.getBoolean(Constants.Extra.PREFERENCES_TYPE);
            mPreferences = savedInstanceState.getParcelable(Constants.Extra.PREFERENCES);
        } else {
            // Full mode is on only when the mode extra is present and equals the full mode; any
            // other value gives the general settings alone.
            mFull = getIntent().hasExtra(Constants.Extra.SETTINGS_ACTIVITY_MODE) && getIntent().getExtras().getInt(Constants.Extra.SETTINGS_ACTIVITY_MODE) == Constants.PreferenceKey.SETTINGS_ACTIVITY_MODE_FULL;
        }
        // mFull must be set before super.onCreate, because PreferenceActivity.onCreate calls
        // onBuildHeaders, which reads mFull to pick the header resource.
        super.onCreate(savedInstanceState);
        // Fetches only in full mode and only when no preferences were restored from the saved
        // state, so a configuration change does not fetch again.
        if (mFull && mPreferences == null) {
            new GetPreferencesTask(this).execute();
        }
        setupActionBar();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean(Constants.Extra.PREFERENCES_TYPE, mFull);
        outState.putParcelable(Constants.Extra.PREFERENCES, mPreferences);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Settings are pushed to the server only when a server-side preference changed, or always
        // on devices below Honeycomb in full mode.
        if (settingsModified) {
            // If setted at least one preference, send updated settings to server
            new SetPreferencesTask(this).execute();
            settingsModified = false;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both settings default to false when never stored.
        boolean autoUpdate = sharedPreferences.getBoolean(getString(R.string.general_auto_update), false);
        boolean notification = sharedPreferences.getBoolean(getString(R.string.general_notification), false);
        // Enable or disable Connectivity Change Receiver settings according to the result of the preferences that manages it
        Utility.setConnectivityChangeReceiverEnableSettings(this, autoUpdate && notification);

        if (autoUpdate) {
            Utility.startAutoUpdate(this);
        } else {
            Utility.stopAutoUpdate(this);
            // When auto-update is off the cached file is removed. delete returns false if the file
            // is absent, which is ignored.
            File cache = new File(getFilesDir(), Constants.FileName.TRANSFER);
            //noinspection ResultOfMethodCallIgnored
            cache.delete();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In full mode the screen is built only once server preferences are held; otherwise
        // GetPreferencesTask builds it after the fetch finishes.
        if (!mFull || mPreferences != null) {
            setupSimplePreferencesScreen();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the fragments listed here may be loaded from headers; a new settings fragment must
        // be added to this list or it will be rejected.
        return BandwidthLimitsPreferenceFragment.class.getName().equals(fragmentName)
                || ConnectionLimitsPreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || SpeedLimitsPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP returns to an existing parent instance instead of stacking a new one
                // on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    private void setupSimplePreferencesScreen() {
        if (isSimplePreferences(this)) {
            // Each addPreferencesFromResource call appends to the same screen, so the order here
            // is the on-screen order: general first, then each category header followed by its own
            // preferences.
            addPreferencesFromResource(R.xml.pref_general);

            if (mFull) {
                PreferenceCategory fakeHeader;
                fakeHeader = new PreferenceCategory(this);
                fakeHeader.setTitle(R.string.pref_header_bandwidth_limits);
                getPreferenceScreen().addPreference(fakeHeader);
                addPreferencesFromResource(R.xml.pref_bandwidth_limits);

                fakeHeader = new PreferenceCategory(this);
                fakeHeader.setTitle(R.string.pref_header_speed_limits);
                getPreferenceScreen().addPreference(fakeHeader);
                addPreferencesFromResource(R.xml.pref_speed_limits);

                fakeHeader = new PreferenceCategory(this);
                fakeHeader.setTitle(R.string.pref_header_connection_limits);
                getPreferenceScreen().addPreference(fakeHeader);
                addPreferencesFromResource(R.xml.pref_connection_limits);
            }

            // Below Honeycomb no summaries are bound, so changes cannot be detected.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (mFull) {
                    // NumberPicker: set max value to 999
                    NumberPickerPreference bd = (NumberPickerPreference) findPreference(getString(R.string.bandwidth_download_kbs));
                    bd.setMaxValue(999);
                    bindPreferenceSummaryToValue(bd);
                    NumberPickerPreference bu = (NumberPickerPreference) findPreference(getString(R.string.bandwidth_upload_kbs));
                    bu.setMaxValue(999);
                    bindPreferenceSummaryToValue(bu);

                    // NumberPicker: set max value to bandwidth limits
                    NumberPickerPreference sd = (NumberPickerPreference) findPreference(getString(R.string.speed_download_kbs));
                    // The speed cap is the bandwidth value read when the screen is built, so bd
                    // and bu must be configured first. For example, bandwidth download 500 limits
                    // speed download to 0..500. Changing the bandwidth later on the same screen
                    // does not move this cap.
                    sd.setMaxValue(bd.getValue());
                    bindPreferenceSummaryToValue(sd);
                    NumberPickerPreference su = (NumberPickerPreference) findPreference(getString(R.string.speed_upload_kbs));
                    su.setMaxValue(bu.getValue());
                    bindPreferenceSummaryToValue(su);

                    // NumberPicker: set max value to 999
                    NumberPickerPreference sf = (NumberPickerPreference) findPreference(getString(R.string.connection_max_sources_file));
                    sf.setMaxValue(999);
                    bindPreferenceSummaryToValue(sf);
                    NumberPickerPreference s = (NumberPickerPreference) findPreference(getString(R.string.connection_max_connections));
                    s.setMaxValue(999);
                    bindPreferenceSummaryToValue(s);
                    NumberPickerPreference s5s = (NumberPickerPreference) findPreference(getString(R.string.connection_max_new_connections_5_secs));
                    s5s.setMaxValue(999);
                    bindPreferenceSummaryToValue(s5s);
                }

                // NumberPicker: set min value to 1 and max value to 12 hours
                NumberPickerPreference ni = (NumberPickerPreference) findPreference(getString(R.string.general_notification_interval));
                ni.setMinValue(1);
                // 720 minutes equals 12 hours; the minimum of 1 keeps the interval from being
                // zero.
                ni.setMaxValue(720);
                bindPreferenceSummaryToValue(ni);

                // Opening the screen alone does not send settings to the server on pause.
                settingsModified = false;
            } else {
                // Changes can't be tracked without the summary listener, so settings are always
                // sent when the screen holds the server's ones
                settingsModified = mFull;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // True only on Honeycomb or later tablets, since isSimplePreferences is false only in that
        // case.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && getResources().getBoolean(R.bool.isTablet)
                && !isSimplePreferences(this);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        if (!isSimplePreferences(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // mFull selects the header set that also lists the server-side limit fragments.
                loadHeadersFromResource(mFull ? R.xml.pref_headers_full : R.xml.pref_headers, target);
            }
        }
    }

    /**
     * Get Preferences from the server.
     */
    class GetPreferencesTask extends EMuleAsyncTask<Void, Preferences> {

        private final ProgressDialog mProgressDialog;

        public GetPreferencesTask(Context context) {
            super(context);
            mProgressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // The connecting dialog stays up until onPostExecute has built the screen.
            Utility.showConnectingDialog(mContext, mProgressDialog);
        }

        @Override
        protected Preferences op(Void... params)
                throws IOException, TimeoutExpiredException, TemplateNotValidException, VersionNotSupportedException,
                TemplateOutdatedException, SessionExpiredException, HttpManagerNotInitializedException {
            return HttpManager.getInstance().getPreferences();
        }

        @Override
        protected void onPostExecute(Preferences result) {
            // A null result still builds the screen below, using whatever values are already
            // stored locally.
            mPreferences = result;

            if (mPreferences != null) {
                // Set key-value pair to default shared preferences
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sp.edit();
                // Only fields the server returned overwrite local values; null fields keep their
                // previous stored value.
                if (mPreferences.getMaxCapDownVal() != null) {
                    editor.putInt(getString(R.string.bandwidth_download_kbs), mPreferences.getMaxCapDownVal());
                }
                if (mPreferences.getMaxCapUpVal() != null) {
                    editor.putInt(getString(R.string.bandwidth_upload_kbs), mPreferences.getMaxCapUpVal());
                }
                if (mPreferences.getMaxDownVal() != null) {
                    editor.putInt(getString(R.string.speed_download_kbs), mPreferences.getMaxDownVal());
                }
                if (mPreferences.getMaxUpVal() != null) {
                    editor.putInt(getString(R.string.speed_upload_kbs), mPreferences.getMaxUpVal());
                }
                if (mPreferences.getMaxSourcesVal() != null) {
                    editor.putInt(getString(R.string.connection_max_sources_file), mPreferences.getMaxSourcesVal());
                }
                if (mPreferences.getMaxConnectionsVal() != null) {
                    editor.putInt(getString(R.string.connection_max_connections), mPreferences.getMaxConnectionsVal());
                }
                if (mPreferences.getMaxConnectionsPer5Val() != null) {
                    editor.putInt(getString(R.string.connection_max_new_connections_5_secs), mPreferences.getMaxConnectionsPer5Val());
                }
                // commit writes synchronously, so the server values are stored before
                // setupSimplePreferencesScreen reads them back when it binds the summaries.
                editor.commit();
            }

            setupSimplePreferencesScreen();

            // Dismissed only after the screen is built, so the user never sees a half-filled list.
            Utility.dismissDialog(mProgressDialog);
        }
    }

    /**
     * Set Preferences to the server.
     */
    class SetPreferencesTask extends EMuleAsyncTask<Void, Preferences> {

        public SetPreferencesTask(Context context) {
            super(context);
        }

        @Override
        protected Preferences op(Void... params)
                throws IOException, TimeoutExpiredException, TemplateNotValidException, VersionNotSupportedException,
                TemplateOutdatedException, SessionExpiredException, HttpManagerNotInitializedException {
            // Get shared preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Set preferences to new emule.Preferences
            Preferences preferences = new Preferences();
            // Keys never stored default to 0. All seven values are sent every time, not only the
            // ones that changed.
            preferences.setMaxCapDownVal(sharedPreferences.getInt(getString(R.string.bandwidth_download_kbs), 0));
            preferences.setMaxCapUpVal(sharedPreferences.getInt(getString(R.string.bandwidth_upload_kbs), 0));
            preferences.setMaxDownVal(sharedPreferences.getInt(getString(R.string.speed_download_kbs), 0));
            preferences.setMaxUpVal(sharedPreferences.getInt(getString(R.string.speed_upload_kbs), 0));
            preferences.setMaxSourcesVal(sharedPreferences.getInt(getString(R.string.connection_max_sources_file), 0));
            preferences.setMaxConnectionsVal(sharedPreferences.getInt(getString(R.string.connection_max_connections), 0));
            preferences.setMaxConnectionsPer5Val(sharedPreferences.getInt(getString(R.string.connection_max_new_connections_5_secs), 0));

            // Returns the server's reply to the update.
            return HttpManager.getInstance().setPreferences(preferences);
        }
    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            // NumberPicker: set min value to 1 and max value to 12 hours
            NumberPickerPreference ni = (NumberPickerPreference) findPreference(getString(R.string.general_notification_interval));
            // Same 1..720 minute range as the single-pane screen.
            ni.setMinValue(1);
            ni.setMaxValue(720);
            // Bind the summaries of NumberPicker to their values.
            bindPreferenceSummaryToValue(ni);
        }
    }

    /**
     * This fragment shows download and upload bandwidth preferences only. It is
     * used when the activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BandwidthLimitsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_bandwidth_limits);

            // NumberPicker: set max value to 999
            NumberPickerPreference bd = (NumberPickerPreference) findPreference(getString(R.string.bandwidth_download_kbs));
            bd.setMaxValue(999);
            bindPreferenceSummaryToValue(bd);
            NumberPickerPreference bu = (NumberPickerPreference) findPreference(getString(R.string.bandwidth_upload_kbs));
            bu.setMaxValue(999);
            bindPreferenceSummaryToValue(bu);
        }
    }

    /**
     * This fragment shows download and upload speed preferences only. It is
     * used when the activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SpeedLimitsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_speed_limits);

            // NumberPicker: set max value to bandwidth download and bandwidth upload
            NumberPickerPreference sd = (NumberPickerPreference) findPreference(getString(R.string.speed_download_kbs));
            // 999 is used when no bandwidth value is stored, matching the bandwidth picker's
            // maximum.
            sd.setMaxValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getString(R.string.bandwidth_download_kbs), 999));
            bindPreferenceSummaryToValue(sd);
            NumberPickerPreference su = (NumberPickerPreference) findPreference(getString(R.string.speed_upload_kbs));
            su.setMaxValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(getString(R.string.bandwidth_upload_kbs), 999));
            bindPreferenceSummaryToValue(su);
        }
    }

    /**
     * This fragment shows connection preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ConnectionLimitsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_connection_limits);

            // NumberPicker: set max value to 999
            NumberPickerPreference sf = (NumberPickerPreference) findPreference(getString(R.string.connection_max_sources_file));
            sf.setMaxValue(999);
            bindPreferenceSummaryToValue(sf);
            NumberPickerPreference s = (NumberPickerPreference) findPreference(getString(R.string.connection_max_connections));
            s.setMaxValue(999);
            bindPreferenceSummaryToValue(s);
            NumberPickerPreference s5s = (NumberPickerPreference) findPreference(getString(R.string.connection_max_new_connections_5_secs));
            s5s.setMaxValue(999);
            bindPreferenceSummaryToValue(s5s);
        }
    }
}
