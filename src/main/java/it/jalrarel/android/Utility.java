/*
 * Static helpers for the app's activities and receivers. toBytes parses size strings such as "1.5
 * MB", and its numbers drive both the progress bar (getProgress, buildProgressBar) and the
 * remaining-time text (getEta). The alarm methods schedule repeating broadcasts. startAutoUpdate
 * and stopAutoUpdate build the same EMuleReceiver intent with request code 0, so the stop call
 * finds the PendingIntent that the start call registered. The JSON methods share one Jackson
 * factory: saveJsonFile writes any object, and saveTransfer writes a reduced form of a transfer
 * list.
 */
package it.jalrarel.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.jackson2.JacksonFactory;

import it.jalrarel.android.bean.Category;
import it.jalrarel.android.bean.emule.DownloadInfo;
import it.jalrarel.android.bean.emule.Transfer;
import it.jalrarel.android.receiver.ConnectivityChangeReceiver;
import it.jalrarel.android.receiver.EMuleReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;

public class Utility {
	/**
	 * Shared, stateless factory that both saveJsonFile and saveTransfer use for serialization.
	 */
	public static final JsonFactory JSON_FACTORY = new JacksonFactory();

	/**
	 * Holds values of two kinds. Byte units map to a power of 1024, used by toBytes, and count
	 * suffixes map to a plain multiplier, used by toQt. The keys never overlap, so one map serves
	 * both.
	 */
	private static final Map<String, Integer> POWER_MAP = createMap();
	// group1 = size value, group3 = size unit
	private static final Pattern BYTE_PATTERN = Pattern
			.compile("([\\d.]+)([\\s]*)([GMK]B)", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a number followed by a single K or M letter. On "5 MB" it matches "5 M", because the
	 * B is not part of the pattern.
	 */
	private static final Pattern QT_PATTERN = Pattern.compile("([\\d.]+)([\\s]*)([MK])",
			Pattern.CASE_INSENSITIVE);

	private static Map<String, Integer> createMap() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		result.put("GB", 3);
		result.put("MB", 2);
		result.put("KB", 1);
		result.put("M", 1000000);
		result.put("K", 1000);
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Clears any earlier error first, so a field that is now filled does not keep a stale message.
	 * Whitespace-only text counts as empty; the field then gets focus and the required error.
	 */
	public static boolean hasText(Context context, EditText editText) {
		String text = editText.getText().toString().trim();
		editText.setError(null);

		boolean rc = true;

		// length 0 means there is no text
		if (text.length() == 0) {
			editText.requestFocus();
			editText.setError(context.getString(R.string.required));
			rc = false;
		}

		return rc;
	}

	/**
	 * Check if parameter is a valid String object
	 * 
	 * @param param
	 *            String object to be checked
	 * @return true if param is a valid String object, otherwise false
	 */
	public static boolean isString(String param) {
		return param != null && param.length() > 0;
	}

	/**
	 * Returns 0 for null or for text with no size in it, and the fraction is truncated. For
	 * example, "1.5 MB" gives number 1.5 and power 2, so 1.5 × 1024² = 1572864.
	 */
	public static long toBytes(final String filesize) {
		long returnValue = 0;
		if (filesize != null) {
			Matcher matcher = BYTE_PATTERN.matcher(filesize);
			if (matcher.find()) {
				String number = matcher.group(1);
				// The unit is upper-cased in a fixed locale so the map lookup does not depend on
				// the device language.
				int pow = POWER_MAP.get(matcher.group(3).toUpperCase(Locale.ENGLISH));
				BigDecimal bytes = new BigDecimal(number);
				returnValue = bytes.multiply(BigDecimal.valueOf(1024).pow(pow)).longValue();
			}
		}
		return returnValue;
	}

	/**
	 * Scales by the multiplier directly rather than by a power of 1024. For example, "2.5K" gives
	 * 2500 and "3 M" gives 3000000; null or no match gives 0.
	 */
	public static long toQt(String qt) {
		long returnValue = 0;
		if (qt != null) {
			Matcher matcher = QT_PATTERN.matcher(qt);
			if (matcher.find()) {
				String number = matcher.group(1);
				int m = POWER_MAP.get(matcher.group(3).toUpperCase(Locale.ENGLISH));
				BigDecimal bytes = new BigDecimal(number);
				returnValue = bytes.multiply(BigDecimal.valueOf(m)).longValue();
			}
		}
		return returnValue;
	}

	/**
	 * Returns the same value it puts on the bar, on the bar's 0..max scale. Tinting by state only
	 * happens from Honeycomb on. Any state other than complete, downloading or waiting gets the
	 * paused drawable.
	 */
	public static int buildProgressBar(Context context, ProgressBar pgbCompleted, DownloadInfo info) {
		int perc = getProgress(info.getSize(), info.getCompleted(), pgbCompleted.getMax());
		pgbCompleted.setProgress(perc);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (info.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_COMPLETE))
				pgbCompleted.setProgressDrawable(context.getResources().getDrawable(
						R.drawable.progress_horizontal_completed));
			else if (info.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_DOWNLOADING))
				pgbCompleted.setProgressDrawable(context.getResources().getDrawable(
						R.drawable.progress_horizontal_downloading));
			else if(info.getDownState().equalsIgnoreCase(Constants.DownloadProperty.STATUS_WAITING))
				pgbCompleted.setProgressDrawable(context.getResources().getDrawable(
						R.drawable.progress_horizontal_waiting));
			else
				pgbCompleted.setProgressDrawable(context.getResources().getDrawable(
						R.drawable.progress_horizontal_paused));
		}
		return perc;
	}

	/**
	 * The result is scaled to max, not to 100. The product max × completed is taken in long
	 * arithmetic before the division, to keep precision. For example, size "10 MB", completed "2.5
	 * MB" and max 100 give 100 × 2621440 / 10485760 = 25. A size that is zero or cannot be parsed
	 * gives 0.
	 */
	public static int getProgress(String downloadSize, String downloadCompleted, int max) {
		long size = toBytes(downloadSize);
		long completed = toBytes(downloadCompleted);
		int perc = 0;
		if (size > 0)
			perc = (int) ((max * completed) / size);
		return perc;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyToClipboard(Context context, String label, String text) {
		// From Honeycomb on, the labelled clip API is used; older versions use the text clipboard,
		// which has no place for the label.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}

		Toast toast = Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * The first broadcast fires one interval from now, then repeats inexactly. FLAG_UPDATE_CURRENT
	 * reuses a PendingIntent that matches this intent and code 0, replacing its extras.
	 */
	public static void setAlarm(Context context, Intent intent, long interval) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ interval, interval, pi);
	}

	/**
	 * Any exception from dismiss() is ignored, for instance when the fragment is no longer in a
	 * state to be dismissed.
	 */
	public static void dismissDialog(DialogFragment df) {
		if (df != null)
			try {
				df.dismiss();
			} catch (Exception e) {
			}
	}

	/**
	 * The message goes in a padded TextView with web links made clickable. The dialog cannot be
	 * cancelled, so the user must press a button. Each button runs its callback, if one is given,
	 * and ignores both its Boolean result and any exception; then it closes the dialog. showHelp
	 * only changes the negative button's label.
	 */
	public static AlertDialog buildAlertDialog(Context context, String title, String text,
			final Callable<Boolean> callPositive, final Callable<Boolean> callNegative,
			boolean showHelp) {
		SpannableString s = new SpannableString(text);
		Linkify.addLinks(s, Linkify.WEB_URLS);

		TextView txtMessage = new TextView(context);
		txtMessage.setText(s);
		txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
		txtMessage.setPadding(
				(int) context.getResources().getDimension(R.dimen.activity_horizontal_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin),
				(int) context.getResources().getDimension(R.dimen.activity_horizontal_margin),
				(int) context.getResources().getDimension(R.dimen.activity_vertical_margin));
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setView(txtMessage)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callPositive != null)
					try {
						callPositive.call();
					} catch (Exception e) {
					}
				dialog.dismiss();
			}
		})
		.setNegativeButton(showHelp ? R.string.help : R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callNegative != null)
					try {
						callNegative.call();
					} catch (Exception e) {
					}
				dialog.dismiss();
			}
		});
		if (title != null)
			builder.setTitle(title);
		return builder.create();
	}

	/**
	 * A null array leaves the spinner untouched. selpos must be a valid index into cats.
	 */
	public static void buildCategorySpinner(Context context, Spinner spnCategory,
			AdapterView.OnItemSelectedListener listener, Category[] cats, int selpos) {
		if (cats != null) {
			ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(context,
					android.R.layout.simple_spinner_item, cats);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCategory.setOnItemSelectedListener(listener);
			spnCategory.setAdapter(adapter);
			spnCategory.setSelection(selpos);
		}
	}

	/**
	 * Returns null for an empty array as well as for null. The element cast is unchecked, but
	 * storing into an array made for outputClass throws ArrayStoreException if an element is of
	 * another type.
	 */
	@SuppressWarnings("unchecked")
	public static <E, T> E[] castArray(Object[] array, Class<E> outputClass) {
		E[] out = null;
		if (array != null && array.length > 0) {
			out = (E[]) Array.newInstance(outputClass, array.length);
			for (int i = 0; i < array.length; i++)
				out[i] = (E) array[i];
		}
		return out;
	}

	public static Category[] getCustomCategories(Category[] array) {
		Category[] output = null;
		if (array != null) {
			int l = 0;
			// Ids above 0 and UNCATEGORIZED are kept. Counting first makes the result exactly sized,
			// in the original order.
			for (Category cat : array)
				if (cat.getId() > 0 || cat.getId() == Constants.CategoryCode.UNCATEGORIZED)
					l++;
			output = new Category[l];
			int r = 0;
			for (Category cat : array)
				if (cat.getId() > 0 || cat.getId() == Constants.CategoryCode.UNCATEGORIZED)
					output[r++] = cat;
		}
		return output;
	}

	/**
	 * Because castArray returns null for an empty input, this also returns null in that case
	 * rather than an empty array.
	 */
	public static Category[] getCustomCategories(Object[] array) {
		return getCustomCategories(castArray(array, Category.class));
	}

	public static void showConnectingDialog(Context c, ProgressDialog pd) {
		if (pd != null) {
			// Touches outside the dialog no longer close it.
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage(c.getString(R.string.connecting));
			pd.show();
		}
	}

	/**
	 * Close Progress Dialog if is opened
	 */
	public static void dismissDialog(ProgressDialog pd) {
		// The isShowing check skips dialogs that are already hidden; any exception from dismiss()
		// is ignored.
		if (pd != null && pd.isShowing())
			try {
				pd.dismiss();
			} catch (Exception e) {
			}
	}

	/**
	 * The interval is stored in minutes and defaults to 1; for example, 5 minutes gives 300000 ms.
	 * The matching alarm is cancelled before it is set again, so repeated calls leave a single
	 * schedule.
	 */
	public static void startAutoUpdate(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int minutes = sp.getInt(context.getString(R.string.general_notification_interval), 1);
		Intent intent = new Intent(context, EMuleReceiver.class);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long interval = 1000 * 60 * minutes;
		am.cancel(pi);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ interval, interval, pi);
	}

	/**
	 * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so there is nothing to
	 * cancel and none is created.
	 */
	public static void stopAutoUpdate(Context context) {
		Intent intent = new Intent(context, EMuleReceiver.class);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pi != null)
			am.cancel(pi);
	}

	/**
	 * The component setting persists after this call. DONT_KILL_APP keeps the running process
	 * alive when the state changes.
	 */
	public static void setConnectivityChangeReceiverEnableSettings(Context context, boolean status) {
		if (status)
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(context, ConnectivityChangeReceiver.class),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		else
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(context, ConnectivityChangeReceiver.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Long.compare needs KitKat. Older versions use the same -1, 0, 1 result written out by hand.
	 */
	@SuppressLint("NewApi")
	public static int compareLong(long lhs, long rhs) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Long.compare(lhs, rhs)
				: lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	@SuppressLint("NewApi")
	public static int compareInt(int lhs, int rhs) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Integer.compare(lhs, rhs)
				: lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	/**
	 * When serialization yields no bytes, the file is not opened, so an existing file stays as it
	 * was. The stream is closed even if the write fails, and the IOException reaches the caller.
	 */
	public static void saveJsonFile(Object obj, File outputFile) throws IOException {
		byte[] content = JSON_FACTORY.toByteArray(obj);
		if (content != null && content.length > 0) {
			OutputStream out = new FileOutputStream(outputFile);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Writes an object with one array field. Each element holds only the state and hash of a
	 * download whose hash is not empty. A null result writes an empty object. Because the method
	 * is static synchronized, concurrent calls run one at a time. IOExceptions are ignored, and
	 * the stream is closed in finally.
	 */
	public static synchronized void saveTransfer(Transfer result, File transferFile) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(transferFile);

			JsonGenerator g = JSON_FACTORY.createJsonGenerator(out, Charset.forName(Constants.Configuration.CHARSET));

			g.writeStartObject();

			if (result != null) {
				g.writeFieldName(Constants.Template.FIELD_NAME_TRANSFERDOWN);
				g.writeStartArray();
				if (result.getTransferDown() != null)
					for (DownloadInfo d : result.getTransferDown())
						if (d != null && d.getFilehash() != null && d.getFilehash().length() != 0) {
							g.writeStartObject();
							g.writeFieldName(Constants.Template.FIELD_NAME_DOWNSTATE);
							g.writeString(d.getDownState());
							g.writeFieldName(Constants.Template.FIELD_NAME_FILEHASH);
							g.writeString(d.getFilehash());
							g.writeEndObject();
						}

				g.writeEndArray();
			}

			g.writeEndObject();
			g.close();
		} catch (IOException e) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The speed is treated as kilobytes per second and turned into bytes per second. Speed that is
	 * not numeric, or is zero or less, gives "-". For example, 10 MB size, 5 MB completed and
	 * speed "512" give 5242880 / 524288 = 10 seconds.
	 */
	public static String getEta(DownloadInfo di, int maxDetails) {
		float speed = 0;
		try {
			String s = di.getSpeed().trim();
			if (NumberUtils.isNumber(s))
				speed = Float.parseFloat(s) * 1024;
		} catch (NumberFormatException e) {
		}
		if (speed <= 0)
			return "-";

		long size = toBytes(di.getSize());
		long completed = toBytes(di.getCompleted());

		long eta = (long) ((size - completed) / speed);

		// For unit i, the product of m[i..] is its length in seconds: 86400, 3600, 60, 1.
		int[] m = new int[] { 24, 60, 60, 1 };
		String[] l = new String[] { "d ", "h ", "m ", "s" };
		// maxDetails is clamped to 1..4, the number of units.
		if (maxDetails <= 0)
			maxDetails = 1;
		else if (maxDetails > m.length)
			maxDetails = m.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.length && i < maxDetails; i++) {
			long molt = 1l;
			for (int j = i; j < m.length; j++)
				molt *= m[j];
			long c;
			// The last unit shown is rounded instead of truncated.
			if (i == maxDetails - 1)
				c = Math.round(eta / (float) molt);
			else
				c = eta / molt;
			// A zero unit prints nothing and extends the budget by one. For example, eta 3725 with
			// maxDetails 2 skips days, writes "1h ", then rounds 125/60 to "2m ", giving "1h 2m ".
			// A remaining time that rounds to zero gives an empty string.
			if (c > 0)
				sb.append(c).append(l[i]);
			else
				maxDetails++; // if value is 0 add another detail
			// Keeps only the remainder for the smaller units.
			eta %= molt;
		}
		return sb.toString();
	}

	@SuppressLint("NewApi")
	public static Point getWindowSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		// getSize needs Honeycomb MR2; older versions read width and height separately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			wm.getDefaultDisplay().getSize(p);
		else {
			p.x = wm.getDefaultDisplay().getWidth();
			p.y = wm.getDefaultDisplay().getHeight();
		}
		return p;
	}
}
