/*
 * Data object whose @Key fields the Google API client maps to and from JSON: a notified value, a
 * consecutive error count, a last connection timestamp and text lines.
 */
package it.jalrarel.android.bean;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class NotificationInfo {

	@Key
	private int notified;
	@Key
	private int consecutiveErrors;
	@Key
	private long lastConnectionTimestamp;
	@Key
	private List<String> text;

	public int getNotified() {
		return notified;
	}

	public void setNotified(int notified) {
		this.notified = notified;
	}

	public int getConsecutiveErrors() {
		return consecutiveErrors;
	}

	public void setConsecutiveErrors(int consecutiveErrors) {
		this.consecutiveErrors = consecutiveErrors;
	}

	public long getLastConnectionTimestamp() {
		return lastConnectionTimestamp;
	}

	public void setLastConnectionTimestamp(long lastConnectionTimestamp) {
		this.lastConnectionTimestamp = lastConnectionTimestamp;
	}

	/**
	 * Creates and stores an empty list on first access, so callers never get null and items they
	 * add are kept; this also holds after setText(null).
	 */
	public List<String> getText() {
		if (text == null)
			this.text = new ArrayList<String>();
		return text;
	}

	public void setText(List<String> text) {
		this.text = text;
	}
}
