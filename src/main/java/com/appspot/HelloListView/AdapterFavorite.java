/*
 * Renders saved favorites from a cursor: each row shows a line icon, a shortened stop name with an
 * arrow and direction, and a timing line, all read from fixed cursor columns after moving to the
 * row's position. Tapping a row rebuilds a Stop from columns 1 to 4 and opens StopActivity with it
 * as the "stop" extra.
 */
package com.appspot.HelloListView;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

public class AdapterFavorite extends SimpleCursorAdapter {
	private final Context context;
	int resource;
	Cursor cursor;
	String lineId;
	String stopId;
	String direction;
	String agency;
	String stopName;
	String timing;
	String directionId;
    
    public AdapterFavorite(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        resource = layout;
        cursor = c;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = 
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// A new row is inflated on every call; convertView is not reused.
    	View row = inflater.inflate(resource, parent, false);
    	TextView line0 = (TextView)row.findViewById(R.id.favoriteLine0);
    	TextView line1 = (TextView)row.findViewById(R.id.favoriteLine1);
    	cursor.moveToPosition(position);
    	lineId = cursor.getString(1);
    	stopId = cursor.getString(2);
    	stopName = cursor.getString(3);
    	direction = cursor.getString(4);
    	timing = cursor.getString(5);
    	directionId = cursor.getString(7);
    	
    	ImageView imageView = (ImageView)row.findViewById(R.id.imageView);
        // The drawable name drops every X and lowercases the id, e.g. "6X" gives "line6", and is
        // looked up by name in the app package.
        String icon = "line"+ lineId.replace("X","").toLowerCase();
        int image = context.getResources().getIdentifier(icon, "drawable",context.getString(R.string.app_package));
        imageView.setImageResource(image);
        
        String arrow = "\u21e2";
        String stopNameFormat = stopName;
        int location = 0;
        if (stopNameFormat.length()>13) {
        	// shorten long names to whole words within the first 15 characters
        	stopNameFormat = stopNameFormat.substring(0, Math.min(15, stopNameFormat.length())).replace("-", " ");
        	// E.g. "Grand Central-42 St" (19 chars) is cut to "Grand Central-4", becomes "Grand
        	// Central 4", then is cut at its last space to "Grand Central"; with no space the
        	// 15-character prefix stays.
        	location = stopNameFormat.lastIndexOf(" ");
        	if (location >-1){
            	stopNameFormat = stopNameFormat.substring(0, location);        		
        	}
        }
        line0.setText(stopNameFormat+" "+arrow+" "+direction);
        line1.setText(timing);
        Log.d("AdapterFavorite", timing);
        row.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
	    		// The cursor is repositioned on click because building other rows may have moved
	    		// it since this row was made.
	    		cursor.moveToPosition(position);
	        	Stop stop = new Stop();
	            stop.lineId = cursor.getString(1);
	            stop.stopId= cursor.getString(2);
	            stop.stopName= cursor.getString(3);
	            stop.direction = cursor.getString(4);
	            Intent intent = new Intent(context, StopActivity.class);
	            intent.putExtra("stop", stop);
	            context.startActivity(intent);		    		
    		}
    	});
		return row;
    }
	
}
