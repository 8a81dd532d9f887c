/*
 * Shows the platforms of a stop: each row is one Toward, with its name and up to three trains,
 * each filling a numbered slot with a line icon, a direction and a timing. Tapping any of a
 * train's three views saves it as a favorite through DBAdapter, then restarts whichever of the
 * three widget update services are currently running. Slot views are found by numbered resource
 * names, and slot containers past the last filled train are emptied.
 */
package com.appspot.HelloListView;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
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

public class AdapterStop extends ArrayAdapter<Toward> {
	String route;
    TextView timing;
	private final Context context;
    int resource;
    ArrayList<Toward> objects;
    
    public AdapterStop(Context context, int id, ArrayList<Toward> objects) {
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
        final Toward toward = objects.get(position);
        
        TextView platform0 = (TextView)row.findViewById(R.id.platform0);
        platform0.setText(toward.name);
        int i = 0;
        // Slots 0 to 2 hold trains in list order; trains beyond the third are not shown.
        for(final Train train: toward.trains){
        	// Slot ids are resolved by name, e.g. slot 1 uses imageView1, direction1 and timing1.
        	int iId = context.getResources().getIdentifier("imageView"+i, "id", context.getString(R.string.app_package));
            ImageView imageView = (ImageView)row.findViewById(iId);
            String icon = "line"+ train.lineId.replace("X","").toLowerCase();
            int image = context.getResources().getIdentifier(icon, "drawable",context.getString(R.string.app_package));
            imageView.setImageResource(image);

            int dId = context.getResources().getIdentifier("direction"+i, "id", context.getString(R.string.app_package));
            TextView directionView = (TextView)row.findViewById(dId);
            directionView.setText(train.direction);
            
            int tId = context.getResources().getIdentifier("timing"+i, "id", context.getString(R.string.app_package));
            TextView timingView = (TextView)row.findViewById(tId);
            timingView.setText(train.timing);
            
            // Each listener captures its own final train, so every slot saves the train it shows.
            View.OnClickListener o = new View.OnClickListener() {
        		public void onClick(View v) {
        			DBAdapter db = new DBAdapter(context);
		    		db.open();
		    		// The favorite stores line, stop, stop name, direction and direction id; the
		    		// database is closed before running services are checked.
		    		db.insertFavorite(train.lineId, train.stopId, train.stopName, 
		    				train.direction, train.directionId);
		    		Toast.makeText(context, train.stopName+" added to favorite!", Toast.LENGTH_SHORT).show();
		    		db.close();
		    		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    		
		    	     // refresh any running widget update service
		    	     for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    	         // Only services already running get a start intent, so none is started
		    	         // afresh here; the three checks are independent, so each matching widget
		    	         // service is restarted.
		    	         if (DepartureWidget.UpdateService.class.getName().equals(service.service.getClassName())) {
		    	            context.startService(new Intent(context, DepartureWidget.UpdateService.class));
		    	         }
		    	         if (DepartureStopWidget.UpdateServiceStop.class.getName().equals(service.service.getClassName())) {
		    	        	 context.startService(new Intent(context, DepartureStopWidget.UpdateServiceStop.class));
		    	         }
		    	         if (DepartureSingleWidget.UpdateServiceSingle.class.getName().equals(service.service.getClassName())) {
		    	        	 context.startService(new Intent(context, DepartureSingleWidget.UpdateServiceSingle.class));
		    	         }
		    	         
		    	     }
        		}
        	};
        	directionView.setOnClickListener(o);
        	imageView.setOnClickListener(o);
        	timingView.setOnClickListener(o);
        	
        	i+=1;
        	if (i==3) {break;}
        }
        
        // Clears containers from the first unused slot up to linearLayout8; with two trains that
        // is linearLayout2 through linearLayout8.
        for (int j = i; j<9; j++){
        	int llId = context.getResources().getIdentifier("linearLayout"+j, "id", context.getString(R.string.app_package));
        	LinearLayout linearLayout = (LinearLayout)row.findViewById(llId);
        	// the row layout may not contain every linearLayout
        	if (linearLayout != null) {linearLayout.removeAllViews();}
        	
        }
      
		return row;
    }
}
