/*
 * Stores an int setting chosen in a dialog. onSetInitialValue loads the persisted value, or
 * persists the XML default. onCreateDialogView builds a NumberPicker from the current bounds and
 * value, and onDialogClosed reads the picker back and persists the value if the change listener
 * accepts it. The picker is rebuilt each time the dialog opens, so bound setters only affect the
 * next dialog.
 */
package it.jalrarel.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * An int preference picked with a NumberPicker between a minimum and a maximum.
 */
public class NumberPickerPreference extends DialogPreference {

	/**
	 * These defaults give a 0 to 100 range, and mMinValue is also the fallback when nothing is
	 * persisted or no default is given.
	 */
	private int mMinValue = 0;
	private int mMaxValue = 100;
	private int mValue;
	private NumberPicker mPicker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}

	public int getValue() {
		return mValue;
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new NumberPicker(getContext());
		mPicker.setMinValue(mMinValue);
		mPicker.setMaxValue(mMaxValue);
		mPicker.setValue(mValue);
		mPicker.setWrapSelectorWheel(false);
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Clearing focus makes the picker take in a number still being typed in its text field
			// before getValue reads it.
			mPicker.clearFocus();
			int value = mPicker.getValue();
			// A listener that returns false leaves both the field and the stored value unchanged.
			if (callChangeListener(value)) {
				mValue = value;
				persistInt(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, mMinValue);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mMinValue) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(mValue);
	}
}
