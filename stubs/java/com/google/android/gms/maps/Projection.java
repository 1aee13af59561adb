// Stand-in for Google Play services maps (com.google.android.gms:play-services-maps): converts
// between coordinates and view pixels with the Web Mercator projection (256 px world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng center;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng center, float zoom, int width, int height) {
        this.center = center;
        // The world is 256 pixels wide at zoom 0 whatever the screen density, where Play services
        // takes 256 dp, so on a dense screen this map shows more of the world at the same zoom.
        this.worldSize = 256.0 * Math.pow(2.0, zoom);
        this.width = width;
        this.height = height;
    }

    private double worldX(double lng) {
        return (lng + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point.longitude) - worldX(center.longitude) + width / 2.0),
                (int) Math.round(worldY(point.latitude) - worldY(center.latitude) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(center.longitude) + point.x - width / 2.0;
        double y = worldY(center.latitude) + point.y - height / 2.0;
        double lng = x / worldSize * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
