/*
 * Top-level screen that sets a custom title bar, adds a banner ad, and hosts three tabs running
 * NearbyActivity, FavoriteActivity and SearchActivity. It also keeps launch bookkeeping in the
 * private setting preferences: an open count, a rate flag and a notice flag. Each creation
 * increments the open count. Until the user rates the app, it asks for a store review whenever the
 * stored count exceeds three. It shows an information notice until that notice is acknowledged.
 */
package com.appspot.HelloListView;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class SGBusesTabWidgetActivity extends TabActivity {
	TextView title;
	/**
	 * icon and button are static, so they refer to the views of the most recently created
	 * instance.
	 */
	static ImageView icon;
    static Button button;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and its layout is
        // set with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main); 
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        AdView adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        
        title = (TextView) findViewById(R.id.title); 
        icon = (ImageView) findViewById(R.id.icon);
        button = (Button) findViewById(R.id.button);
        
        title.setText(R.string.title_name); 
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, NearbyActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("nearby").setIndicator("nearby",
                          res.getDrawable(R.drawable.ic_tab_artists))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs

        
        intent = new Intent().setClass(this, FavoriteActivity.class);
        // This tab's id is recent while its label is favorite. The change listener receives ids,
        // not labels.
        spec = tabHost.newTabSpec("recent").setIndicator("favorite",
                          res.getDrawable(R.drawable.ic_tab_artists))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, SearchActivity.class);
        spec = tabHost.newTabSpec("search").setIndicator("line",
                          res.getDrawable(R.drawable.ic_tab_artists))
                      .setContent(intent);
        tabHost.addTab(spec);
      

        // Hide the keyboard when switching to any tab other than search.
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    	@Override
    	public void onTabChanged(String tabId) {
    	InputMethodManager imm = (InputMethodManager) SGBusesTabWidgetActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE); 

		if(tabId!="search") {
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(),0);
		}
		}
	});
    
	SharedPreferences sharedpreferences = getSharedPreferences("setting", MODE_PRIVATE);
	Editor e = sharedpreferences.edit();
    // Both counters default to 0 when absent. Trace: the first four launches read 0, 1, 2 and 3
    // and store 1 to 4. The fifth reads 4, which exceeds 3, so the prompt appears while 5 is
    // stored.
    int open = sharedpreferences.getInt("open",0);
    int rate = sharedpreferences.getInt("rate",0);
    if(rate==0&&open>3) {	
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle("How do you find the app?");
    	alertDialog.setMessage("Please leave a review. Thank you very much!");
    	// Opens the app's store page through the market scheme and sets rate to 1, which stops the
    	// prompt on later launches.
    	alertDialog.setButton2("I like it", new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
		    	Uri uri = Uri.parse("market://details?id="+getPackageName());
		    	Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    	startActivity(myAppLinkToMarket);   
		    	SharedPreferences sharedpreferences = getSharedPreferences("setting", MODE_PRIVATE);
			    Editor e = sharedpreferences.edit();       	    	
		        e.putInt("rate",1);
		        e.commit();   	    	
    		}
    	});
    	alertDialog.setButton("Next Time", new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    	    	SharedPreferences sharedpreferences = getSharedPreferences("setting", MODE_PRIVATE);
        	    Editor e = sharedpreferences.edit();       	    	
                // Resets the count to 1, overwriting the value stored at creation. While rate
                // stays 0, later launches then read 1 to 4, so the prompt returns on the fourth of
                // them.
                e.putInt("open",1);
                e.commit();
    		}
    	});
    	alertDialog.show();   
    }
    // show() does not block, so this increment is stored at once, before either dialog button can
    // be pressed.
    open+=1;
	Log.d("open & rate", "open & rate: "+rate+" "+open);
    e.putInt("open", open);
    e.commit(); 
    int notice = sharedpreferences.getInt("notice",0);
    // The notice is shown on every launch until Ok stores notice as 1. It can appear on the same
    // launch as the review prompt.
    if(notice==0) {
	    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    	alertDialog.setTitle("Thank you for using!");
	    	alertDialog.setMessage("The app provides real-time information on subway arrivals for the No. 1, 2, 3, 4, 5 and 6 lines and the 42nd Street shuttle. "
	    			+ "Schedule arrivals are provided for lettered lines at the time being.");
	    	
	    	alertDialog.setButton("Ok", new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
		    	    SharedPreferences sharedpreferences = getSharedPreferences("setting", MODE_PRIVATE);
		    	    Editor e = sharedpreferences.edit();
		            e.putInt("notice",1);
		            e.commit();	    	    
	    		}
	    	});
	    	alertDialog.show();
    	
    }
        
    }
}
