/*
 * Binds each DownloadInfo to a recycled download_row view and tracks which rows the user has
 * picked, using the position-keyed selection inherited from EMuleArrayAdapter. getView fills in
 * name, size, state, speed, progress, priority and ETA, then paints the row as selected or puts
 * back the look it had when inflated. The two selection getters walk positions in ascending order
 * and map the chosen items to their hash or their state, so the two lists line up index by index
 * if the data does not change between calls.
 */
package it.jalrarel.android.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.R;
import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.emule.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class DownloadInfoAdapter extends EMuleArrayAdapter<DownloadInfo> {

	public DownloadInfoAdapter(Context context, int resource,
			List<DownloadInfo> objects) {
		super(context, resource, objects);
	}

	/**
	 * Same walk as getSelection, but keeps only each picked item's file hash; positions with no
	 * entry in mSelection read as unselected.
	 */
	public List<String> getSelectionHash() {
		List<String> selected = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			if (mSelection.get(i)) {
				selected.add(getItem(i).getFilehash());
			}
		}
		return selected;
	}

	/**
	 * Collects download states in position order, so entry k matches entry k of getSelectionHash
	 * for the same data.
	 */
	public List<String> getSelectionState() {
		List<String> selected = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			if (mSelection.get(i)) {
				selected.add(getItem(i).getDownState());
			}
		}
		return selected;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates only when no recycled row is offered; the child lookups and the row's original
		// background and text color are captured once here and reused for every later item bound
		// to this view.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.download_row, null);
			// set up the ViewHolder
			holder = new ViewHolder();
			holder.txtFileName = (TextView) convertView.findViewById(R.id.txtFileName);
			holder.txtFileSize = (TextView) convertView.findViewById(R.id.txtFileSize);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
			holder.txtSpeed = (TextView) convertView.findViewById(R.id.txtSpeed);
			holder.pgbCompleted = (ProgressBar) convertView.findViewById(R.id.pgbCompleted);
			holder.txtPerc = (TextView) convertView.findViewById(R.id.txtPercCompl);
			holder.txtPriority = (TextView) convertView.findViewById(R.id.txtPriority);
			holder.txtEta = (TextView) convertView.findViewById(R.id.txtEta);
			holder.backgroundColor = convertView.getBackground();
			holder.textColor = holder.txtFileName.getCurrentTextColor();
			// store the holder with the view.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		DownloadInfo di = getItem(position);
		holder.txtFileName.setText(StringEscapeUtils.unescapeHtml(di.getFname()));
		holder.txtFileSize.setText(di.getSize());
		holder.txtStatus.setText(di.getDownState());
		holder.txtSpeed.setText(di.getSpeed() + " " + Constants.Configuration.SPEED_UNIT);
		// buildProgressBar updates the bar and returns the whole-number percent shown beside it,
		// e.g. a return of 42 becomes the text 42%.
		int perc = Utility.buildProgressBar(getContext(), holder.pgbCompleted, di);
		holder.txtPerc.setText(String.valueOf(perc) + "%");
		holder.txtPriority.setText(di.getPrioVal());
		holder.txtEta.setText(Utility.getEta(di, 2));
		if (isSelected(position)) {
			convertView.setBackgroundColor(getContext().getResources()
					.getColor(R.color.swype1));
			holder.txtFileName.setTextColor(Color.BLACK);
			holder.txtFileSize.setTextColor(Color.BLACK);
			holder.txtPerc.setTextColor(Color.BLACK);
			holder.txtPriority.setTextColor(Color.BLACK);
			holder.txtSpeed.setTextColor(Color.BLACK);
			holder.txtStatus.setTextColor(Color.BLACK);
			holder.txtEta.setTextColor(Color.BLACK);
		} else {
			// A recycled row may still carry the highlight of an earlier selected item, so the
			// saved drawable and color must be put back; setBackground exists only from Jelly
			// Bean, and older releases use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackground(holder.backgroundColor);
			} else {
				convertView.setBackgroundDrawable(holder.backgroundColor);
			}
			holder.txtFileName.setTextColor(holder.textColor);
			holder.txtFileSize.setTextColor(holder.textColor);
			holder.txtPerc.setTextColor(holder.textColor);
			holder.txtPriority.setTextColor(holder.textColor);
			holder.txtSpeed.setTextColor(holder.textColor);
			holder.txtStatus.setTextColor(holder.textColor);
			holder.txtEta.setTextColor(holder.textColor);
		}
		return convertView;
	}

	/**
	 * Caches a row's child views plus the background drawable and text color it had when first
	 * inflated, and is stored as the view's tag.
	 */
	static class ViewHolder {
		TextView txtFileName;
		TextView txtFileSize;
		TextView txtStatus;
		TextView txtSpeed;
		TextView txtPerc;
		TextView txtPriority;
		TextView txtEta;
		ProgressBar pgbCompleted;
		Drawable backgroundColor;
		int textColor;
	}
}
