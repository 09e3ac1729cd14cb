/*
 * Each broadcast runs a background task that logs in if needed and fetches the transfer list. The
 * task then hands the list to local listeners and, when notifications are on, updates a
 * NotificationInfo kept as a JSON file. The NotificationInfo holds the failure count, the last
 * successful fetch time, and the pending completion count and texts. Completed downloads are found
 * by comparing the fresh list with the previous one saved in a transfer file. Enough failures stop
 * auto-update and post a notification whose action broadcasts to RestartReceiver. Dismissing the
 * completion notification broadcasts to NotificationDeleteReceiver, which clears the pending count
 * and texts. onPreExecute must load the info before doInBackground bumps its error count.
 */
package it.jalrarel.android.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.json.JsonObjectParser;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.activity.DownloadDetailsActivity;
import it.jalrarel.android.activity.SplashActivity;
import it.jalrarel.android.bean.NotificationInfo;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.bean.emule.Transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

public class EMuleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast builds a new task. State survives between runs only through the files the
        // task reads and writes.
        TransferTask tt = new TransferTask(context);
        // The category reaches getTransfer as params[0].
        tt.execute(Constants.CategoryCode.ALL);
    }

    /**
     * All three steps use the same mNotificationInfo in order. onPreExecute loads it,
     * doInBackground increments the error count on failure, and onPostExecute updates and saves
     * it.
     */
    class TransferTask extends AsyncTask<Integer, Integer, Transfer> {

        private final Context mContext;
        private final JsonObjectParser mParser;
        private NotificationInfo mNotificationInfo;
        private final File mNotificationInfoFile;

        public TransferTask(Context context) {
            mContext = context;
            mParser = new JsonObjectParser(Utility.JSON_FACTORY);
            mNotificationInfoFile = new File(mContext.getFilesDir(), Constants.FileName.NOTIFICATION_INFO);
        }

        /**
         * The request code is 0 with FLAG_UPDATE_CURRENT. Calls with an equivalent intent
         * therefore share one PendingIntent, and the latest call's extras replace the earlier
         * ones.
         */
        private PendingIntent getResultPendingIntent(Context context, Intent resultIntent) {
            // The stack builder object will contain an artificial back stack for the started Activity.
            // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(SplashActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Override
        protected void onPostExecute(Transfer result) {
            // A null result means the fetch failed, so listeners get nothing. A successful list is
            // broadcast even when notifications are off.
            if (result != null) {
                // Notify the update service
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
                updateIntent.putExtra(Constants.Extra.TRANSFER, result);
                localBroadcastManager.sendBroadcast(updateIntent);
            }

            // check if notification is enabled
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean notification = sp.getBoolean(mContext.getString(R.string.general_notification), false);

            if (notification) {
                // The task gives up only when both hold: at least MAX_CONSECUTIVE_ERRORS failures,
                // and more than MAX_LAST_CONNECTION_ELAPSED (3 hours) since the last successful
                // fetch. For example, 8 failures within 2 hours do not give up.
                if (result == null) {
                    // connection error, check if the server is still reachable
                    if (mNotificationInfo.getConsecutiveErrors() >= Constants.Configuration.MAX_CONSECUTIVE_ERRORS &&
                            (new Date().getTime() - mNotificationInfo.getLastConnectionTimestamp() > Constants.Configuration.MAX_LAST_CONNECTION_ELAPSED)) {
                        // give up
                        Utility.stopAutoUpdate(mContext);
                        // The connectivity receiver is switched off as well, so connectivity
                        // changes cannot restart updates until the user taps the restart action.
                        Utility.setConnectivityChangeReceiverEnableSettings(mContext, false);

                        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent resultIntent = new Intent(mContext, SplashActivity.class);
                        PendingIntent resultPendingIntent = getResultPendingIntent(mContext, resultIntent);
                        Intent i = new Intent(mContext, RestartReceiver.class);
                        // The Restart action sends a broadcast to RestartReceiver, which undoes
                        // this give-up path.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);

                        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
                                .setContentTitle(mContext.getString(R.string.stopping_notifications))
                                .setContentText(mContext.getString(R.string.server_is_unreachable))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentIntent(resultPendingIntent)
                                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                .setTicker(mContext.getString(R.string.server_is_unreachable))
                                .addAction(R.drawable.ic_action_play, mContext.getString(R.string.restart), pendingIntent)
                                .setVibrate(Constants.Configuration.VIBRATE_PATTERN);

                        // fire the notification
                        Notification n = b.build();
                        // Auto-cancel removes the notification once the user taps it.
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        n.flags |= Notification.FLAG_SHOW_LIGHTS;
                        // The stopped notification is the one RestartReceiver cancels. Completion
                        // notifications use their own id, so the two never replace each other.
                        notificationManager.notify(Constants.NotificationId.NOTIFICATION_ID_STOPPED, n);
                    }

                    // save the info
                    try {
                        // The info is saved on every failure, including ones that do not give up.
                        // This keeps the error count incremented in doInBackground for the next
                        // run. A write failure is ignored, and that increment is lost.
                        Utility.saveJsonFile(mNotificationInfo, mNotificationInfoFile);
                    } catch (IOException e) {
                    }
                } else {
                    // everything is ok, reset the consecutive errors counter
                    Transfer oldTransfer = null;

                    // This file holds the transfer list from the last successful run. It is the
                    // baseline the fresh list is compared against.
                    File transferFile = new File(mContext.getFilesDir(), Constants.FileName.TRANSFER);

                    try {
                        // An empty or missing file, or a parse failure, leaves oldTransfer null.
                        // Detection of completed downloads is then skipped for this run, but the
                        // new list is still saved below as the next baseline.
                        if (transferFile.length() > 0) {
                            oldTransfer = mParser.parseAndClose(new FileInputStream(transferFile), Charset.forName(Constants.Configuration.CHARSET), Transfer.class);
                        }
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }

                    // check which transfer is completed
                    int notified = mNotificationInfo.getNotified();
                    // resultIntent stays null unless at least one new completion is found. It is
                    // used only in that case.
                    Intent resultIntent = null;
                    if (oldTransfer != null) {
                        for (DownloadInfo d : result.getTransferDown()) {
                            // Only downloads with a hash and a state that equals STATUS_COMPLETE,
                            // ignoring case, are considered.
                            if (d != null && d.getFilehash() != null && d.getDownState() != null && d.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_COMPLETE)) {
                                boolean found = false;
                                boolean changed = false;

                                // the download was already completed?
                                for (DownloadInfo od : oldTransfer.getTransferDown()) {
                                    // Old and new entries are matched by file hash. The first
                                    // matching old entry ends the search.
                                    if (od != null && od.getFilehash() != null && od.getDownState() != null && d.getFilehash().equals(od.getFilehash())) {
                                        // States are compared exactly, case included. Any
                                        // difference from the old state, such as downloading
                                        // before and complete now, counts as a change.
                                        if (!d.getDownState().equals(od.getDownState())) {
                                            changed = true;
                                        }
                                        found = true;
                                        break;
                                    }
                                }

                                // A completion is reported when the hash is new to the list or its
                                // state has changed. A download that was already complete with the
                                // same state string is skipped.
                                if (!found || changed) {
                                    // notified starts from the saved count, so completions the
                                    // user has not dismissed yet are added to. For example, a
                                    // saved count of 2 plus one new completion gives 3.
                                    notified++;
                                    // format strings
                                    String text = StringEscapeUtils.unescapeHtml(d.getFname());
                                    // Texts build up across runs until NotificationDeleteReceiver
                                    // clears them. The escaped HTML in the file name is decoded
                                    // first.
                                    mNotificationInfo.getText().add(text);

                                    // With exactly one pending completion, tapping opens its
                                    // details. With more, it opens the main screen at the downloads
                                    // tab, completed category.
                                    if (notified == 1) {
                                        resultIntent = new Intent(mContext, DownloadDetailsActivity.class);
                                        resultIntent.putExtra(Constants.Extra.DOWNLOAD_INFO, d);
                                    } else {
                                        resultIntent = new Intent(mContext, SplashActivity.class);
                                        resultIntent.putExtra(Constants.Extra.CURRENT_TAB_POSITION, Constants.Configuration.DOWNLOADS_TAB_POSITION);
                                        resultIntent.putExtra(Constants.Extra.CURRENT_CATEGORY, Constants.CategoryCode.COMPLETED);
                                    }
                                }
                            }
                        }

                        // This holds only when this run found at least one new completion, because
                        // the saved count has not been updated yet.
                        if (notified > mNotificationInfo.getNotified()) {
                            // Index 0 is the earliest text added since the last clearing, not the
                            // newest one.
                            String text = mNotificationInfo.getText().get(0);
                            PendingIntent resultPendingIntent = getResultPendingIntent(mContext, resultIntent);

                            NotificationCompat.Builder b = new NotificationCompat.Builder(mContext)
                                    .setContentTitle(mContext.getString(R.string.download_completed))
                                    .setContentText(text)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentIntent(resultPendingIntent)
                                    .setTicker(text)
                                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                    .setVibrate(Constants.Configuration.VIBRATE_PATTERN);

                            // With more than one pending completion, an inbox-style view lists
                            // every stored text.
                            if (notified > 1) {
                                // change params
                                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                                for (String t : mNotificationInfo.getText()) {
                                    style.addLine(t);
                                }

                                b.setContentIntent(resultPendingIntent);
                                // The title becomes plural, and the number shown is the total
                                // pending count, earlier runs included.
                                b.setContentTitle(mContext.getString(R.string.downloads_completed))
                                        .setNumber(notified);
                                style.setSummaryText(mContext.getString(R.string.app_name));
                                b.setStyle(style);
                            }

                            // fire the notification
                            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification n = b.build();
                            n.flags |= Notification.FLAG_AUTO_CANCEL;
                            n.flags |= Notification.FLAG_SHOW_LIGHTS;

                            Intent i = new Intent(mContext, NotificationDeleteReceiver.class);
                            // Dismissing the notification broadcasts to
                            // NotificationDeleteReceiver, which resets the pending count and
                            // texts. The next completion then starts a fresh list.
                            n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, i, 0);

                            // The fixed id makes each run update the same completion
                            // notification.
                            notificationManager.notify(Constants.NotificationId.NOTIFICATION_ID_COMPLETED, n);
                        }
                    }

                    // save new transfer
                    Utility.saveTransfer(result, transferFile);

                    // save the info
                    mNotificationInfo.setNotified(notified);
                    // A success resets the failure count and records the current time, which
                    // restarts the elapsed-time window used by the give-up check.
                    mNotificationInfo.setConsecutiveErrors(0);
                    mNotificationInfo.setLastConnectionTimestamp(new Date().getTime());
                    try {
                        // A save failure is ignored. The next run then reloads the previous info,
                        // with its old count and timestamp.
                        Utility.saveJsonFile(mNotificationInfo, mNotificationInfoFile);
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A missing file has length 0, so it is treated the same as an empty one and no
                // parse is attempted.
                if (mNotificationInfoFile.length() > 0) {
                    mNotificationInfo = mParser.parseAndClose(new FileInputStream(mNotificationInfoFile), Charset.forName(Constants.Configuration.CHARSET), NotificationInfo.class);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
            // Any load or parse failure falls back to a new NotificationInfo, so the later steps
            // never dereference null.
            if (mNotificationInfo == null) {
                mNotificationInfo = new NotificationInfo();
            }
        }

        @Override
        protected Transfer doInBackground(Integer... params) {
            // Staying null tells onPostExecute that the fetch failed.
            Transfer transfer = null;
            try {
                HttpManager httpManager = HttpManager.getInstance();
                // An existing session of the shared HttpManager is reused and left open. Otherwise
                // the task logs in with the stored server, port and password, and logs out after
                // fetching.
                boolean alreadyLogged = httpManager.isLoggedIn();
                if (!alreadyLogged) {
                    Log.v(Constants.TAG, "EMuleReceiver: logging in...");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String server = prefs.getString(Constants.PreferenceKey.SERVER, null);
                    String port = prefs.getString(Constants.PreferenceKey.PORT, null);
                    String password = prefs.getString(Constants.PreferenceKey.PASSWORD, null);
                    httpManager.login(server, port, password);
                } else {
                    Log.v(Constants.TAG, "EMuleReceiver: already logged in");
                }
                // params[0] is the ALL category code passed in onReceive.
                transfer = httpManager.getTransfer(params[0]);
                if (!alreadyLogged) {
                    httpManager.doSysAct(Constants.Operation.LOGOUT);
                }
            } catch (Exception e) {
                // Any exception counts as one error, including one from login or logout. If logout
                // throws after a successful fetch, transfer is still returned, and onPostExecute
                // then resets the count to 0.
                mNotificationInfo.setConsecutiveErrors(mNotificationInfo.getConsecutiveErrors() + 1);
            }

            return transfer;
        }
    }

    /**
     * Reverses the give-up path: it restarts auto-update, re-enables the connectivity receiver and
     * removes the stopped notification.
     */
    public static class RestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // restart auto-update
            Utility.startAutoUpdate(context);
            Utility.setConnectivityChangeReceiverEnableSettings(context, true);
            // dismiss the notification
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This cancels the id under which the give-up notification was posted.
            nm.cancel(Constants.NotificationId.NOTIFICATION_ID_STOPPED);
        }
    }

    /**
     * This runs when the completion notification is dismissed. It zeroes the pending count and
     * clears the texts in the saved info.
     */
    public static class NotificationDeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reset notification
            File nif = new File(context.getFilesDir(), Constants.FileName.NOTIFICATION_INFO);

            // If there is no file, there is nothing to reset.
            if (nif.exists()) {
                JsonObjectParser p = new JsonObjectParser(Utility.JSON_FACTORY);
                try {
                    // A parse or save failure is swallowed and the file is left as it was.
                    NotificationInfo ni = p.parseAndClose(new FileInputStream(nif), Charset.forName(Constants.Configuration.CHARSET), NotificationInfo.class);
                    if (ni != null) {
                        ni.setNotified(0);
                        ni.getText().clear();
                        Utility.saveJsonFile(ni, nif);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
