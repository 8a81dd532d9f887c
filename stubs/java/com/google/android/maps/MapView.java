// Stand-in for the map renderer's view: no map tiles; it keeps a centre and a zoom, maps points
// to pixels around its centre, pans when dragged and draws its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private ZoomButtonsController zoomButtons;
	private float lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Pixels for one degree at the current zoom: 256 pixels span the world at zoom 0. */
	double pixelsPerDegree() {
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	/**
	 * Does nothing here; the library's MapView shows zoom buttons when on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtons == null) {
			zoomButtons = new ZoomButtonsController(this);
		}
		return zoomButtons;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// the map follows the finger: the centre moves against the drag
			double scale = pixelsPerDegree();
			center = new GeoPoint(
					center.getLatitudeE6() + (int) ((event.getY() - lastY) / scale * 1E6),
					center.getLongitudeE6() - (int) ((event.getX() - lastX) / scale * 1E6));
			invalidate();
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}
}
