// Stand-in for the map renderer's projection: maps points to pixels around the view's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Linear in latitude, unlike the library's Mercator.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		double scale = mapView.pixelsPerDegree();
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mapView.center.getLongitudeE6()) / 1E6 * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mapView.center.getLatitudeE6()) / 1E6 * scale);
		return out;
	}
}
