/*
 * Holds the app's shared constants, grouped into static nested classes by concern: screen request
 * and result codes, category codes, download and search vocabulary, operation names, sort orders,
 * dialog tags, file and preference names, page template markers, intent extra keys, notification
 * ids and configuration limits. None of the classes has methods. Other code compares values
 * against these fields or uses them as keys, so changing a value changes every place that reads
 * it.
 */
package it.jalrarel.android;

public final class Constants {

    public static final String TAG = "it.jalrarel.android";

    /**
     * Request and result codes passed between screens. They are the app's own numbers. Android's
     * Activity.RESULT_OK is -1, which equals ERROR_GENERIC here, while this RESULT_OK is 4, so a
     * check against one constant does not match the other.
     */
    public static final class Code {
        public static final int REQUEST_ADD_LINK = 2;
        public static final int REQUEST_OPERATION = 3;
        public static final int RESULT_OK = 4;
        public static final int RESULT_KO = 5;
        public static final int REQUEST_HELP = 7;
        public static final int ERROR_GENERIC = -1;
    }

    /**
     * DEFAULT and ALL share the value 0, so they cannot be told apart by value, and a switch
     * cannot have a case for each. Every other code is negative and unique, running from -1 down
     * to -15. NO_CATEGORY sits far below at -999, so it collides with none of them.
     */
    public static final class CategoryCode {
        public static final int DEFAULT = 0;
        public static final int UNCATEGORIZED = -1;
        public static final int INCOMPLETE = -2;
        public static final int COMPLETED = -3;
        public static final int WAITING = -4;
        public static final int DOWNLOADING = -5;
        public static final int ERRONEOUS = -6;
        public static final int PAUSED = -7;
        public static final int EVER_SEEN_COMPLETE = -8;
        public static final int VIDEO = -9;
        public static final int AUDIO = -10;
        public static final int ARCHIVE = -11;
        public static final int CD_IMAGE = -12;
        public static final int DOCUMENT = -13;
        public static final int PICTURE = -14;
        public static final int PROGRAM = -15;
        public static final int ALL = 0;
        public static final int NO_CATEGORY = -999;
    }

    public static final class DownloadProperty {
        /**
         * The six statuses and three priorities are distinct lower-case strings, so they must be
         * copied exactly when compared.
         */
        public static final String STATUS_DOWNLOADING = "downloading";
        public static final String STATUS_COMPLETE = "complete";
        public static final String STATUS_WAITING = "waiting";
        public static final String STATUS_PAUSED = "paused";
        public static final String STATUS_ERROR = "error";
        public static final String STATUS_STOPPED = "stopped";

        public static final String PRIORITY_NORMAL = "normal";
        public static final String PRIORITY_LOW = "low";
        public static final String PRIORITY_HIGH = "high";
    }

    public static final class SearchProperty {
        /**
         * The method names are lower case while the type strings start with a capital letter, so
         * each spelling must match exactly.
         */
        public static final String METHOD_GLOBAL = "global";
        public static final String METHOD_SERVER = "server";
        public static final String METHOD_KAD = "kademlia";
        public static final String TYPE_AUDIO = "Audio";
        public static final String TYPE_VIDEO = "Video";
        public static final String TYPE_PICTURE = "Image";
        public static final String TYPE_DOCUMENT = "Doc";
        public static final String TYPE_PROGRAM = "Pro";
        public static final String TYPE_CD_IMAGE = "Iso";
        public static final String TYPE_ARCHIVE = "Archive";
    }

    public static final class Operation {
        /**
         * Operation names are lower-case strings. Each PRIO_ value joins the prefix "prio" with a
         * priority word.
         */
        public static final String START = "start";
        public static final String STOP = "stop";
        public static final String PAUSE = "pause";
        public static final String RESUME = "resume";
        public static final String CANCEL = "cancel";
        public static final String CLOSE = "close";
        public static final String PRIO_AUTO = "prioauto";
        public static final String PRIO_HIGH = "priohigh";
        public static final String PRIO_NORMAL = "prionormal";
        public static final String PRIO_LOW = "priolow";
        public static final String SHUTDOWN = "shutdown";
        public static final String REBOOT = "reboot";
        public static final String LOGOUT = "logout";
        public static final String REFRESH = "";
    }

    public static final class ListOrder {
        /**
         * Sort orders are numbered 1 to 6. No order uses 0, so a zero value matches none of them.
         */
        public static final int NAME = 1;
        public static final int STATE = 2;
        public static final int SIZE = 3;
        public static final int PROGRESS = 4;
        public static final int SOURCES = 5;
        public static final int SPEED = 6;
    }

    public static final class FragmentTag {
        /**
         * Each dialog tag is distinct, so a lookup by tag finds only one kind of dialog.
         */
        public static final String ALERT_DIALOG_ADD_LINK = "add_link";
        public static final String ALERT_DIALOG_ADD_DOWNLOAD = "add_download";
        public static final String ALERT_DIALOG_OPERATION = "doop";
        public static final String ALERT_DIALOG_CHANGE_PRIORITY = "priorities";
        public static final String ALERT_DIALOG_PROGRESS = "progress";
        public static final String ALERT_DIALOG_HELP = "help";
    }

    public static final class FileName {
        /**
         * These are bare file names with no directory part, so the caller must supply the
         * location.
         */
        public static final String CATEGORIES = "categories.json";
        public static final String HISTORY = "history.json";
        public static final String TRANSFER = "transfer.json";
        public static final String NOTIFICATION_INFO = "notification.json";
        public static final String LCID = "lcid.properties";
    }

    public static final class PreferenceKey {
        public static final String SERVER = "server";
        public static final String PORT = "port";
        public static final String PASSWORD = "password";
        public static final String SHOW_HELP = "show_help";
        /**
         * Unlike its neighbours, this is an int value rather than a key string.
         */
        public static final int SETTINGS_ACTIVITY_MODE_FULL = 1;
        public static final String SUFFIX_KBS = "kbs";
        public static final String SUFFIX_INTERVAL = "interval";
    }

    public static final class Template {
        /**
         * Template kinds are 0 for lite and 1 for full.
         */
        public static final int TYPE_LITE = 0;
        public static final int TYPE_FULL = 1;
        public static final String SECTION_NOJSON = "NOJSON";
        /**
         * "ENDNOJSON" contains "NOJSON" as a substring, so a plain indexOf search for the start
         * marker can also match inside the end marker.
         */
        public static final String SECTION_NOJSON_END = "ENDNOJSON";
        public static final String SECTION_MYINFO = "MyInfoLog";
        public static final String SECTION_SEARCH_RESULT = "#SearchResult#";
        public static final String STATISTICS_NAME = "stats2";
        public static final String EMRC_DIV_ID = "emrc-info";
        public static final String EMRC_DIV_LOGIN_NAME = "login";
        public static final String FIELD_NAME_DOWNSTATE = "DownState";
        public static final String FIELD_NAME_TRANSFERDOWN = "TransferDown";
        public static final String CATBOX_VALUE_NAME = "transfer_down_header_catbox_value";
        public static final String LOGIN_ACCESS_DENIED_MESSAGE = "Access denied!";
        public static final String FIELD_NAME_FILEHASH = "filehash";
    }

    public static final class Extra {
        /**
         * Each key is prefixed with the package name, following the Android convention for extras,
         * so it does not collide with keys from other apps.
         */
        public static final String DOWNLOAD_INFO = "it.jalrarel.android.download_bundle";
        public static final String CONTEXT = "it.jalrarel.android.context_bundle";
        public static final String ALERT_DIALOG_PARAMETERS = "it.jalrarel.android.parameters";
        public static final String ALERT_DIALOG_MESSAGE = "it.jalrarel.android.message";
        public static final String ALERT_DIALOG_TITLE = "it.jalrarel.android.title";
        public static final String ALERT_DIALOG_POSITIVE_CAPTION = "it.jalrarel.android.positive_caption";
        public static final String ALERT_DIALOG_NEGATIVE_CAPTION = "it.jalrarel.android.negative_caption";
        public static final String UPDATE_RECEIVER_ACTION = "it.jalrarel.android.update_action";
        public static final String OPERATION = "it.jalrarel.android.op";
        public static final String REFRESHING = "it.jalrarel.android.refresh_item_bundle";
        public static final String SEARCH_RESULT = "it.jalrarel.android.search_result_bundle";
        public static final String PREFERENCES = "it.jalrarel.android.preferences";
        public static final String CATEGORIES = "it.jalrarel.android.categories_bundle";
        public static final String PREFERENCES_TYPE = "it.jalrarel.android.pref_type";
        public static final String GRAPHS_DATA = "it.jalrarel.android.graphs_data";
        public static final String STATISTICS = "it.jalrarel.android.statistics";
        public static final String SETTINGS_ACTIVITY_MODE = "it.jalrarel.android.settings_activity_mode";
        public static final String CURRENT_TAB_POSITION = "it.jalrarel.android.current_tab_position_bundle";
        public static final String LIST_ORDER = "it.jalrarel.android.order_bundle";
        public static final String CURRENT_CATEGORY = "it.jalrarel.android.current_category_bundle";
        public static final String ERROR = "it.jalrarel.android.error_bundle";
        public static final String TRANSFER = "it.jalrarel.android.transfer_bundle";
        public static final String ED2K_LINK = "it.jalrarel.android.ed2k_link";
        public static final String FILE_HASH = "it.jalrarel.android.file_hash";
        public static final String FILE_HASH_ARRAY = "it.jalrarel.android.file_hash_array";
    }

    public static final class NotificationId {
        /**
         * Android replaces a posted notification with a new one that has the same id. Because
         * these two ids differ, the completed and stopped notices can be shown side by side.
         */
        public static final int NOTIFICATION_ID_COMPLETED = 0;
        public static final int NOTIFICATION_ID_STOPPED = 1;
    }

    public static final class Configuration {
        public static final String CHARSET = "UTF-8";
        public static final String PROTOCOL = "http://";
        public static final int[] TEMPLATE_SUPPORTED_VERSIONS = {3, 4, 5};
        /**
         * The current version, 5, is also the last entry of the supported list.
         */
        public static final int TEMPLATE_CURRENT_VERSION = 5;
        public static final String[] EMULE_VERSION_SUPPORTED = {"0.50a", "0.50b BETA1"};
        public static final String[] EMULE_APPNAME_SUPPORTED = {"eMule"};
        /**
         * The ids are kept as boxed Integer objects and are listed in ascending order.
         */
        public static final Integer[] LANGUAGE_STRING_ID_USED = {163, 201, 202, 228, 261, 298, 340, 354, 421, 487, 556, 773, 813, 861, 1059, 1508};
        public static final int MAX_CONSECUTIVE_ERRORS = 5;
        /**
         * 3 * 3600 * 1000 gives 10,800,000 milliseconds, which is three hours. The L suffix makes
         * the final multiplication long.
         */
        public static final long MAX_LAST_CONNECTION_ELAPSED = 3 * 3600 * 1000L;
        public static final String SPEED_UNIT = "KB/s";
        /**
         * Tab positions are 0, 1 and 2, in display order.
         */
        public static final int INFORMATION_TAB_POSITION = 0;
        public static final int DOWNLOADS_TAB_POSITION = 1;
        public static final int UPLOADS_TAB_POSITION = 2;
        /**
         * Read as an Android vibration pattern, the first value is the delay before vibrating and
         * the second is the time on. This pattern starts at once and vibrates for 500 ms.
         */
        public static final long[] VIBRATE_PATTERN = {0, 500};
    }

}
