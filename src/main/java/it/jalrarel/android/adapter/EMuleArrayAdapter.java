/*
 * Array adapter base that adds a multi-selection keyed by list position, kept in a
 * SparseBooleanArray in which absent positions read as false. Each change notifies the list so
 * rows repaint; the selection is not shifted when items are added or removed.
 */
package it.jalrarel.android.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EMuleArrayAdapter<E> extends ArrayAdapter<E> {

	protected final SparseBooleanArray mSelection = new SparseBooleanArray(
			getCount());

	public EMuleArrayAdapter(Context context, int resource,
			List<E> objects) {
		super(context, resource, objects);
	}

	public EMuleArrayAdapter(Context context, int resource,
			E[] objects) {
		this(context, resource, Arrays.asList(objects));
	}

	public List<E> getSelection() {
		List<E> selected = new ArrayList<E>();
		for (int i = 0; i < getCount(); i++) {
			if (mSelection.get(i)) {
				selected.add(getItem(i));
			}
		}
		return selected;
	}
	
	/**
	 * Toggles the position: an unselected row becomes selected and a selected one becomes
	 * unselected.
	 */
	public void setSelection(int position) {
		mSelection.put(position, !isSelected(position));
		notifyDataSetChanged();
	}

	public void setSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	/**
	 * Single-select: drops every earlier choice before marking this one.
	 */
	public void setSelected(int position) {
		mSelection.clear();
		setSelection(position, true);
	}
	
	public boolean isSelected(int position) {
		return mSelection.get(position);
	}

	public void clearSelection() {
		mSelection.clear();
		notifyDataSetChanged();
	}

	/**
	 * Copies the current items, in order, into a new list.
	 */
	public ArrayList<E> toArrayList() {
		ArrayList<E> toret = new ArrayList<E>(getCount());
		for (int i = 0; i < getCount(); i++) {
			toret.add(getItem(i));
		}
		return toret;
	}
}
