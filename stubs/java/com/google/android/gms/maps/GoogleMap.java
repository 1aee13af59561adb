// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), which needs
// Play services on the device. This map keeps its camera, markers and polylines and draws them
// itself (Web Mercator, no tiles) in the view it hands to SupportMapFragment; taps reach the marker
// and map click listeners and open the info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * Only onFinish exists here; the CancelableCallback in Play services also has onCancel, for an
     * animation that is interrupted.
     */
    public interface CancelableCallback {
        void onFinish();
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2.0F;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // A map that has not been laid out yet is treated as 256 px square, where Play
            // services throws IllegalStateException for a bounds update on a map of size zero.
            int width = view.getWidth() > 0 ? view.getWidth() : 256;
            int height = view.getHeight() > 0 ? view.getHeight() : 256;
            Point sw = new Projection(target, 0, 0, 0).toScreenLocation(update.bounds.southwest);
            Point ne = new Projection(target, 0, 0, 0).toScreenLocation(update.bounds.northeast);
            double scale = Math.min((width - 2.0 * update.padding) / Math.max(1, ne.x - sw.x),
                    (height - 2.0 * update.padding) / Math.max(1, sw.y - ne.y));
            target = update.bounds.getCenter();
            zoom = (float) Math.max(2.0, Math.min(21.0, Math.log(scale) / Math.log(2)));
        }
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(2.0F, Math.min(21.0F, update.zoom));
        }
        view.invalidate();
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The move is instant and onFinish runs before this returns, where Play services animates the
     * camera and calls back only once the animation ends.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * Reads the last fix of the GPS provider, then of the network provider, straight from
     * LocationManager, where Play services reports the location shown by its my-location layer.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] line = new Polyline[1];
        line[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                polylines.remove(line[0]);
                view.invalidate();
            }
        });
        polylines.add(line[0]);
        view.invalidate();
        return line[0];
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.removeAllViews();
        view.invalidate();
    }

    @Override
    public void onMarkerChanged(Marker marker, boolean removed) {
        if (removed) {
            markers.remove(marker);
        }
        view.invalidate();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Marker under a tap: within 24 px of its anchor, the last drawn wins. */
    Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.abs(p.x - x) <= 24 && y <= p.y + 4 && y >= p.y - 48) {
                return markers.get(i);
            }
        }
        return null;
    }

    void onTap(float x, float y) {
        view.removeAllViews();
        Marker marker = markerAt(x, y);
        if (marker == null) {
            if (mapClickListener != null) {
                mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
            }
        } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            showInfoWindow(marker);
        }
    }

    /**
     * The adapter's view is added to the map as a live view, where Play services renders the info
     * window once as an image, so later changes to that view show here but not there.
     */
    private void showInfoWindow(Marker marker) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() != null) {
                LinearLayout texts = new LinearLayout(view.getContext());
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(view.getContext());
                title.setText(marker.getTitle());
                texts.addView(title);
                if (marker.getSnippet() != null) {
                    TextView snippet = new TextView(view.getContext());
                    snippet.setText(marker.getSnippet());
                    texts.addView(snippet);
                }
                contents = texts;
            }
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 8, 12, 8);
            frame.addView(contents);
            window = frame;
        }
        Point p = getProjection().toScreenLocation(marker.getPosition());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, p.x - 100);
        params.topMargin = Math.max(0, p.y - 150);
        view.addView(window, params);
    }

    private final class MapView extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX;
        private float downY;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(0xffe8e4d8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = getProjection();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            for (Polyline line : polylines) {
                Path path = new Path();
                for (LatLng point : line.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (path.isEmpty()) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                paint.setColor(line.getColor());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                    canvas.drawBitmap(marker.getIcon().getBitmap(), p.x - marker.getIcon().getBitmap().getWidth() / 2f,
                            p.y - marker.getIcon().getBitmap().getHeight(), paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y - 20, 12, paint);
                    canvas.drawLine(p.x, p.y - 20, p.x, p.y, paint);
                }
            }
        }

        /**
         * Only one-finger panning is handled; there is no pinch or double-tap zoom as in Play
         * services.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Point center = new Point((int) (getWidth() / 2f - (event.getX() - downX)),
                        (int) (getHeight() / 2f - (event.getY() - downY)));
                target = getProjection().fromScreenLocation(center);
                downX = event.getX();
                downY = event.getY();
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getEventTime() - event.getDownTime() < 300) {
                    onTap(event.getX(), event.getY());
                } else if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
            return true;
        }
    }
}
