/*
 * A base list screen with a custom window title bar. onCreate requests FEATURE_CUSTOM_TITLE before
 * setting any content, installs the title layout, and keeps the title text, icon, logo and button
 * views for subclasses to use. Tapping the logo or title brings SGBusesTabWidgetActivity to the
 * front with FLAG_ACTIVITY_REORDER_TO_FRONT, which reuses an instance already in the task.
 */
package com.appspot.HelloListView;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

public class TitleListActivity extends ListActivity {
	protected TextView title;
	protected Button button;
	protected ImageView logo;
	/**
	 * Static, so it holds the icon view of whichever screen was created most recently.
	 */
	protected static ImageView icon;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     // Window features must be requested before any content is set, or Android throws.
	     requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

         setContentView(R.layout.maintitle);
         getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE,
                R.layout.title );

         title = (TextView) findViewById( R.id.title);
         icon = (ImageView) findViewById( R.id.icon);
         logo = (ImageView) findViewById( R.id.logo);
         button = (Button) findViewById( R.id.button);
         android.view.View.OnClickListener o = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   Intent intent = new Intent(TitleListActivity.this, SGBusesTabWidgetActivity.class);
			   intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			   startActivity(intent);					
			}
        }; 
        logo.setOnClickListener(o);
        title.setOnClickListener(o);
         
	}

}
