/*
 * Downloads the next arrivals of one line at one stop and direction, and shows them as a short
 * text in a home-screen widget or in a database-backed list. The constructor that is used decides
 * the target: one updates a DepartureSingleWidget, one updates every DepartureWidget, and one
 * writes into the database and refreshes a cursor adapter. doInBackground stores the text in the
 * shared timing field and onPostExecute reads it. An empty directionId fetches clock times from a
 * schedule server; any other value reads a live feed and reports minutes remaining.
 */
package com.appspot.HelloListView;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;

import com.appspot.nycsubwaytimes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class DownloadTimingTask extends AsyncTask<String, Void, Void> {

	Context context;
	/**
	 * These stay at -1 and 0 unless a constructor sets them; onPostExecute updates a widget when
	 * textViewId is positive and the list when row is above -1.
	 */
	private int row = -1, textViewId = 0;

	/**
	 * Written on the background thread and read in onPostExecute; stays "" if the download throws
	 * before assigning it.
	 */
	String timing = "";
	private String lineId, stopId, directionId, direction;
	private RemoteViews updateViews = null;
	private AppWidgetManager manager;
	private ComponentName thisWidget;
	private int id = 0;
	Cursor cursor;
	SimpleCursorAdapter adapter;
	DBAdapter db;
	ListView listView;

	/**
	 * lineId is upper-cased before the parsers compare it with route ids, and resource is the
	 * layout inflated into the RemoteViews.
	 */
	public DownloadTimingTask(int id, int textViewId, Context context, String lineId, String stopId, int resource, String directionId, String direction) {
		super();
		this.id = id;
		this.textViewId = textViewId;
		this.lineId = lineId.toUpperCase();
		this.stopId = stopId;	
		this.context = context;		
		this.directionId = directionId;
		this.direction = direction;
		
		this.manager = AppWidgetManager.getInstance(context);
	
		thisWidget = new ComponentName(context,
				DepartureSingleWidget.class);
		
		updateViews = new RemoteViews(context.getPackageName(),
				resource);	
		
		
	}

	/**
	 * id stays 0, so onPostExecute takes the all-instances branch for DepartureWidget and keeps "
	 * min" in the text.
	 */
	public DownloadTimingTask(int textViewId, Context context, String lineId, String stopId, String directionId, String direction) {
		this.textViewId = textViewId;
		this.lineId = lineId.toUpperCase();
		this.stopId = stopId;	
		this.context = context;		
		this.directionId = directionId;
		this.direction = direction;
		
		this.manager = AppWidgetManager.getInstance(context);
	
		thisWidget = new ComponentName(context,
				DepartureWidget.class);
		
		updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_departure);		
		

	}


	/**
	 * No Context or RemoteViews are set and lineId is not upper-cased; textViewId stays 0, so
	 * onPostExecute uses the list branch when row is at least 0.
	 */
	public DownloadTimingTask(DBAdapter db, Cursor cursor, SimpleCursorAdapter adapter, int row, String lineId, String stopId, String directionId, String direction) {
		super();
		this.row = row;
		this.lineId = lineId;
		this.stopId = stopId;		
		this.directionId = directionId;
		this.direction = direction;
		this.cursor = cursor;
		this.db = db;
		this.adapter = adapter;
		

	}
	

	protected void onPostExecute(Void v) {


		if (textViewId > 0) {
			try {
				// A positive id updates that single widget instance with " min" stripped;
				// otherwise every DepartureWidget is updated with the raw text. Only the text
				// changes; the rest of the widget stays.
				if(id>0){
					// Every " min" is removed; for example "3 min 7 min 12 min " becomes "3 7 12 "
					// and then "3 7 12" after trim.
					String format=timing.replace(" min","").trim();
					updateViews.setTextViewText(textViewId, format);
					manager.partiallyUpdateAppWidget(id, updateViews);
				}
				else{
					updateViews.setTextViewText(textViewId, timing);
					manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);
				}
				
				Log.d("DownloadTimingTask single widget onPostExecute", timing);	
				
			} catch (Exception e) {
				Log.e("DownloadTimingTask task post error", e.toString());
			}
		}
		else if (row > -1) {
			// The database row keyed by line, stop and direction is written first, so the requery
			// that follows reads the new timing before the adapter redraws.
			db.updateTiming(lineId, stopId, directionId, timing);

			cursor.requery();
			adapter.notifyDataSetChanged();
			
			Log.d("DownloadTimingTask application onPostExecute", timing);
		}
		
	}
	@Override
	protected Void doInBackground(String... urls) {

		try {			

			// The urls argument is ignored; each downloader builds its own request from stopId.
			if(directionId.equals(""))
				timing = downloadMTASchedule();
			else
				timing = downloadMTA();

		} catch (Exception e) {
			Log.e("DownloadTimingTask doInBackground", e.toString());
		}

		return null;
	}
	/**
	 * Returns "No Prediction" if the body lacks "arrival_time". Otherwise it returns up to three
	 * 12-hour times, space-separated with a trailing space, for entries whose text contains
	 * direction and whose route_id equals lineId. After an error it logs and returns result as
	 * built so far.
	 */
	private String downloadMTASchedule() throws IOException {

		String myurl;
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy HH:mm:ss", Locale.US);
		String date = sdf.format(new Date(System.currentTimeMillis()));
		date = date.replace(" ", "%20");
		// Uses the first three characters of stopId, so stopId needs at least three characters.
		// The date is the current time in "MMMM dd yyyy HH:mm:ss", with spaces sent as %20.
		myurl = "http://schedule-server.example:8000/nycsubway/?stop_id="+stopId.substring(0, 3)+"&date="+date;
		Log.d("DownloadTimingTask downloadMTASchedule url", myurl);

		BufferedReader in = null;
		String str = "", result = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);

		HttpGet request = new HttpGet(myurl);
		request.setHeader("Cache-Control", "no-cache");
		
		try {
			HttpResponse response = client.execute(request);
			InputStream content = response.getEntity().getContent();

			in = new BufferedReader(new InputStreamReader(content));
			String line = "";
			while ((line = in.readLine()) != null) {
				str +=  line;
			}

			Log.d("DownloadTimingTask Schedule MTA", "response: " + str);
			if(!str.contains("arrival_time"))
				return "No Prediction";

			ArrayList<String> temp = new ArrayList<String>();

			// Each piece starts just after a key name. For a piece beginning `": "15:04:00", ...`,
			// the first comma field, then the text after ` "`, then the text before `"` give
			// 15:04:00; route_id is extracted the same way.
			String[] trains = str.split("arrival_time");

			for (String t : trains) {

				if (t.contains(direction)){
					String dir = t.split("route_id")[1];

					dir = dir.split(" \"")[1];
					dir = dir.split("\"")[0];

					if (!dir.equals(lineId)){
						continue;
					}
					
					String time = t.split(",")[0];
					time = time.split(" \"")[1];
					time = time.split("\"")[0];
					
					
					
					String[] arr= time.split(":");

					// Convert 24-hour time to 12-hour with am/pm; service past midnight runs
					// on as hour 24 and later, and hour 0 is 12 am.
					int hour= Integer.parseInt(arr[0]) % 24;
					String pm="am";
					if(hour>=12){
						pm="pm";
						if(hour>12)
							hour=hour-12;
					}
					if(hour==0)
						hour=12;

					// For example "15:04:00" gives "3:04 pm" and "24:30:00" gives "12:30 am".
					time= hour+":"+arr[1]+" "+pm;
					
					temp.add(time);
				}
			}

			// Keeps the first three matches in response order; these times are not sorted.
			int count=0;
			for(String e: temp){
				result += e+" ";
				count++;
				if(count==3)
					break;
			}
			
			Log.d("downloadMTASchedule result", result);
			
		} catch (Exception e) {
			Log.e("DownloadTimingTask downloadMTASchedule error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

	
		
		return result;
	}

	/**
	 * Returns "No Prediction" when the page lacks "direction1" and "No Timing" when it lacks
	 * directionId. Otherwise it sends browser User-Agent and Referer headers and keeps entries of
	 * lineId in that direction. It returns up to three upcoming waits such as "2 min 9 min 15 min
	 * ", sorted by arrival.
	 */
	private String downloadMTA() throws IOException {

		String myurl;
		myurl = "http://apps.mta.info/traintime/getTimesByStation.aspx?stationID="+stopId.substring(0, 3);

		Log.d("DownloadTimingTask url", myurl);

		BufferedReader in = null;
		String str = "", result = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);

		HttpGet request = new HttpGet(myurl);
		request.setHeader("Cache-Control", "no-cache");
		
		request.setHeader("User-Agent","Mozilla/5.0 (iPhone; CPU iPhone OS 7_0_2 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A501 Safari/9537.53");
		request.setHeader("Referer", "http://apps.mta.info/traintime/m.html");
		
		try {
			HttpResponse response = client.execute(request);
			InputStream content = response.getEntity().getContent();

			in = new BufferedReader(new InputStreamReader(content));
			String line = "";
			while ((line = in.readLine()) != null) {
				str +=  line;
			}

			Log.d("DownloadTimingTask MTA", "response: " + str);
			if(!str.contains("direction1"))
				return "No Prediction";


			if(!str.contains(directionId))
				return "No Timing";

			ArrayList<String> temp = new ArrayList<String>();

			String[] trains = str.split("direction");

			for (String t : trains) {

				if (t.contains(directionId)){
					// The first comma-separated field of a piece must hold the line id in single
					// quotes; the text between the first pair of quotes is compared with lineId.
					String dir = t.split(",")[0];
					dir = dir.split("'")[1];
					
					
	
					
					if (!dir.equals(lineId)){
						continue;
					}
					
					// The third comma field is treated as an arrival time in epoch seconds; "0"
					// means no time and is dropped.
					String time = t.split(",")[2];
					if(!time.equals("0")){
						temp.add(time);
					}
				}
			}

			// Sort arrival timestamps numerically
			Collections.sort(temp, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					// Long.signum turns the long difference into -1, 0 or 1, so a large gap cannot
					// overflow an int result.
					return Long.signum(fixString(a) - fixString(b));
				}

				private long fixString(String a) {				
					return Long.parseLong(a);
				}
			});

			int count=0;

			for(String e: temp){

				Long d = Long.parseLong(e)*1000;
				Long cur = System.currentTimeMillis();
				// Seconds become milliseconds and then whole minutes, truncated toward zero; 600 s
				// ahead gives 10, and 30 s in the past gives 0 and is still shown, while a minute
				// or more past is negative and skipped.
				int min = (int)((d-cur)/1000/60);
				if(min>=0){
					result += min+" min ";
					count++;
					if(count==3)
						break;
				}
			}
			
			Log.d("End of timingHttp", result);
		
		} catch (Exception e) {
			Log.e("DownloadTimingTask downloadMTA error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

}
