/*
 * Stores one latitude and longitude pair in the inherited document map, under fixed keys and a
 * fixed document type.
 */
package com.alnomex.evgenie.model;

import java.util.Map;

public class LastUsedLocation extends CouchbaseDocument {
    public static final String DOC_TYPE = "LastUsedLocation";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    /**
     * Used only by create. Instances loaded from a stored map go through the map constructor
     * instead.
     */
    private LastUsedLocation() {
        setDocType(DOC_TYPE);
        setCreatorData();
    }

    public LastUsedLocation(Map<String, Object> map) {
        super(map);
    }

    public static LastUsedLocation create(double latitude, double longitude) {
        LastUsedLocation lastUsedLocation = new LastUsedLocation();
        lastUsedLocation.setLatitude(latitude);
        lastUsedLocation.setLongitude(longitude);
        return lastUsedLocation;
    }

    public Double getLatitude() {
        // The cast throws ClassCastException if the stored value is another number type.
        return (Double) get(KEY_LATITUDE);
    }

    public void setLatitude(Double latitude) {
        put(KEY_LATITUDE, latitude);
    }

    public Double getLongitude() {
        return (Double) get(KEY_LONGITUDE);
    }

    public void setLongitude(Double longitude) {
        put(KEY_LONGITUDE, longitude);
    }

}
