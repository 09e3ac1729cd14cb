/*
 * Only inflates the activity_help layout, on top of what EMuleActivity does in onCreate.
 */
package it.jalrarel.android.activity;

import android.os.Bundle;

import it.jalrarel.android.R;

/**
 * Tells how to set eMule's web interface up for the app.
 */
public class HelpActivity extends EMuleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
