/*
 * Fills the status tab with the application name and version, ed2k server and Kad network state,
 * current and maximum transfer speeds, connection and user counts, and total transfer sizes, all
 * read from an EMuleContext. onStart either broadcasts an update request for this tab or redraws
 * from the cached context. refreshContent caches the context, fills each view only when its source
 * value is present, and finally stops the swipe refresh animation. Connection states are
 * recognized by comparing server text against entries of the context's language string table
 * looked up by numeric key.
 */
package it.jalrarel.android.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.MyInfo;
import it.jalrarel.android.bean.SparseStringArrayParcelable;
import it.jalrarel.android.bean.emule.Transfer;

public class InformationSectionFragment extends EMuleFragment {

    /**
     * Inflates without attaching to the container, since the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emule_information,
                container, false);
    }

    @Override
    public void onStart() {
        // The base onStart must run first because it finds the swipe layout that stopRefreshing
        // later uses.
        super.onStart();

        // request refresh to Activity for initial information load
        if (mEMuleContext == null) {
            // With no cached context, broadcast an update request for this tab's position;
            // otherwise redraw from the cache.
            Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
            updateIntent.putExtra(Constants.Extra.CURRENT_TAB_POSITION, Constants.Configuration.INFORMATION_TAB_POSITION);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
        } else
            refreshContent(mEMuleContext);
    }

    /*
     * The parameters server and kad are boolean. The alpha channel starts at 0.1; server=true adds 0.4 and kad=true
     * adds 0.4 to the alpha channel.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setImgAlpha(boolean server, boolean kad) {

        // The view is null before onCreateView or after it is destroyed, so the icon is silently
        // left alone.
        View view = getView();
        if (view == null)
            return;

        ImageView imgStatus = (ImageView)view.findViewById(R.id.imgStatus);
        // Resetting first keeps repeated refreshes from piling up alpha: both flags true give 0.9,
        // one gives 0.5, neither stays 0.1.
        imgStatus.setAlpha(0.1f);
        if (server)
            imgStatus.setAlpha(imgStatus.getAlpha() + 0.4f);
        if (kad)
            imgStatus.setAlpha(imgStatus.getAlpha() + 0.4f);
    }

    @Override
    public void refreshContent(EMuleContext eMuleContext) {
        // The context is cached before the view check, so data arriving while no view exists is
        // drawn on the next onStart.
        mEMuleContext = eMuleContext;

        if (getView() == null)
            return;

        // The context and its transfer must be non-null here, as both are dereferenced without
        // checks.
        Transfer transfer = eMuleContext.getTransfer();

        // The name is shown only when both parts exist, e.g. "Name" and "1.0" become "Name 1.0".
        if (transfer.geteMuleAppName() != null && transfer.getVersion() != null) {
            TextView appName = (TextView)getView().findViewById(R.id.txtAppName);
            appName.setText(new StringBuilder(transfer.geteMuleAppName()).append(' ').append(transfer.getVersion()));
        }

        MyInfo myInfo = eMuleContext.getMyInfo();
        SparseStringArrayParcelable languageStrings = eMuleContext.getLanguageStrings();

        // With no MyInfo the whole network block is skipped, leaving labels and the status icon as
        // they were.
        if (myInfo != null) {
            boolean server = false;
            boolean kad = false;
            if (myInfo.getEd2kNetwork().getStatus() != null) {
                TextView txtStatus = (TextView)getView().findViewById(R.id.txtStatus);
                txtStatus.setText(myInfo.getEd2kNetwork().getStatus());
            }

            if (myInfo.getEd2kNetwork().getID() != null) {
                TextView txtID = (TextView)getView().findViewById(R.id.txtID);
                txtID.setText(myInfo.getEd2kNetwork().getID());
            }

            if (myInfo.getEd2kServer().getName() != null) {
                TextView txtServer = (TextView)getView().findViewById(R.id.txtServer);
                // Shown as the server name followed by its description in parentheses.
                txtServer.setText(myInfo.getEd2kServer().getName() + " (" + myInfo.getEd2kServer().getDescription()
                        + ")");
            }

            if (myInfo.getEd2kServer().getConnection() != null) {
                TextView txtServerConnection = (TextView)getView().findViewById(R.id.txtServerConnection);
                txtServerConnection.setText(myInfo.getEd2kServer().getConnection());
            }

            // The server counts as connected when its connection text matches, ignoring case, the
            // language string keyed 1508 or 228; a null connection leaves it false.
            String c = myInfo.getEd2kServer().getConnection();
            if ((c != null) && (c.equalsIgnoreCase(languageStrings.get(1508))
                    || c.equalsIgnoreCase(languageStrings.get(228)))) {
                server = true;
            }
            if (myInfo.getKadNetwork().getStatus() != null) {
                TextView txtKad = (TextView)getView().findViewById(R.id.txtKad);
                txtKad.setText(myInfo.getKadNetwork().getStatus());
            }
            // Kad counts as connected only when its status matches the language string keyed 163,
            // ignoring case.
            if (myInfo.getKadNetwork().getStatus() != null &&
                    myInfo.getKadNetwork().getStatus().equalsIgnoreCase(languageStrings.get(163))) {
                kad = true;
            }
            if (myInfo.getKadNetwork().getID() != null) {
                TextView txtKadID = (TextView)getView().findViewById(R.id.txtKadID);
                txtKadID.setText(myInfo.getKadNetwork().getID());
            }

            // Networks status
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // View.setAlpha needs API 11, so older devices keep the icon at its layout alpha.
                setImgAlpha(server, kad);
            }
        }

        if (transfer.getCurDownload() != null) {
            TextView txtDownload = (TextView)getView().findViewById(R.id.txtDownload);
            // The label is the current speed's text, a space and the speed unit.
            StringBuilder down = new StringBuilder(transfer.getCurDownload().toString()).append(' ').append(Constants.Configuration.SPEED_UNIT);

            // The maximum is appended in parentheses unless it equals, ignoring case, the language
            // string keyed 556.
            if (transfer.getMaxDownload() != null &&
                    !transfer.getMaxDownload().equalsIgnoreCase(languageStrings.get(556))) {
                down.append(" (").append(transfer.getMaxDownload()).append(')');
            }

            txtDownload.setText(down.toString());

            ProgressBar pgbDownload = (ProgressBar)getView().findViewById(R.id.pgbDownload);

            int limit;
            // A missing, empty or non-numeric limit falls back to the bar's own max, so progress
            // equals the rounded speed.
            if (Utility.isString(transfer.getMaxDownload()) && TextUtils.isDigitsOnly(transfer.getMaxDownload())) {
                limit = Integer.parseInt(transfer.getMaxDownload());
            } else {
                limit = pgbDownload.getMax();
            }

            // Integer arithmetic: current 49.6 rounds to 50, and with bar max 100 and limit 200
            // the progress is 50 * 100 / 200 = 25; the limit > 0 check avoids dividing by zero
            // when the maximum is "0".
            if (limit > 0)
                pgbDownload.setProgress(Math.round(transfer.getCurDownload().floatValue()) * pgbDownload.getMax()
                        / limit);
        }
        if (transfer.getCurUpload() != null) {
            TextView txtUpload = (TextView)getView().findViewById(R.id.txtUpload);
            StringBuilder up = new StringBuilder(transfer.getCurUpload().toString()).append(' ').append(Constants.Configuration.SPEED_UNIT);

            if (transfer.getMaxUpload() != null &&
                    !transfer.getMaxUpload().equalsIgnoreCase(languageStrings.get(556))) {
                up.append(" (").append(transfer.getMaxUpload()).append(')');
            }

            txtUpload.setText(up.toString());

            ProgressBar pgbUpload = (ProgressBar)getView().findViewById(R.id.pgbUpload);

            int limit;
            // Same limit rules as the download bar.
            if (Utility.isString(transfer.getMaxUpload()) && TextUtils.isDigitsOnly(transfer.getMaxUpload())) {
                limit = Integer.parseInt(transfer.getMaxUpload());
            } else {
                limit = pgbUpload.getMax();
            }

            // Example: current 10.2 rounds to 10; with bar max 100 and limit 40 the progress is 10
            // * 100 / 40 = 25.
            if (limit > 0)
                pgbUpload.setProgress(Math.round(transfer.getCurUpload().floatValue()) * pgbUpload.getMax()
                        / limit);
        }
        if (transfer.getMaxConnection() != null) {
            TextView txtActiveConnections = (TextView)getView().findViewById(R.id.txtActiveConnections);
            // The text needs the current count, while the bar below also needs a positive maximum.
            if (transfer.getCurConnection() != null)
                txtActiveConnections.setText(transfer.getCurConnection().toString() + " ("
                        + transfer.getMaxConnection() + ")");
            ProgressBar pgbConnections = (ProgressBar)getView().findViewById(R.id.pgbConnections);
            // Example: 30 current of 500 maximum on a bar of max 100 gives 30 * 100 / 500 = 6.
            if (transfer.getCurConnection() != null && transfer.getMaxConnection() > 0)
                pgbConnections.setProgress((int)(transfer.getCurConnection() * pgbConnections.getMax() / transfer
                        .getMaxConnection()));
        }
        if (transfer.getCurUsers() != null && transfer.getMaxUsers() != null) {
            TextView txtUsers = (TextView)getView().findViewById(R.id.txtUsers);
            // The label is set only when both counts exist.
            txtUsers.setText(transfer.getCurUsers() + " (" + transfer.getMaxUsers() + ")");
        }

        ProgressBar pgbUsers = (ProgressBar)getView().findViewById(R.id.pgbUsers);

        // The users bar sits outside the null check above and moves only when Utility.toQt gives a
        // positive maximum.
        long lmax = Utility.toQt(transfer.getMaxUsers());
        if (lmax > 0)
            pgbUsers.setProgress((int)(Utility.toQt(transfer.getCurUsers()) * pgbUsers.getMax() / lmax));

        // Each total label is filled only when its stats object exists.
        if (transfer.getTransferDownStats() != null) {
            TextView txtTotalDownSize = (TextView)getView().findViewById(R.id.txtTotalDownSize);
            txtTotalDownSize.setText(transfer.getTransferDownStats().getTotalDownSize());
        }
        if (transfer.getTransferDownStats() != null) {
            TextView txtTotalDownCompleted = (TextView)getView().findViewById(R.id.txtTotalDownCompleted);
            txtTotalDownCompleted.setText(transfer.getTransferDownStats().getTotalDownTransferred());
        }
        if (transfer.getTransferUpStats() != null) {
            TextView txtTotalUpTransferred = (TextView)getView().findViewById(R.id.txtTotalUpTransferred);
            txtTotalUpTransferred.setText(transfer.getTransferUpStats().getTotalUpTransferred());
        }

        // Called last so the spinner stops after every view is filled; the early null-view return
        // skips it.
        stopRefreshing();
    }

}
