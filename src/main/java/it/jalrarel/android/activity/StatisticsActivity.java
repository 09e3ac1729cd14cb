/*
 * Shows server statistics in a WebView, fetching the raw statistics page in the background and
 * keeping the extracted HTML across recreation. On create it reuses the saved HTML or starts
 * UpdateDataTask; refresh starts the task again with a null progress dialog. The task cuts out the
 * part between the statistics markers into mStatistics, and onPostExecute renders it and stops the
 * refresh indicator.
 */
package it.jalrarel.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class StatisticsActivity extends EMuleActivity {

	/**
	 * HTML between the statistics markers; null until an extraction succeeds, and saved in the
	 * instance state.
	 */
	private String mStatistics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
	
		// A saved copy avoids a new request after recreation, such as on rotation.
		if (savedInstanceState != null && savedInstanceState.containsKey(Constants.Extra.STATISTICS)) {
			mStatistics = (String) savedInstanceState.get(Constants.Extra.STATISTICS);
		}
		
		if (mStatistics != null) {
			refreshStatistics();
		} else {
			new UpdateDataTask(this).execute();	
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(Constants.Extra.STATISTICS, mStatistics);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.statistics, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		new UpdateDataTask(this, null).execute();
	}

	/**
	 * Builds a page that links stats.css, inlines stats.js in the head, puts the statistics HTML
	 * in the body and calls closeAll() at the end; the asset base URL lets the relative stylesheet
	 * link resolve.
	 */
	private void refreshStatistics() {
		WebView webView = (WebView) findViewById(R.id.webViewStats);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		BufferedReader br = null;
		StringBuilder scriptBuilder = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open("stats/stats.js")));
			// Lines are joined without newlines, so the script must not depend on line breaks; if
			// reading fails, whatever was read so far is used.
			String line = br.readLine();
			while (line != null) {
				scriptBuilder.append(line);
				line = br.readLine();
			}
		} catch (IOException e) {
			
		} finally {
			if (br != null) {
				try { br.close(); } catch(IOException e) {}
			}
		}
		
		webView.loadDataWithBaseURL("file:///android_asset/stats/", 
				"<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"stats.css\">" +
				scriptBuilder +
				"</head><body>" + mStatistics + "<script>closeAll();</script></body></html>",
				"text/html", "utf-8", "");
		
	}
	
	class UpdateDataTask extends EMuleAsyncTask<Void, Void> {

		public UpdateDataTask(Context context) {
			super(context);
		}
		
		public UpdateDataTask(Context context, ProgressDialogFragment progressDialog) {
			super(context, progressDialog);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Renders only when extraction produced something; the refresh indicator stops either
			// way.
			if (mStatistics != null) {
				StatisticsActivity.this.refreshStatistics();
			}
			StatisticsActivity.this.stopRefreshing();
		}
		
		@Override
		protected Void op(Void... params) throws IOException,
				TimeoutExpiredException, TemplateNotValidException,
				TemplateOutdatedException, VersionNotSupportedException,
				SessionExpiredException, HttpManagerNotInitializedException {
			// Example: "a#NOJSON#Stats#<b>x</b>#ENDNOJSON#z" splits to "<b>x</b>#ENDNOJSON#z",
			// then to "<b>x</b>"; without the first marker the array has one element and
			// mStatistics keeps its old value.
			String[] split = HttpManager.getInstance().getStatistics().split("#NOJSON#Stats#");
			if (split.length > 1) {
				split = split[1].split("#ENDNOJSON#");
				if (split.length > 0) {
					mStatistics = split[0];
				}
			}
			return null;
		}
	}
}
