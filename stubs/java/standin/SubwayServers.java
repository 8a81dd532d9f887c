// Stand-in for the outside servers the app calls by name: the real-time feed, the timetable
// servers, the station page, the line status feed, the map data, the place and route search and
// the route config. One server on 127.0.0.1 ports 80 and 8000 answers them all, computed from the
// app's bundled stops and lines (src/main/res/raw) and the request: every line runs a train each
// way every HEADWAY seconds, timed by its trip's offsets. Only the line statuses come from a table
// of its own (STATUS). stubs/hosts points the names here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class SubwayServers {
	public static final int HEADWAY = 360;
	static final List<String> REAL_TIME = Arrays.asList("1", "2", "3", "4", "5", "6", "GS");
	static final String[] DIRECTIONS = {"Uptown", "Downtown"};
	/** Line group of the status feed to its status and text. */
	public static final Map<String, String[]> STATUS = new LinkedHashMap<String, String[]>();
	/** Station id to name, latitude and longitude. */
	static final Map<String, String[]> stations = new LinkedHashMap<String, String[]>();
	/** Line id to its trip: station ids in order and their offsets in seconds. */
	static final Map<String, List<String>> lineStops = new LinkedHashMap<String, List<String>>();
	static final Map<String, List<Integer>> lineOffsets = new HashMap<String, List<Integer>>();
	/** Hosts that are down: they drop every request unanswered. */
	public static final Set<String> DOWN = ConcurrentHashMap.newKeySet();
	private static boolean started;

	public static synchronized void start() throws IOException {
		if (started) return;
		resetStatus();
		for (String row : read("stops")) {
			String[] f = row.split(",");
			if (row.contains(",,") && f[0].length() == 3) stations.put(f[0], new String[] {f[2], f[4], f[5]});
		}
		for (String row : read("lines")) {
			String[] f = row.split(",");
			if (!row.contains(",,")) continue;
			String line = f[0].split("\\.")[0].split("_")[2];
			String[] t = f[1].split(":");
			if (!lineStops.containsKey(line)) {
				lineStops.put(line, new ArrayList<String>());
				lineOffsets.put(line, new ArrayList<Integer>());
			}
			lineStops.get(line).add(f[3].substring(0, 3));
			lineOffsets.get(line).add(Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]));
		}
		for (int port : new int[] {80, 8000}) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", SubwayServers::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		started = true;
	}

	public static void resetStatus() {
		STATUS.clear();
		String[] good = {"GOOD SERVICE", ""};
		for (String group : new String[] {"123", "456", "7", "ACE", "BDFM", "G", "JZ", "L", "NQR", "S", "SIR"})
			STATUS.put(group, good);
		STATUS.put("456", new String[] {"PLANNED WORK", "Downtown 6 trains skip 33 St this weekend."});
		STATUS.put("NQR", new String[] {"DELAYS", "Q and R trains are running with delays."});
	}

	static List<String> read(String name) throws IOException {
		return Files.readAllLines(Paths.get("src/main/res/raw", name), StandardCharsets.UTF_8);
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
		String path = exchange.getRequestURI().getPath();
		if (DOWN.contains(host)) {
			exchange.close();
			return;
		}
		String body;
		if (path.endsWith("getTimesByStation.aspx")) body = realTime(q.get("stationID"));
		else if (path.startsWith("/nycsubway")) body = timetable(q.get("stop_id"), q.get("date"));
		else if (path.endsWith("StationDetails.aspx")) body = stationPage(q.get("line"), q.get("station"));
		else if (path.endsWith("serviceStatus.txt")) body = status();
		else if (path.endsWith("xapi")) body = osm(URLDecoder.decode(raw, "UTF-8"));
		else if (host.startsWith("countdown")) body = search(q.get("searchTerm"));
		else if (path.endsWith("publicXMLFeed")) body = routeConfig(q.get("r"));
		else body = null;
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Lines whose trip stops at the station. */
	static List<String> linesAt(String stationId) {
		List<String> result = new ArrayList<String>();
		for (String line : lineStops.keySet())
			if (lineStops.get(line).contains(stationId)) result.add(line);
		return result;
	}

	/** The terminal station of a line in a direction: 0 Uptown runs the trip backwards. */
	static String terminal(String line, int direction) {
		List<String> stops = lineStops.get(line);
		return direction == 0 ? stops.get(0) : stops.get(stops.size() - 1);
	}

	/** A line's stations in the order its trains pass them in a direction. */
	static List<String> stopsToward(String line, int direction) {
		List<String> ids = new ArrayList<String>(lineStops.get(line));
		if (direction == 0) Collections.reverse(ids);
		return ids;
	}

	/** Epoch seconds of the next count trains of a line at a station after a time. */
	static List<Long> arrivals(String line, int direction, String stationId, long after, int count) {
		List<Integer> offsets = lineOffsets.get(line);
		int offset = offsets.get(lineStops.get(line).indexOf(stationId)) - offsets.get(0);
		if (direction == 0) offset = offsets.get(offsets.size() - 1) - offsets.get(0) - offset;
		List<Long> result = new ArrayList<Long>();
		if (terminal(line, direction).equals(stationId)) return result;
		long m = Math.floorDiv(after - offset, HEADWAY) + 1;
		for (int j = 0; j < count; j++) result.add((m + j) * HEADWAY + offset);
		return result;
	}

	static String realTime(String stationId) {
		StringBuilder labels = new StringBuilder(), trains = new StringBuilder();
		long now = System.currentTimeMillis() / 1000;
		int number = 0;
		for (int d = 0; d < 2; d++) {
			int index = 0;
			StringBuilder entries = new StringBuilder();
			for (String line : linesAt(stationId)) {
				if (!REAL_TIME.contains(line)) continue;
				for (long t : arrivals(line, d, stationId, now, 3))
					entries.append("direction" + (number + 1) + "[" + index++ + "] = ['" + line + "'," + t + ","
							+ t + "," + terminal(line, d) + ",'On Time'];\n");
			}
			if (index == 0) continue;
			number++;
			labels.append("var direction" + number + "Label = '" + DIRECTIONS[d] + "';\n");
			trains.append(entries);
		}
		return number == 0 ? "" : labels.toString() + trains;
	}

	static String timetable(String stopId, String date) {
		long after = System.currentTimeMillis() / 1000;
		try {
			after = new SimpleDateFormat("MMMM dd yyyy HH:mm:ss", Locale.US).parse(date).getTime() / 1000;
		} catch (Exception e) {
			// an unreadable date asks for the trains from now on
		}
		String stationId = stopId.substring(0, 3);
		List<String> towards = new ArrayList<String>();
		for (int d = 0; d < 2; d++) {
			List<Object[]> trains = new ArrayList<Object[]>();
			for (String line : linesAt(stationId))
				for (long t : arrivals(line, d, stationId, after, 3))
					trains.add(new Object[] {t, line});
			Collections.sort(trains, (a, b) -> Long.compare((Long) a[0], (Long) b[0]));
			List<String> objects = new ArrayList<String>();
			for (Object[] train : trains) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis((Long) train[0] * 1000);
				objects.add(String.format("{\"arrival_time\": \"%02d:%02d:%02d\", \"route_id\": \"%s\", \"stop_id\": \"%s\", "
						+ "\"trip_headsign\": \"%s\"}", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
						train[1], stationId + "NS".charAt(d), stations.get(terminal((String) train[1], d))[0]));
			}
			towards.add("[" + String.join(", ", objects) + "]");
		}
		return "[" + String.join(", ", towards) + "]";
	}

	static String stationPage(String line, String stationId) {
		StringBuilder page = new StringBuilder("<html><body><span id=\"lblStation\">"
				+ (stations.containsKey(stationId) ? stations.get(stationId)[0] : "") + "</span>\n");
		long now = System.currentTimeMillis() / 1000;
		if (lineStops.containsKey(line) && lineStops.get(line).contains(stationId)) {
			for (int d = 0; d < 2; d++) {
				page.append("<table id=\"tblArrival" + (d + 1) + "\"><tr><td>" + DIRECTIONS[d] + "</td></tr>\n");
				for (long t : arrivals(line, d, stationId, now, 3))
					page.append("<tr><td><img src=\"images/MTA_Lines/" + line + ".gif\" /></td><td><font face=\"Arial\">"
							+ stations.get(terminal(line, d))[0] + "</font></td><td><font face=\"Arial\">" + (t - now) / 60
							+ "</font></td></tr>\n");
				page.append("</table>\n");
			}
		}
		return page.append("</body></html>").toString();
	}

	static String status() {
		// Each line entry gives only a name, a status and a text, while the public status feed
		// also carries a timestamp and a date and a time for each line.
		StringBuilder feed = new StringBuilder("<service><responsecode>0</responsecode><subway>\n");
		for (Map.Entry<String, String[]> e : STATUS.entrySet()) {
			String text = e.getValue()[1].isEmpty() ? "<text />" : "<text>" + e.getValue()[1] + "</text>";
			feed.append("<line><name>" + e.getKey() + "</name><status>" + e.getValue()[0] + "</status>" + text
					+ "</line>\n");
		}
		return feed.append("</subway></service>").toString();
	}

	/** OSM XML of the stations, or the subway ways with a station, in the query's bbox=west,south,east,north. */
	static String osm(String query) {
		String[] box = query.split("bbox=")[1].split("]")[0].split(",");
		Predicate<String> inBox = id -> {
			double lat = Double.parseDouble(stations.get(id)[1]), lon = Double.parseDouble(stations.get(id)[2]);
			return lat >= Double.parseDouble(box[1]) && lat <= Double.parseDouble(box[3])
					&& lon >= Double.parseDouble(box[0]) && lon <= Double.parseDouble(box[2]);
		};
		List<String> nodes = new ArrayList<String>();
		StringBuilder ways = new StringBuilder();
		for (String id : stations.keySet()) {
			if (query.startsWith("node") && inBox.test(id)) nodes.add(id);
		}
		if (query.startsWith("way")) {
			for (String line : lineStops.keySet()) {
				if (lineStops.get(line).stream().noneMatch(inBox)) continue;
				ways.append("<way id=\"way" + line + "\">");
				for (String id : lineStops.get(line)) {
					ways.append("<nd ref=\"" + id + "\"/>");
					if (!nodes.contains(id)) nodes.add(id);
				}
				ways.append("<tag k=\"railway\" v=\"subway\"/></way>\n");
			}
		}
		StringBuilder osm = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n");
		for (String id : nodes) {
			String[] s = stations.get(id);
			osm.append("<node id=\"" + id + "\" lat=\"" + s[1] + "\" lon=\"" + s[2] + "\"><tag k=\"name\" v=\"" + s[0]
					+ " (" + String.join(",", linesAt(id)).replace("GS", "S") + ")\"/><tag k=\"railway\" v=\"station\"/></node>\n");
		}
		return osm.append(ways).append("</osm>").toString();
	}

	/** Places whose name holds the word, and the line named by the word with its two directions. */
	static String search(String word) {
		List<String> places = new ArrayList<String>();
		for (String[] s : stations.values())
			if (s[0].toLowerCase().contains(word.toLowerCase()))
				places.add("{\"name\": \"" + s[0] + "\", \"lat\": " + s[1] + ", \"lng\": " + s[2] + "}");
		List<String> routes = new ArrayList<String>();
		for (String line : lineStops.keySet()) {
			if (!line.equalsIgnoreCase(word)) continue;
			List<String> directions = new ArrayList<String>();
			for (int d = 0; d < 2; d++) {
				List<String> markers = new ArrayList<String>();
				for (String id : stopsToward(line, d)) {
					List<String> names = new ArrayList<String>();
					for (String l : linesAt(id)) names.add("{\"name\": \"" + l + "\"}");
					markers.add("{\"id\": \"" + id + "\", \"name\": \"" + stations.get(id)[0] + "\", \"stopIndicator\": \""
							+ "NS".charAt(d) + "\", \"routes\": [" + String.join(", ", names) + "]}");
				}
				directions.add("{\"name\": \"" + DIRECTIONS[d] + "\", \"segments\": [{\"markers\": ["
						+ String.join(", ", markers) + "]}]}");
			}
			routes.add("{\"name\": \"" + line + "\", \"directions\": [" + String.join(", ", directions) + "]}");
		}
		return "{\"results\": {\"placeResults\": [" + String.join(", ", places) + "], \"routeResults\": ["
				+ String.join(", ", routes) + "]}}";
	}

	/** The route's stops, then a direction block (tag line_Uptown or line_Downtown) of each. */
	static String routeConfig(String line) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n");
		if (lineStops.containsKey(line)) {
			// The route element carries only a tag and a title, and no path elements follow the
			// stops, while the public route config feed also gives each route its colours, its
			// bounding latitudes and longitudes, and path elements made of points.
			xml.append("<route tag=\"" + line + "\" title=\"" + line + "\">\n");
			for (String id : lineStops.get(line)) {
				String[] s = stations.get(id);
				xml.append("<stop tag=\"" + id + "\" title=\"" + s[0] + "\" lat=\"" + s[1] + "\" lon=\"" + s[2] + "\"/>\n");
			}
			for (int d = 0; d < 2; d++) {
				xml.append("<direction tag=\"" + line + "_" + DIRECTIONS[d] + "\" title=\"" + DIRECTIONS[d] + "\">\n");
				for (String id : stopsToward(line, d)) xml.append("<stop tag=\"" + id + "\" />\n");
				xml.append("</direction>\n");
			}
			xml.append("</route>\n");
		}
		return xml.append("</body>").toString();
	}
}
