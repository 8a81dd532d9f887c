/*
 * Builds rows for nearby stations: each row names the stop and fills up to three line slots, each
 * with a line icon and a text of arrows and next timings per direction. formatLineTiming turns one
 * NearbyLine into a keyed map and arrow picks the direction glyph; getView stitches them into slot
 * views found by numbered resource names. Unfilled slots are emptied, and a stop with no lines
 * gets a tap that shows an explanatory toast instead of opening StopActivity.
 */
package com.appspot.HelloListView;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.nycsubwaytimes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdapterNearby extends ArrayAdapter<Stop> {
	private final Context context;
    int resource;
    ArrayList<Stop> objects;
    
    public AdapterNearby(Context context, int id, ArrayList<Stop> objects) {
        super(context, id, objects);
        this.context = context;
        resource = id;
        this.objects = objects;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = 
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View row = inflater.inflate(resource, parent, false);
        final Stop stop = objects.get(position);
        
        // Views are found through getIdentifier on their names; the numbered slot views below use
        // the same lookup with the slot index appended.
        int id = context.getResources().getIdentifier("nearbyStop","id", context.getString(R.string.app_package));
        TextView nearbyStop = (TextView)row.findViewById(id);
        nearbyStop.setText(stop.stopName);
        
        int i = 0;
        if (stop.lines.size()>0) { // at most 3 lines are shown
	        for(NearbyActivity.NearbyLine nearbyLine: stop.lines){
	        	Map<String, String> formatDict = formatLineTiming(nearbyLine);
	        	int iId = context.getResources().getIdentifier("imageView"+i, "id", context.getString(R.string.app_package));
	            ImageView imageView = (ImageView)row.findViewById(iId);
	            String icon = "line"+ formatDict.get("lineId").replace("X","").toLowerCase();
	            int image = context.getResources().getIdentifier(icon, "drawable", context.getString(R.string.app_package));
	            imageView.setImageResource(image);
	            
	            id = context.getResources().getIdentifier("nearbyLine"+i, "id", context.getString(R.string.app_package));
	            TextView nearbyLineTiming = (TextView)row.findViewById(id);
	            // A missing direction key gives null, which concatenation writes as "null" and the
	            // next line strips; e.g. one Uptown direction with timings "2 5" ends as the up
	            // arrow, "2 5" and trailing spaces.
	            String lineTiming = arrow(formatDict.get("direction0"), formatDict.get("lineId"))+" "+ formatDict.get("timing0") +" "+
	            	arrow(formatDict.get("direction1"), formatDict.get("lineId"))+" "+ formatDict.get("timing1");
	            lineTiming = lineTiming.replaceAll("null", "");
	            nearbyLineTiming.setText(lineTiming);            
	            
	            // Set on every pass with the same stop, so the last setting holds and opens
	            // StopActivity for this stop.
	            row.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	            		Intent intent = new Intent(context, StopActivity.class);
	                    intent.putExtra("stop", stop);
	                    context.startActivity(intent);	
	        		}
	        	});
	            
	            i += 1;
	            if (i == 3){
	            	break;
	            }
	         }
        } else {
        	row.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			Toast.makeText(context, "Your station has no timing now or is not served real time yet. " +
        					"Go to line tab for available routes or check back in the near future.", Toast.LENGTH_LONG).show();			
        		}
        	});
        }
        
      
        // Starts at the first unfilled slot: with one line slots 1 and 2 are cleared, with none
        // all three.
        for (; i<3; i++){ // remove the rows left unused
        	int llId = context.getResources().getIdentifier("linearLayout"+i, "id", context.getString(R.string.app_package));
        	LinearLayout linearLayout = (LinearLayout)row.findViewById(llId);
        	linearLayout.removeAllViews();      	
        }
        
    	return row;
    }
	
	/**
	 * Maps "lineId" to the line name and, for the i-th direction, "direction<i>" to its name and
	 * "timing<i>" to at most its first two timings joined by one space, e.g. timings 3, 8, 15 give
	 * "3 8". getView only reads indexes 0 and 1.
	 */
	public Map<String, String> formatLineTiming(NearbyActivity.NearbyLine nearbyLine){
		Map<String, String> formatDict = new HashMap<String, String>();
		formatDict.put("lineId", nearbyLine.name);
		Log.d("lineId", nearbyLine.name);
		int i=0;
		String timingTemp;
		int timingCount;
		for (NearbyActivity.NearbyDirection nearbyDirection: nearbyLine.directions) {
			formatDict.put("direction"+i, nearbyDirection.name);
			timingTemp = "";
			timingCount = 0;
			for (String timing: nearbyDirection.timings){
				timingTemp +=" "+timing;
				timingTemp = timingTemp.trim(); // must trim to remove the heading space
				timingCount += 1;
				if (timingCount == 2){
					break;
				}
			}
			formatDict.put("timing"+i, timingTemp);
			Log.d("timing"+i, timingTemp);
			i+=1;
		}
		return formatDict;
	}

	/**
	 * Returns an empty string for a null direction; "Uptown" gives an up arrow and any other
	 * direction a down arrow, except on line GS, which uses left and right arrows instead.
	 */
	public String arrow(String direction, String lineId){
		String arrow = "";
		if (direction == null){
			return "";
		}
		else {
			if (direction.equals("Uptown")){
		                arrow = "\u21e1";
						if (lineId.equals("GS")) arrow = "\u21e0";
			}
			else {
		                arrow = "\u21e3";
				if (lineId.equals("GS")) arrow = "\u21e2";
			}
			return arrow;
			}
	}	
}
