package com.appspot.HelloListView;

import android.os.Bundle;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

/**
 * Shows the app's information text under the custom title.
 */
public class InfoActivity extends TitleListActivity {
	/**
	 * Set the layout first: the text view below is looked up in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		title.setText(R.string.app_name);
		((TextView) findViewById(R.id.text)).setText(R.string.info);
	}
}
