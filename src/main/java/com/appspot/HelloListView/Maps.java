/*
 * Shows subway stops as pins on a Google map and draws subway track lines over them, both fetched
 * from an XAPI query on the Overpass service around the map center. setup reads the center and
 * either one stop or a list of stops from the launching intent; with a list it places pins and
 * starts a way download. When a drag ends, dispatchTouchEvent cancels running tasks and starts a
 * station download for a box 0.01 degrees around the new center; its onPostExecute rebuilds the
 * pins and calls getWay, whose task replaces the drawn lines. The tasks and the UI share the
 * fields stops, ways, mapOverlays and asyncTasks.
 */
package com.appspot.HelloListView;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.appspot.nycsubwaytimes.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Maps extends MapActivity 
{
	MapView mapView;
	MapController myMapController;
	/**
	 * One pin overlay holds all pins; it is cleared and refilled on each station reload rather
	 * than replaced.
	 */
	MapItem itemizedoverlay;
	// stops shown as pins on the map
	ArrayList<Stop> stops;	
	// map center coordinates
	String latitude;
	/**
	 * Decimal-degree string of the map center, rewritten by getWay and at the end of each drag
	 * before the bounding box is computed.
	 */
	String longitude;
	/**
	 * Station query built at the end of the last drag.
	 */
	String url;
	TextView title;
	/**
	 * Every started task is appended here and never removed, so the next drag end can cancel all
	 * of them.
	 */
	ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
	/**
	 * Set by ACTION_MOVE once a move is large enough and cleared by the following ACTION_UP, so a
	 * plain tap triggers no reload.
	 */
	boolean dragging = false;

	Way way;
	/**
	 * Replaced on a background thread by DownloadWayTask.downloadUrl and read on the UI thread in
	 * its onPostExecute.
	 */
	ArrayList<Way> ways;
	String urlWay = "";
	/**
	 * The four box edges are the center plus or minus 0.01 degrees, kept as strings for the query
	 * URL.
	 */
	String lon0 = "";
	String lon1 = "";
	String lat0 = "";
	String lat1 = "";

	// for drawing overlays
	List<Overlay> mapOverlays; 
	
	/** 
	 * Handles new intents by reloading the map
	 */
	public void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    
	    // setIntent is needed because setup reads getIntent(); without it the extras of the first
	    // intent would be shown again.
	    setIntent(intent);
	    setup();
	}
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
	    // The custom title must be requested before any setContentView call, or the window rejects
	    // the request.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.maintitle);
    	// The title layout can only be installed after a content view exists, which is why the
    	// first setContentView comes before this.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);   
		asyncTasks = new ArrayList<AsyncTask<String,Void,Void>>();
		title = ((TextView)findViewById(R.id.title));
    	
		// listener for logo and title to go back to main tab widget
		ImageView logo = (ImageView)findViewById(R.id.logo);
    	View.OnClickListener o = new View.OnClickListener ()
    	{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(Maps.this, SGBusesTabWidgetActivity.class);
				// REORDER_TO_FRONT brings an existing tab widget activity forward instead of
				// stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
    	};    	
    	logo.setOnClickListener(o);
    	title.setOnClickListener(o); 		
		title.setText("Map Search");

    	// The map layout replaces the first content view, so the findViewById in setup can find
    	// the map view.
    	setContentView(R.layout.mappins);
    	setup();
    }	
    
    /** 
     * To set maps with pins for search results
     */
    @SuppressWarnings("unchecked")
	public void setup()
    {
	    // Each call builds a new MapItem, so pins from an earlier intent do not carry into the new
	    // pin overlay.
	    mapView = (MapView) findViewById(R.id.mapview);
	    mapView.setBuiltInZoomControls(true);
	    mapView.getZoomButtonsController().setAutoDismissed(false);
	    mapOverlays = mapView.getOverlays();
	    
	    Drawable drawable = this.getApplicationContext().getResources().getDrawable(R.drawable.subway);
	    itemizedoverlay = new MapItem(drawable, this.getApplicationContext());
	 	
	    // The latitude and longitude extras are required decimal strings; a missing one makes
	    // parseFloat throw.
	    float latF = Float.parseFloat(getIntent().getStringExtra("latitude"));
	    float lonF = Float.parseFloat(getIntent().getStringExtra("longitude"));
	    // GeoPoint takes microdegrees: 40.7589 becomes about 40758900, truncated toward zero by
	    // the int cast.
	    GeoPoint pointCenter =  new GeoPoint((int)(latF * 1E6), (int)(lonF * 1E6));
	    myMapController = mapView.getController();
	    myMapController.setCenter(pointCenter);
	    // Zoom 18 is close street level.
	    myMapController.setZoom(18);
    
		// A single stop extra takes precedence; without it the stops list extra must be present,
		// or stops.size() throws.
		Stop stop 	= (Stop)getIntent().getSerializableExtra("stop");	    
		if (stop == null)
		{
			stops = (ArrayList<Stop>) getIntent().getSerializableExtra("stops");
		    int stops_size = stops.size();
		    Log.d("Setup", "In Map, size: " + stops_size);
			// With zero stops nothing is drawn and no way download starts.
			if (stops_size > 0)
			{
				// removes existing pin, if any
				itemizedoverlay.clear(); 
				
			    // works with map items to place pins
			    for (int i = 0; i < stops_size; i++)
		    	{	    
		    		String l = stops.get(i).latitude;		    		
		    		// Stops without a latitude are skipped; when a latitude is present, the
		    		// longitude is expected too.
		    		if (l != null)
		    		{
				    	float l1	= Float.parseFloat(l);
				    	float l2	= Float.parseFloat(stops.get(i).longitude);
				    	GeoPoint point = new GeoPoint((int)(l1 * 1E6), (int)(l2 * 1E6));			    	   
				    	OverlayItem overlayitem = new OverlayItem(point, stops.get(i).stopName, stops.get(i).lineId);			
				    	itemizedoverlay.addOverlay(overlayitem);
				    	mapOverlays.add(itemizedoverlay);
		    		}
		    	}
			    
		    	mapView.invalidate();
		    	getWay();
			}
		}
		else
		{
	    	title.setText(stop.stopName);

			// The single-stop branch drops every overlay, including any lines, and puts the pin at
			// the intent's center rather than at the stop's own coordinates.
			if (!mapOverlays.isEmpty())
	    		mapOverlays.clear();
		   
		    OverlayItem overlayitem = new OverlayItem(pointCenter, stop.stopName, stop.lineId);			
		    itemizedoverlay.addOverlay(overlayitem);
		    mapOverlays.add(itemizedoverlay);
	    	mapView.invalidate();
		}    
    }
    
    /** 
     * Gets ways within current viewable maps
     */
    public void getWay()
    {
		// Microdegrees are turned back into a decimal string, e.g. 40758899 becomes "40.758899".
		GeoPoint point = mapView.getMapCenter();			
		longitude =  (point.getLongitudeE6()/1E6)+"";
		latitude = (point.getLatitudeE6()/1E6)+"";				
		title.setText("Map Search");
		
		// lat and long of map viewport	
    	lon0 = Float.parseFloat(longitude)- 0.01 + "";
		lon1 = Float.parseFloat(longitude)+ 0.01 + "";
		lat0 = Float.parseFloat(latitude) - 0.01 + "";
		lat1 = Float.parseFloat(latitude) + 0.01 + "";
		
		// The bbox order is west, south, east, north; a center of 40.7589, -73.9851 gives about
		// -73.9951,40.7489,-73.9751,40.7689. The box stays 0.02 degrees wide at every zoom level.
		urlWay = "http://www.overpass-api.de/api/xapi?way[bbox=" + lon0 + "," + lat0 +
			"," + lon1 + "," + lat1 + "][railway=subway]";

		// execute a new task to download subway ways within the viewport
		if (asyncTasks != null)
		{
			// This task is not preceded by cancelling older ones; the lines of the last one to
			// finish stay.
			AsyncTask<String, Void, Void> t = new DownloadWayTask().execute(urlWay);

			// The task is kept so that a later drag end can cancel it.
			if (t != null)
				asyncTasks.add(t);
		}
    }
    
	
	/** 
	 * Upon drag on map, 
	 * recalculates lon/lat0/1 of current map viewport
	 * and gets stations within map viewport
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) 
    {
		// super runs first so the map still pans and zooms; this method only watches the events
		// and returns their result unchanged.
		boolean result = super.dispatchTouchEvent(event);

		 // Only a release that ends a drag reloads stations; a release after a plain tap leaves
		 // the map as it is.
		 if (event.getAction() == MotionEvent.ACTION_UP){
    	        if (dragging) {
    	            dragging = false;
    	            
    	            GeoPoint point = mapView.getMapCenter();			
		    		longitude =  (point.getLongitudeE6()/1E6)+"";
		    		latitude = (point.getLatitudeE6()/1E6)+"";
			    	
		    		title.setText("Map Search");
			    	lon0 = Float.parseFloat(longitude)- 0.01 + "";
					lon1 = Float.parseFloat(longitude)+ 0.01 + "";
					lat0 = Float.parseFloat(latitude) - 0.01 + "";
					lat1 = Float.parseFloat(latitude) + 0.01 + "";
					
			    	// Uses the same box as getWay, but asks for nodes tagged as stations.
			    	url = "http://www.overpass-api.de/api/xapi?node[bbox=" + lon0 + "," + lat0 +
			    	"," + lon1 + "," + lat1 + "][railway=station]";

			    	Log.d("location url: ", url);
			    	
			    	// cancel existing asynctasks and execute a new task to download stations within the viewport
					if (asyncTasks != null)
					{
						// cancels existing asynctask, if any
				    	for (AsyncTask<String, Void, Void> t: asyncTasks)
							if (t != null)
								t.cancel(true);
				    	
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a
						// cancelled download no longer updates the pins; tasks that have already
						// finished are not affected.
						AsyncTask<String, Void, Void> t = new DownloadNearbyTask().execute(url);

						if (t != null)
							asyncTasks.add(t);
					}
    	        }
    	    } 
		 else 
			 if (event.getAction() == MotionEvent.ACTION_MOVE) 
			 {
    	            // Without history samples there is no earlier position to compare against, so
    	            // the event cannot mark a drag.
    	            if (event.getHistorySize() >= 1) 
    	            {
    	                // Compares against the latest historical sample; moving from x = 100 to x
    	                // = 101.5 gives 1.5, which is above 0.9 and marks a drag.
    	                float diffX = event.getX() - event.getHistoricalX(event.getHistorySize() - 1);
    	                float diffY = event.getY() - event.getHistoricalY(event.getHistorySize() - 1);

    	                if ((Math.abs(diffX) > 0.9) || (Math.abs(diffY) > 0.9)) 
    	                {
    	                    dragging = true;
    	                }
    	            }
    	     }    	    

    	    return result;		
	}
	
	
	/**
	 * No items are added; returning true still lets the menu be shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    return true;
	}

	/**
	 * MapActivity requires this; the map shows no route.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	/**
	 * download subway stations within viewport and place them as pins
	 */
	class DownloadNearbyTask extends AsyncTask<String, Void, Void> 
	{		
	    /**
	     * Runs on the UI thread after downloadUrl has refilled stops; any exception is logged and
	     * ends the refresh.
	     */
	    @Override
		protected void onPostExecute(Void result) 
		{	    
	    	try
	    	{
	    		// stops was replaced at the start of downloadUrl, so it holds only this query's
	    		// results; with zero results the old pins and lines stay.
	    		int stops_size = stops.size();
	    		Log.d("Map onPostExecute stop found", stops_size + "");		
	    		
				if (stops_size > 0)
				{
					// removes existing pin, if any
					itemizedoverlay.clear(); 
					
				    // works with map items to place pins
				    for (int i = 0; i < stops_size; i++)
			    	{	    
				    	// There is no null check here because the parser sets latitude on every
				    	// stop it keeps.
				    	String l = stops.get(i).latitude;
				    	float l1	= Float.parseFloat(l);
				    	float l2	= Float.parseFloat(stops.get(i).longitude);
				    	GeoPoint point = new GeoPoint((int)(l1 * 1E6), (int)(l2 * 1E6));			    	   
				    	OverlayItem overlayitem = new OverlayItem(point, stops.get(i).stopName, stops.get(i).lineId);			
				    	itemizedoverlay.addOverlay(overlayitem);
				    	// The pin overlay is already on the map after the first reload.
				    	if (!mapOverlays.contains(itemizedoverlay))
				    		mapOverlays.add(itemizedoverlay);	
			    	}
			    	mapView.invalidate();	
			    	// Each refresh of stations also loads the ways, whose lines replace the old ones.
			    	getWay();
				}
	    	}catch(Exception e)
	    	{
	    		Log.e("Map onPostExecute", e.toString());
	    	}
    	}
		
		@Override
		protected Void doInBackground(String... urls) 
		{
			try
			{
				// Failures are only logged, so stops may be empty or partly filled when
				// onPostExecute runs.
				downloadUrl(urls[0]);
			}catch (Exception e)
			{
				Log.e("onPostExecute doInBackground", e.toString());
			}
			return null;
		}
				
		private void downloadUrl(String urlString) throws IOException 
		{	
			Log.d("onPostExecute downloadUrl", urlString);
			String response = "";
			// The list is reset before the request, so a failed request leaves it empty.
			stops	 		= new ArrayList<Stop>();
			DefaultHttpClient client = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(urlString);
			 
			try 
			{
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				 
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) 
				{	
					// Lines are joined without separators, so tags that were on separate lines end
					// up side by side.
					response += s;	
				}			
				
				Log.d("onPostExecute response", response);
		    	
				if (response.contains("node"))
				{
					// The first piece holds the header and the rest each start with one node's
					// attributes; only pieces that have child tags and a name are used.
					String[] stopArray = response.split("<node");	// split XML for stopArray as String[]
					for (String stopStr: stopArray)			
						if (stopStr.contains("</node>") && stopStr.contains("name"))
						{
							// This takes the text after the first "name" and then the next v="..."
							// value. A node without a name is skipped.
							String stopName = stopStr.split("name")[1];
							// For a piece holding k="name" v="Main St (A)", the split after "name"
							// starts at '" v="Main St (A)"', the split after v=" gives 'Main St
							// (A)"/>', and cutting at the next quote yields Main St (A).
							stopName	= stopName.split("v=\"")[1];
							stopName	= stopName.split("\"")[0];
							
							// Only names with a parenthesis become stops; the stop name keeps its
							// parentheses, and lineId is the text after the first "(" with ")"
							// removed, so "Main St (A)" gives "A".
							if (stopName.contains("("))
							{
								String lineId = stopName.split("\\(")[1];
								lineId = lineId.replace(")", "");
								
								// The first lat=" in the piece is the node's own attribute, since
								// the attributes come before the child tags.
								String latitude = stopStr.split("lat=\"")[1];	// get lat
								latitude	= latitude.split("\"")[0];
								
								String longitude = stopStr.split("lon=\"")[1];// get lon of map item 
								longitude	= longitude.split("\"")[0];				
								
								Stop stop = new Stop();
								stop.stopName	= stopName;
								stop.latitude	= latitude;
								stop.longitude	= longitude;
								stop.lineId	= lineId;
								stops.add(stop);
							}
							
						}
				}
			}
			catch (Exception e)
			{
				Log.e("onPostExecute downloadUrl", e.toString());
			}			
			finally
			{
				// The connection manager is shut down whether the request succeeded or not.
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * get way within viewport
	 */
	class DownloadWayTask extends AsyncTask<String, Void, Void> 
	{		
	    /**
	     * If the request failed before ways was reassigned, ways still holds the previous list, or
	     * null on the first run, which the catch below logs.
	     */
	    @Override
		protected void onPostExecute(Void result) 
		{	    
	    	try
	    	{	    		
	    		// adds a line overlay for each way
	    		Log.d("DownloadWayTask onPostExecute ways", ways.size() +"");
	    		// the lines of the earlier view give way to these
	    		for (Iterator<Overlay> it = mapOverlays.iterator(); it.hasNext();)
	    			if (it.next() instanceof LineOverlay)
	    				it.remove();
	    		
			    // Each way gets its own overlay, drawn in the order it is added.
			    for (Way way : ways)
			    {		    	
			        Log.d("DownloadWayTask way size", way.nodes.size() +"");
			        mapOverlays.add(new LineOverlay(way));   
			    }
			    
	    		mapView.invalidate();
		    	
	    	}catch(Exception e)
	    	{
	    		Log.e("DownloadWayTask onPostExecute", e.toString());
	    	}
    	}
		
		@Override
		protected Void doInBackground(String... urls) 
		{
			try
			{
				downloadUrl(urls[0]);
			}catch (Exception e)
			{
				Log.e("DownloadWayTask doInBackground", e.toString());
			}
			return null;
		}
				
		private void downloadUrl(String urlString) throws IOException 
		{	
			Log.d("DownloadWayTask downloadUrl", urlString);
			String response = "";
			stops	 		= new ArrayList<Stop>();
			DefaultHttpClient client = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(urlString);
			 
			try 
			{
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				 
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) 
				{	
					response += s;	
				}			
				
				Log.d("DownloadWayTask response", response);
				// Reset only after the whole response is read, so a response without "node" yields
				// an empty list, and onPostExecute then removes every line.
				ways = new ArrayList<Way>();

				if (!response.contains("node")) return;

				// Lets the refs inside each way find their node by id.
				HashMap<String, Node> nodeDict = new HashMap<String, Node>();

				String[] nodeArray = response.split("<node"); // split XML for
																// nodeArray as
																// String[]

				for (String nodeStr : nodeArray)
					if (nodeStr.contains("lat")) {
						// Stays empty unless the node's name has a parenthesized part.
						String line = "";

						if (nodeStr.contains("name")) {
							// Needs the exact text k="name" v=" in the piece; for k="name" v="Main
							// St (A)" the name is Main St (A).
							String name = nodeStr.split("k=\"name\" v=\"")[1];
							name = name.split("\"")[0];

							Log.d("Node name", name);

							if (name.contains("(")) {
								// Takes the text between the first "(" and the next ")", so "Main
								// St (A)" gives "A".
								line = name.split("\\(")[1];
								line = line.split("\\)")[0];

								Log.d("line", line);
							}
						}

						// The first id=" in a node piece is the node's own id.
						String id = nodeStr.split("id=\"")[1]; // get id
						id = id.split("\"")[0];

						String lat = nodeStr.split("lat=\"")[1]; // get lat
						lat = lat.split("\"")[0];

						String lon = nodeStr.split("lon=\"")[1];// get lon of map
																// item
						lon = lon.split("\"")[0];

						Node node = new Node();
						node.id = id;
						node.lat = lat;
						node.lon = lon;
						node.line = line;

						// A repeated id overwrites the earlier entry.
						nodeDict.put(id, node);
					}

				Log.d("In WayHttp nodeDict", nodeDict.size() + "");

				String[] wayArray = response.split("<way"); // split XML for
																// wayArray as
																// String[]

				for (String wayStr : wayArray)
					if (wayStr.contains("<nd")) {
						ArrayList<Node> nodes = new ArrayList<Node>();
						String id = wayStr.split("id=\"")[1];
						id = id.split("\"")[0];
						String line = "";

						String[] ndArray = wayStr.split("<nd");

						for (String ndstr : ndArray)
							if (ndstr.contains("ref")) {
								// Nodes are added in their nd order, so the drawn path follows the
								// way.
								String ref = ndstr.split("ref=\"")[1];
								ref = ref.split("\"")[0];

								Node node = nodeDict.get(ref);
								nodes.add(node);

								// The way takes the first non-empty line among its nodes in order;
								// nodes labeled "", "A", "C" give "A".
								if (line.equals("") && !node.line.equals(""))
									line = node.line;
							}

						Way way = new Way();
						way.id = id;
						way.line = line;
						way.nodes = nodes;
						ways.add(way);
					}

				Log.d("End of WayHttp count", ways.size() + "");
			}
			catch (Exception e)
			{
				Log.e("DownloadWayTask downloadUrl", e.toString());
			}			
			finally
			{
				// The connection manager is shut down whether the request succeeded or not.
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Draws one way as a polyline in the color that Line gives for the way's line name.
	 */
	class LineOverlay extends Overlay
	{
		Way way;
		public LineOverlay(Way way)
		{
			this.way = way;
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapv, boolean shadow)
		{
			super.draw(canvas, mapv, shadow);

			Paint mPaint = new Paint();
	    	mPaint.setDither(true);

	    	// A Line is built only to look up the stroke color for this way's line name.
	    	Line line 	= new Line();
	    	line.lineName = way.line;
	    	mPaint.setColor(line.getBackgroundColor());
	    	mPaint.setStyle(Paint.Style.STROKE);
	    	mPaint.setStrokeJoin(Paint.Join.ROUND);
	    	mPaint.setStrokeCap(Paint.Cap.ROUND);
	    	// The width is 3 pixels on screen, so it stays the same at every zoom.
	    	mPaint.setStrokeWidth(3);
	    	int i = 0;	    	
	    	Path path = new Path();
	    	
	    	for (Node node : way.nodes)
	    	{	    		
	    		// The coordinates are parsed again on every draw.
	    		float latF1 = Float.parseFloat(node.lat);
	    		float lonF1 = Float.parseFloat(node.lon);
	    		GeoPoint gP1 = new GeoPoint((int)(latF1 * 1E6),(int)(lonF1 * 1E6));
	    		Point p1 = new Point();
	    		// The projection of the map being drawn, so the line follows pans and zooms.
	    		mapv.getProjection().toPixels(gP1, p1);
	    		
	    		// The first node starts the path and each later node adds a segment; an empty way
	    		// draws nothing.
	    		if (i == 0)
	    			path.moveTo(p1.x, p1.y);		        		
	    		else
					path.lineTo(p1.x, p1.y);
	    		
    	    	i++;
	    	}
	    	canvas.drawPath(path, mPaint);
		}
	}
}
