/*
 * Lists the stops of a line from an in-memory list of Stop objects, inflating a fresh row per
 * position that shows the stop name; tapping the name opens StopActivity with that Stop as the
 * "stop" extra.
 */
package com.appspot.HelloListView;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

import java.util.ArrayList;

public class AdapterLine extends ArrayAdapter<Stop>  {
	private final Context context;
    int resource;
    ArrayList<Stop> objects;
    
    public AdapterLine(Context context, int id, ArrayList<Stop> objects) {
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
        // Final so the listener below can capture it; the click passes this exact object rather
        // than re-reading by position.
        final Stop stop = objects.get(position);
 	       
        TextView stopView = (TextView)row.findViewById(R.id.stopView);
        stopView.setText(stop.stopName);
        View.OnClickListener o = new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(context, StopActivity.class);
            	intent.putExtra("stop", stop);
            	context.startActivity(intent);
    		}
    	};
    	stopView.setOnClickListener(o);
		return row;
    }
	
}
