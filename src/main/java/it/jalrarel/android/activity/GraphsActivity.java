/*
 * Shows two line charts built from server statistics: download and upload speed in one chart, and
 * connection count in the other. UpdateDataTask fetches the data into mGraphsData in the
 * background. When it finishes, refreshGraphs parses each comma-separated series into points and
 * swaps new chart views into their layout containers. The data is saved in the instance state, so
 * recreation redraws without a new request.
 */
package it.jalrarel.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import it.jalrarel.android.Constants;
import it.jalrarel.android.HttpManager;
import it.jalrarel.android.R;
import it.jalrarel.android.bean.emule.Graphs;
import it.jalrarel.android.dialog.ProgressDialogFragment;
import it.jalrarel.android.exception.HttpManagerNotInitializedException;
import it.jalrarel.android.exception.SessionExpiredException;
import it.jalrarel.android.exception.TemplateNotValidException;
import it.jalrarel.android.exception.TemplateOutdatedException;
import it.jalrarel.android.exception.TimeoutExpiredException;
import it.jalrarel.android.exception.VersionNotSupportedException;
import it.jalrarel.android.task.EMuleAsyncTask;

import java.io.IOException;

public class GraphsActivity extends EMuleActivity {
	/**
	 * Written by UpdateDataTask.op on the background thread and read on the UI thread after it
	 * ends; null until the first successful fetch.
	 */
	private Graphs mGraphsData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graphs);
		
		// Saved data avoids a request after recreation; a missing key leaves the field null and a
		// fetch starts.
		if (savedInstanceState != null && savedInstanceState.containsKey(Constants.Extra.GRAPHS_DATA)) {
			mGraphsData = (Graphs) savedInstanceState.get(Constants.Extra.GRAPHS_DATA);
		}
		
		if (mGraphsData != null) {
			refreshGraphs();
		} else {
			new UpdateDataTask(this).execute();	
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May be null if no fetch has finished; onCreate then fetches again.
		outState.putParcelable(Constants.Extra.GRAPHS_DATA, mGraphsData);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.statistics, menu);
		// Calling super captures the refresh item so the spinner works.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// A null progress dialog leaves only the action-bar spinner showing.
		new UpdateDataTask(this, null).execute();
	}
	
	private void refreshGraphs() {						
		// Each string is a comma-separated list of numbers. An empty string splits into one empty
		// entry, which makes Double.parseDouble throw NumberFormatException.
		String[] download = mGraphsData.getGraphDownload().split(",");
		String[] upload = mGraphsData.getGraphUpload().split(",");
		String[] connections = mGraphsData.getGraphConnections().split(",");
		
		GraphView.GraphViewData[] downloadData = new GraphView.GraphViewData[download.length];
		GraphView.GraphViewData[] uploadData = new GraphView.GraphViewData[upload.length];
		GraphView.GraphViewData[] connectionsData = new GraphView.GraphViewData[connections.length];
		
		// X values start at 1, so "10,20,30" gives points (1,10), (2,20), (3,30).
		for (int i = 0; i < download.length; i++) {
			downloadData[i] = new GraphView.GraphViewData(i+1, Double.parseDouble(download[i]));
		}
		for (int i = 0; i < upload.length; i++) {
			uploadData[i] = new GraphView.GraphViewData(i+1, Double.parseDouble(upload[i]));
		}
		for (int i = 0; i < connections.length; i++) {
			connectionsData[i] = new GraphView.GraphViewData(i+1, Double.parseDouble(connections[i]));
		}
				
		// Download is green, upload red and connections blue, each drawn 3 wide.
		GraphViewSeries downloadSeries = new GraphViewSeries(getString(R.string.statistics_download),
				new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(0, 255, 0), 3), downloadData);
		GraphViewSeries uploadSeries = new GraphViewSeries(getString(R.string.statistics_upload),
				new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(255, 0, 0), 3), uploadData);
		GraphViewSeries connectionsSeries = new GraphViewSeries(getString(R.string.statistics_connections),
				new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(0, 0, 255), 3), connectionsData);
				
		GraphView graphViewNetwork = new LineGraphView(this , "");
		graphViewNetwork.addSeries(downloadSeries);
		graphViewNetwork.addSeries(uploadSeries);
		graphViewNetwork.setShowLegend(true);
		graphViewNetwork.setLegendAlign(GraphView.LegendAlign.TOP);
		graphViewNetwork.getGraphViewStyle().setLegendWidth(getResources().getInteger(R.integer.graph_legend_width));
		graphViewNetwork.getGraphViewStyle().setTextSize(getResources().getDimension(R.dimen.header_text_size));
		graphViewNetwork.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);    	
		graphViewNetwork.setCustomLabelFormatter(new CustomLabelFormatter() {
			
			@Override
			public String formatLabel(double value, boolean isValueX) {
				// X labels count down from 25 in steps of 20 points, e.g. x=40 gives 25-2=23
				// "min". Y values are divided by 1024 and rounded, e.g. 5120 gives "5" followed by
				// SPEED_UNIT.
				return isValueX ? String.valueOf(25 - (int) Math.floor(value/20)) + " min" : String.valueOf((int) Math.round(value/1024)) + " " + Constants.Configuration.SPEED_UNIT; 
			}
		});
		
		GraphView graphViewConnections = new LineGraphView(this , "");
		graphViewConnections.addSeries(connectionsSeries);
		graphViewConnections.setShowLegend(true);
		graphViewConnections.setLegendAlign(GraphView.LegendAlign.TOP);
		graphViewConnections.getGraphViewStyle().setLegendWidth(getResources().getInteger(R.integer.graph_legend_width));
		graphViewConnections.getGraphViewStyle().setTextSize(getResources().getDimension(R.dimen.header_text_size));
		graphViewConnections.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);    	
		graphViewConnections.setCustomLabelFormatter(new CustomLabelFormatter() {
			
			@Override
			public String formatLabel(double value, boolean isValueX) {
				// Same time axis; y is a rounded count, e.g. 12.6 gives "13".
				return isValueX ? String.valueOf(25 - (int) Math.floor(value/20)) + " min" : String.valueOf((int) Math.round(value)); 
			}
		});
		
	    LinearLayout graphNetwork = (LinearLayout) findViewById(R.id.graphNetwork);
	    // Clearing first makes a refresh replace the old chart instead of stacking a second one
	    // below it.
	    graphNetwork.removeAllViews();
	    graphNetwork.addView(graphViewNetwork);

	    LinearLayout graphConnections = (LinearLayout) findViewById(R.id.graphConnections);
	    graphConnections.removeAllViews();
	    graphConnections.addView(graphViewConnections);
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
			// The data stays null when the first fetch failed, so drawing is skipped; the spinner
			// stops either way.
			if (mGraphsData != null) {
				refreshGraphs();
			}
			stopRefreshing();
		}

		@Override
		protected Void op(Void... params) throws IOException, TimeoutExpiredException, TemplateNotValidException,
				TemplateOutdatedException, VersionNotSupportedException, SessionExpiredException, HttpManagerNotInitializedException {
			// Only stores the result; the drawing happens in onPostExecute on the UI thread.
			mGraphsData = HttpManager.getInstance().getGraphsData();
			return null;
		}
	}
}
