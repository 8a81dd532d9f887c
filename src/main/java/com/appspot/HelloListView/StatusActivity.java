package com.appspot.HelloListView;

import android.os.Bundle;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

/**
 * Shows one line's status and the status feed's detail text; needs a Line under the "line" extra.
 */
public class StatusActivity extends TitleListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must hold a Line; without it line is null and setting the title throws.
		Line line = (Line) getIntent().getSerializableExtra("line");
		setContentView(R.layout.status);
		title.setText("Line " + line.lineId);
		((TextView) findViewById(R.id.statusView)).setText(line.lineStatus);
		((TextView) findViewById(R.id.text)).setText(line.lineText);
	}
}
