/*
 * Binds favorite rows from a database cursor into an editable list, where each row shows a route
 * and a direction read from fixed cursor columns and carries a remove icon. Tapping the icon
 * deletes the matching favorite through DBAdapter, requeries the same cursor and tells the list to
 * redraw, so one cursor instance backs both display and deletion.
 */
package com.appspot.HelloListView;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;

public class AdapterEdit extends SimpleCursorAdapter {
	private final Context context;
	int resource;
	/**
	 * Same cursor handed to the superclass; getView and the remove listener reposition it by row
	 * before every read.
	 */
	Cursor cursor;
    TextView timing;
	String route;
	String direction;
	String stopName;
    
    public AdapterEdit(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        resource = layout;
        cursor = c;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LinearLayout projectView;
        // Without a recycled view the layout is inflated and attached into a fresh LinearLayout,
        // so a recycled view must also be a LinearLayout for the cast below.
        if (convertView == null) {
            projectView = new LinearLayout(context);
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater)context.getSystemService(inflater);
            vi.inflate(resource, projectView, true);
        } else {
            projectView = (LinearLayout) convertView;
        }
        // Column 1 feeds the route view and column 4 the timing view; any failure is only logged
        // and the row is still returned.
        try {
        	cursor.moveToPosition(position);
        	route = cursor.getString(1);
            TextView t = (TextView)projectView.findViewById(R.id.route);
            t.setText(route);
            
            direction = cursor.getString(4); 
            t = (TextView) projectView.findViewById(R.id.timing);
            t.setText(direction);
            
            
        } catch (Exception e) {Log.e("AdapterEdit manual", e.toString());}
        
        ImageView image = (ImageView) projectView.findViewById(R.id.remove);
        image.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
	        		// Columns 1, 2 and 7 identify the favorite to delete; requery and notify run
	        		// before close so the list redraws without the removed row.
	        		int myPosition = position;
		    		cursor.moveToPosition(myPosition);
		    		String lineId = cursor.getString(1);
		    		String stopId = cursor.getString(2);
		    		String directionId = cursor.getString(7);
		    		DBAdapter db = new DBAdapter(context);
		    		db.open();
		    		db.deleteFavorite(lineId, stopId, directionId);
		    		cursor.requery();
		    		notifyDataSetChanged();
		    		db.close();
        		}
        });
        
    	return projectView;
    }
	
}
