/*
 * Fetches the upcoming trains for one stop on a background thread and writes up to six of them
 * into every departure-stop widget. doInBackground picks a parser by directionId: an empty value
 * means the response is read as a JSON schedule, and any other value means an HTML arrivals page
 * is scraped. Both parsers build Train objects whose platformId is the index of the group they
 * came from. onPostExecute colours each row by that index's parity. The widget manager, component
 * and RemoteViews are prepared in the constructor and reused once the download finishes.
 */
package com.appspot.HelloListView;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadStopTask extends AsyncTask<String, Void, ArrayList<Train> > {

	/**
	 * Number of route/arrival view pairs that get filled; onPostExecute stops after index
	 * ROUTE_MAX-1, the sixth train.
	 */
	public static final int ROUTE_MAX = 6;
	Context context;
	private RemoteViews updateViews = null;

	String routeName, stopId, stopName, directionId;
	private AppWidgetManager manager;
	private ComponentName thisWidget;
	/**
	 * Everything that needs the Context for the widget update is built here, so onPostExecute only
	 * sets text and colours and then pushes them.
	 */
	public DownloadStopTask(Context context, String routeName, String stopId, String stopName, String directionId) {
		super();

		this.context = context;
		this.routeName = routeName;
		this.stopId = stopId;
		this.stopName = stopName;
		this.directionId = directionId;
		this.manager = AppWidgetManager.getInstance(context);

		thisWidget = new ComponentName(context,
				DepartureStopWidget.class);
		updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_departure_stop);		
	}


	protected void onPostExecute(ArrayList<Train>  trainArray) {

		// The view ids are looked up by name, "route"+j and "arrival"+j, in the
		// com.appspot.nycsubwaytimes package, so row j maps to route0/arrival0 through
		// route5/arrival5.
		for (int j = 0; j < trainArray.size(); j++) {
			int routeId = context.getResources().getIdentifier(
					"route" + j, "id", "com.appspot.nycsubwaytimes");
			updateViews.setTextViewText(routeId, trainArray.get(j).lineId+" "+trainArray.get(j).direction);
			int timingId = context.getResources().getIdentifier(
					"arrival" + j, "id", "com.appspot.nycsubwaytimes");
			updateViews.setTextViewText(timingId, trainArray.get(j).timing);

			String platformId = trainArray.get(j).platformId;
			// An odd group index is shown green and an even one orange; for example, scraped
			// platforms 1 and 2 come out green and orange, while the first schedule group (index
			// 0) is orange.
			if(Integer.parseInt(platformId)%2==1){
				updateViews.setTextColor(routeId, Color.parseColor("#00FF00"));
				updateViews.setTextColor(timingId, Color.parseColor("#00FF00"));	
			}
			else{
				updateViews.setTextColor(routeId, Color.parseColor("#FF9A15"));
				updateViews.setTextColor(timingId, Color.parseColor("#FF9A15"));
			}

			if(j==DownloadStopTask.ROUTE_MAX-1){
				break;
			}
		}

		// A partial update changes only the views set above and applies them to every placed
		// instance of the widget.
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews);

	}

	@Override
	protected ArrayList<Train> doInBackground(String... urls) {

		ArrayList<Train> trainArray=null;

		try {			

			// If either parser throws, the error is logged and null is returned as the result.
			if(directionId.equals(""))
				trainArray = downloadUrlSchedule(urls[0]);
			else
				trainArray = downloadUrl(urls[0]);

		} catch (Exception e) {
			Log.e("error at doInBackground", e.toString());
		}

		return trainArray;
	}

	/**
	 * Parses only when the body contains "arrival_time": it is read as an array of arrays, with
	 * each inner array holding one group of train objects. The group's index becomes platformId.
	 * On a parse error the trains collected so far are returned, and the connection is always shut
	 * down in finally.
	 */
	private ArrayList<Train> downloadUrlSchedule(String myurl) throws IOException {

		Log.d("DownloadStopTask", myurl);
		ArrayList<Train> trainArray = new ArrayList<Train>();

		String str = "";
		HttpParams httpParameters = new BasicHttpParams();
		// Allows 5 s to connect and 10 s between reads.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);

		HttpGet httpget = new HttpGet(myurl);
		try {
			HttpResponse response = client.execute(httpget);
			InputStream jsonStream = response.getEntity().getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					jsonStream));
			String line = "";
			// readLine drops line breaks, so the body becomes one string with the lines joined
			// directly.
			while ((line = in.readLine()) != null) {
				str +=  line;
			}

			Log.d("DownloadStopTask", "str: " + str);
			if(str.contains("arrival_time")){
				JSONArray toward = new JSONArray(str);
				for (int i = 0; i < toward.length(); i++) {

					JSONArray trains = toward.getJSONArray(i);

					for (int j = 0; j < trains.length(); j++) {
						JSONObject t = trains.getJSONObject(j);

						Train train = new Train();

						train.lineId = t.getString("route_id");
						train.stopId = t.getString("stop_id");
						train.stopName = stopName;
						String temp = t.getString("arrival_time");
						String[] arr= temp.split(":");

						// Convert 24-hour time to 12-hour with am/pm; service past midnight runs
						// on as hour 24 and later.
						int hour= Integer.parseInt(arr[0]) % 24;
						String timing;
						String pm="am";
						// Hour 12 stays 12 pm and 0 becomes 12 am; for example "15:04:00" becomes
						// "3:04 pm".
						if(hour>=12){
							pm="pm";
							if(hour>12)
								hour=hour-12;
						}
						if(hour==0)
							hour=12;

						// Minutes are kept as text and seconds are dropped; for example "25:10:00"
						// gives hour 1 and "1:10 am", and "00:05:00" gives "12:05 am".
						timing= hour+":"+arr[1]+" "+pm;
						train.timing=timing;
						train.direction = t.getString("trip_headsign");
						// An empty directionId marks a train that came from the schedule.
						train.directionId = "";
						train.platformId = i+"";
						trainArray.add(train);
					}
				}

				Log.d("End of donwloadstoptask", trainArray.size()+"");

			}
		} catch (Exception e) {
			Log.e("donwloadstoptask error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return trainArray;
	}

	/**
	 * Works only when the page contains "lblStation". Chunk 0 of the split is the page before the
	 * first arrival table and is skipped, so platformId starts at 1. Line and stop ids come from
	 * this task's fields, not from the page.
	 */
	private ArrayList<Train> downloadUrl(String myurl) throws IOException {

		Log.d("DownloadStopTask", myurl);
		ArrayList<Train> trainArray = new ArrayList<Train>();

		BufferedReader in = null;
		String str = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient client = new DefaultHttpClient(httpParameters);

		HttpGet httpget = new HttpGet(myurl);
		try {
			HttpResponse response = client.execute(httpget);
			InputStream content = response.getEntity().getContent();
			in = new BufferedReader(new InputStreamReader(content));
			String line = "";
			while ((line = in.readLine()) != null) {
				str +=  line;
			}

			Log.d("DownloadStopTask", "str: " + str);
			if(str.contains("lblStation")){

				// Each platform's arrival table follows a "tblArrival" marker
				String[] platforms = str.split("tblArrival");

				for (int i = 0; i < platforms.length; i++) { 

					if(i!=0){

						String trains[] = platforms[i].split("MTA_Lines");

						int j = 0;
						for (String t : trains) {
							if (t.contains("gif")){
								String route = t.split(".gif")[0];
								route.replace("\\","");
								// Direction is the text of the first element after the first
								// "Arial", between the next '>' and '<'; the timing comes the same
								// way from the second "Arial", so a piece without two occurrences
								// throws and ends parsing.
								String direction = t.split("Arial")[1];

								direction = direction.split(">")[1];
								direction = direction.split("<")[0];
								String timing = t.split("Arial")[2];

								timing = timing.split(">")[1];
								timing = timing.split("<")[0];

								timing = timing + " min";

								Train train = new Train();
								train.lineId = routeName;
								train.stopId = stopId;
								train.stopName = stopName;
								train.direction = direction;
								train.timing = timing;
								train.platformId = i+"";

								trainArray.add(train);

								j++;
								// Caps each platform at three trains; j counts only the pieces
								// that produced a train.
								if(j==3) 
									break;
							}
						}
					}

				}
			}

		} catch (Exception e) {
			Log.e("donwloadstoptask error", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return trainArray;

	}

}
