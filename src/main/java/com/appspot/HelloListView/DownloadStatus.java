/*
 * Fetches a subway status feed and shows one status per line, either in an activity's ListView or
 * on the status widget. Which target is used depends on the constructor: the four-argument form
 * sets list, while the context-only form prepares the widget manager and RemoteViews. downloadUrl
 * parses the feed by string splitting into status. onPostExecute then either merges status into
 * the known lines for the list, or paints up to LINE_MAX widget rows.
 */
package com.appspot.HelloListView;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class DownloadStatus extends AsyncTask<String, Void, Void> {
	/**
	 * lines holds the known lines updated in list mode; status is rebuilt on every download.
	 */
	ArrayList<Line> lines;
	ArrayList<Line> status;
	ArrayAdapter<String> adapter;	
	public static final int LINE_MAX = 11;
	Context context;
	ListView list = null;
	/**
	 * These three are set only by the widget constructor and stay null in list mode, where list is
	 * set instead.
	 */
	private AppWidgetManager manager;
    private ComponentName thisWidget;   
    private RemoteViews updateViews = null;
	
	public DownloadStatus(Context context, ArrayList<Line> lines, ArrayAdapter<String> adapter, ListView list){
		this.context = context;
		this.lines = lines;
		this.adapter = adapter;
		this.list = list;		
	}
	
	public DownloadStatus(Context context){
		this.context = context;
		manager = AppWidgetManager.getInstance(context);	                
    	thisWidget = new ComponentName(context,StatusWidget.class);	        	
    	//Construct the RemoteViews object to create widget inside AppWidgetProvider
    	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_status);
	}
	
    // onPostExecute displays the results of the AsyncTask.	   
	@Override
	protected void onPostExecute(Void found) {        
		// An empty status list, from a failed fetch or a body without <subway>, leaves both the
		// list and the widget untouched.
		if (status.size() != 0) {			
			if ( list != null){
				ArrayList<String> format;									
				format = new ArrayList<String>();
				for (Line line:lines){
					for (Line lineNew: status) {
						// A known name matches when the fetched name contains it, and the first
						// match wins, so a known XY takes the status of a fetched XYZ listed
						// earlier. Known lines with no match keep their old fields and are left
						// out of format.
						if (lineNew.lineName.contains(line.lineName)) {
							line.lineStatus = lineNew.lineStatus;
							line.lineText = lineNew.lineText;							
							format.add(line.lineName + " " + line.lineStatus);
							break;							
						}
					}				
				}
				// A new adapter replaces the one passed in, so the list shows only matched lines,
				// in the order of lines.
				adapter = new ArrayAdapter<String> (context, R.layout.list_item, format);
				list.setAdapter(adapter);
			} else {
				try {
					int i=0;
					// Row i uses the views line{i} and status{i}, so the third fetched line fills
					// line2 and status2.
					for (Line line: status) {	
						int lineId = context.getResources().getIdentifier("line"+i, "id", "com.appspot.nycsubwaytimes");
						int statusId = context.getResources().getIdentifier("status"+i, "id", "com.appspot.nycsubwaytimes");
						updateViews.setTextColor(lineId, Color.parseColor("#FF9A15"));
						updateViews.setTextViewText(lineId, line.lineName);
						updateViews.setTextViewText(statusId, "O");
	            		// GOOD is tested first, so a status containing both GOOD and WORK gets the
	            		// first colour. Anything matching none of the words gets a third colour
	            		// and X in place of O.
	            		if (line.lineStatus.contains("GOOD")){
	            			updateViews.setTextColor(statusId, Color.parseColor("#00ff00"));
	            		} else if (line.lineStatus.contains("WORK") || line.lineStatus.contains("CHANGE")){
	            			updateViews.setTextColor(statusId, Color.parseColor("#ffff00"));
	            		} else {
	            			updateViews.setTextColor(statusId, Color.parseColor("#ff0000")); 
	            			updateViews.setTextViewText(statusId, "X");
	            		}				
	        			i++;
	        			// Stops after LINE_MAX rows, line0 to line10; further fetched lines are
	        			// not shown.
	        			if (i == LINE_MAX) break;
					}							
					// A partial update changes only the views set above, leaving the widget's
					// other views as they were.
					manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget),updateViews);
				} catch (Exception e) {
					Log.e("downloadStatus widget post error", e.toString());
				}
			}	
			Log.d("DownloadStatus", "onPostExecute End");
		}
    }
    
	 @Override
    protected Void doInBackground(String... urls) {
        try {
        	downloadUrl(urls[0]); 
        } catch (Exception e) {
        	Log.e("error at doInBackground in DownloadStatus",e.toString());				      
        }            
        return null;        
    }

	// Fetches the MTA status feed and parses each subway line into status.
    private void downloadUrl(String urlString) throws IOException  {    
    	Log.d("DownloadStatus", "In downloadUrl");	
    	// The list is created before the request, so a failed fetch leaves onPostExecute an empty
    	// list.
    	status = new ArrayList<Line>();
    	String response = "";
    	//http get params
		HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);		
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		HttpGet httpGet = new HttpGet(urlString);
		try {
			HttpResponse execute = client.execute(httpGet);
			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			if (!response.contains("<subway>")) return ; 
			// Only the text before the first </subway> is kept. Splitting
			// "<subway><line><name>A</name><status>GOOD</status></line>" on <line> gives
			// "<subway>", which is skipped, and a chunk that yields name A with status GOOD.
			response = response.split("</subway>")[0];
			String[] lineArray = response.split("<line>");
			for (String lineStr: lineArray) {
				// A chunk with <status> but no <name> throws, which ends parsing while keeping the
				// lines already added. A missing <text> leaves lineText empty.
				if (lineStr.contains("<status>")){
					Log.d("lineStr:", lineStr);
					String lineName = lineStr.split("<name>")[1];
					lineName = lineName.split("</name>")[0];
					String lineStatus = lineStr.split("<status>")[1];
					lineStatus = lineStatus.split("</status>")[0];
					String lineText = "";
					if (lineStr.contains("<text>")) {
						lineText = lineStr.split("<text>")[1];
						lineText = lineText.split("</text>")[0];
					} 		
					
					Line line = new Line();
					line.lineName = lineName;
					line.lineStatus = lineStatus;
					line.lineText = lineText;
					status.add(line);						
				}
			}	
		} catch (Exception e) {
			Log.e("task error at DownloadStatus download", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
    


}
