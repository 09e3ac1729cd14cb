package it.jalrarel.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.bean.EMuleContext;
import it.jalrarel.android.bean.emule.UploadInfo;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class UploadsSectionFragment extends EMuleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emule_uploads, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // request refresh to Activity for initial information load
        if (mEMuleContext == null) {
            Intent updateIntent = new Intent(Constants.Extra.UPDATE_RECEIVER_ACTION);
            updateIntent.putExtra(Constants.Extra.CURRENT_TAB_POSITION, Constants.Configuration.UPLOADS_TAB_POSITION);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
        } else
            refreshContent(mEMuleContext);
    }

    @Override
    public void refreshContent(EMuleContext eMuleContext) {
        mEMuleContext = eMuleContext;

        if (getView() == null)
            return;

        // The list is found through the Activity rather than this fragment's own view.
        ListView main = (ListView)getActivity().findViewById(R.id.fragment_emule_uploads_list);

        List<UploadInfo> uploadInfo = eMuleContext.getTransfer().getTransferUp();
        if (uploadInfo != null) {
            // Removes entries without a file name in place, which changes the list held by the
            // context. i-- revisits the index that the next element shifts into. For example,
            // removing index 1 of three entries moves the third entry to index 1, which is checked
            // next.
            for (int i = 0; i < uploadInfo.size(); i++) {
                UploadInfo info = uploadInfo.get(i);
                if (info.getFileName() == null) {
                    uploadInfo.remove(i--);
                }
            }
            // A new adapter is built on every refresh, and it shares the filtered list instead of
            // copying it.
            UploadInfoAdapter uploadInfoAdapter = new UploadInfoAdapter(getActivity(),
                    R.layout.upload_status, uploadInfo);
            main.setAdapter(uploadInfoAdapter);
        }

        stopRefreshing();
    }

    /**
     * Static, so a holder keeps no reference to the fragment; it is stored as the row's tag.
     */
    static class ViewHolder {

        TextView txtFileName;

        TextView txtUserName;

        TextView txtSpeed;

        TextView txtClientSoftV;

        TextView txtSessionRatio;
    }

    class UploadInfoAdapter extends ArrayAdapter<UploadInfo> {

        /**
         * The same list is passed to super, so getCount and get(position) always agree.
         */
        private final List<UploadInfo> mUploadInfo;

        public UploadInfoAdapter(Context context, int resource, List<UploadInfo> uploadInfo) {
            super(context, resource, uploadInfo);
            mUploadInfo = uploadInfo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder viewHolder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                // Rows use R.layout.upload_status, matching the resource given to the constructor;
                // the holder's ids must exist there.
                convertView = View.inflate(getActivity(), R.layout.upload_status, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                viewHolder = new ViewHolder();
                viewHolder.txtFileName = (TextView)convertView.findViewById(R.id.txtFileName);
                viewHolder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
                viewHolder.txtSpeed = (TextView)convertView.findViewById(R.id.txtSpeed);
                viewHolder.txtClientSoftV = (TextView)convertView.findViewById(R.id.txtClientSoftV);
                viewHolder.txtSessionRatio = (TextView)convertView.findViewById(R.id.txtSessionRatio);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            UploadInfo info = mUploadInfo.get(position);
            // Names are unescaped from HTML entities before display, so &amp; shows as &.
            viewHolder.txtFileName.setText(StringEscapeUtils.unescapeHtml(info.getFileName()));
            viewHolder.txtUserName.setText(StringEscapeUtils.unescapeHtml(info.getUsername()));
            viewHolder.txtSpeed.setText(info.getSpeed() + " " + Constants.Configuration.SPEED_UNIT);
            viewHolder.txtClientSoftV.setText(info.getClientSoftV());
            viewHolder.txtSessionRatio.setText(info.getSessionRatio());

            return convertView;
        }
    }

}
