/*
 * Shows each subway line from a list of Line objects as a row with a line icon and a status text,
 * inflating a new row on each call. Tapping either view opens LineActivity carrying the Line as
 * the "line" extra.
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
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

import java.util.ArrayList;

public class AdapterLines extends ArrayAdapter<Line> {
	String route;
    TextView timing;
	private final Context context;
    int resource;
    ArrayList<Line> objects;
    
    public AdapterLines(Context context, int id, ArrayList<Line> objects) {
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
        final Line line = objects.get(position);
        
      
        
        ImageView imageView = (ImageView)row.findViewById(R.id.imageView);
        // The icon resource is found by name: "line" plus the id with X removed and lowercased, so
        // "FX" maps to "linef".
        String icon = "line"+ line.lineId.replace("X","").toLowerCase();
        int image = context.getResources().getIdentifier(icon, "drawable",context.getString(R.string.app_package));
        imageView.setImageResource(image);
        
        TextView statusView = (TextView)row.findViewById(R.id.statusView);
        // A null status leaves whatever text the layout gives the view.
        if (line.lineStatus != null){
        	statusView.setText(line.lineStatus);
        }
        
        // One listener is shared by the icon and the status view so both open the same line.
        View.OnClickListener o = new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(context, LineActivity.class);
            	intent.putExtra("line", line);
            	Log.d("AdapterLines onClick", line.lineId);
            	context.startActivity(intent);
    		}
    	};
    	imageView.setOnClickListener(o);
    	statusView.setOnClickListener(o);
		return row;
    }
	
}
