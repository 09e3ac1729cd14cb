/*
 * Shows search results in search_result rows with name, size, sources and type, and highlights
 * rows picked through the inherited position-based selection. getSelectionHash turns the picked
 * positions into file hashes in ascending position order. Row recycling and the selected or
 * unselected painting follow the same ViewHolder scheme as the download list.
 */
package it.jalrarel.android.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalrarel.android.R;
import it.jalrarel.android.bean.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class SearchResultAdapter extends EMuleArrayAdapter<SearchResult> {

	public SearchResultAdapter(Context context, int resource,
			List<SearchResult> searchResult) {
		 super(context, resource, searchResult);
	}
	
	/**
	 * Array form; the base class wraps the array with Arrays.asList, so the adapter is backed by a
	 * fixed-size list and add or remove calls throw UnsupportedOperationException.
	 */
	public SearchResultAdapter(Context context, int resource,
			SearchResult[] searchResult) {
		super(context, resource, searchResult);
	}

	public List<String> getSelectionHash() {
		List<String> selected = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++) {
        	if (mSelection.get(i)) {
        		selected.add(getItem(i).getFileHash());
        	}
        }
		return selected;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // Captures the row's initial background and text color at inflation so deselected rows can
        // be restored later.
        if (convertView == null) {
        	convertView = View.inflate(getContext(), R.layout.search_result, null);
            holder = new ViewHolder();
            holder.txtFileName = (TextView) convertView.findViewById(R.id.txtFileName);
            holder.txtFileSize = (TextView) convertView.findViewById(R.id.txtFileSize);
            holder.txtSources = (TextView) convertView.findViewById(R.id.txtSources);
            holder.txtType = (TextView) convertView.findViewById(R.id.txtFileType);
            holder.backgroundColor = convertView.getBackground();
            holder.textColor = holder.txtFileName.getCurrentTextColor();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchResult sr = getItem(position);
        // File names arrive HTML-escaped; e.g. &amp; is shown as &.
        holder.txtFileName.setText(StringEscapeUtils.unescapeHtml(sr.getFileName()));
        holder.txtFileSize.setText(sr.getFileSize());
        holder.txtSources.setText(sr.getSources());
        holder.txtType.setText(sr.getFileType());
        // Selected rows get the swype1 background and black text on all four fields; otherwise the
        // saved look is restored so a recycled row does not keep a stale highlight.
        if (isSelected(position)) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.swype1));
            holder.txtFileName.setTextColor(Color.BLACK);
            holder.txtFileSize.setTextColor(Color.BLACK);
            holder.txtSources.setTextColor(Color.BLACK);
            holder.txtType.setTextColor(Color.BLACK);
        } else {
        	// setBackground needs Jelly Bean; older releases fall back to setBackgroundDrawable.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        		convertView.setBackground(holder.backgroundColor);
        	} else {
        		convertView.setBackgroundDrawable(holder.backgroundColor);
        	}
            holder.txtFileName.setTextColor(holder.textColor);
            holder.txtFileSize.setTextColor(holder.textColor);
            holder.txtSources.setTextColor(holder.textColor);
            holder.txtType.setTextColor(holder.textColor);
        }
		return convertView;
	}
	
	/**
	 * Per-row cache, held in the view's tag, of child views and the original background and text
	 * color.
	 */
	static class ViewHolder {
		TextView txtFileName;
		TextView txtFileSize;
		TextView txtSources;
		TextView txtType;
		Drawable backgroundColor;
		int textColor;
	}
}
