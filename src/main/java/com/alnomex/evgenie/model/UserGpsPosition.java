/*
 * Records one GPS fix as a document of type UserGpsPosition, storing each field under a fixed
 * string key. create builds a new fix with a timestamp, a nested Location map holding lat and lon,
 * altitude, provider, accuracy, device id and creator data. The getters read values back
 * leniently, because a map given to the constructor may hold numbers of other boxed types. A
 * missing or unreadable altitude becomes null, and a missing or unreadable accuracy or timestamp
 * becomes 0.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGpsPosition extends CouchbaseDocument {

    private static final Logger logger = LoggerFactory.getLogger(UserGpsPosition.class);
    public static final String DOC_TYPE = "UserGpsPosition";

    public UserGpsPosition(Map<String, Object> map) {
        super(map);
    }

    public UserGpsPosition() {
        super();
    }

    /**
     * Altitude may be null when the source has none. The timestamp is not passed in; it is taken
     * from ServerTimeFacade.estimateServerTime() when the fix is created.
     */
    public static UserGpsPosition create(double lat, double lon, Double altitude, String provider,
                                         float accuracy, String deviceUuid) {
        UserGpsPosition userGpsPosition = new UserGpsPosition();
        userGpsPosition.setTimeStamp(ServerTimeFacade.estimateServerTime());
        userGpsPosition.setDocType(DOC_TYPE);
        userGpsPosition.setLocation(Location.create(lat, lon));
        userGpsPosition.setAltitude(altitude);
        userGpsPosition.setCreatorData();
        userGpsPosition.setDeviceUuid(deviceUuid);
        userGpsPosition.setProvider(provider);
        userGpsPosition.setAccuracy(accuracy);

        return userGpsPosition;
    }

    private void setLocation(Location location) {
        put("location", location);
    }

    /**
     * Any negative result reads as null, including the -1 fallback for a null, missing or
     * non-Long/Double entry. For example, a stored 250.0 reads as 250.0, but -3.0 reads as null.
     */
    public Double getAltitude() {
        Double altitude = getDoubleValue("altitude");
        return altitude < 0 ? null : altitude;
    }

    public void setAltitude(Double altitude) {
        put("altitude", altitude);
    }

    /**
     * Negative results, including the -1 fallback, are clamped to 0, so callers never see -1. For
     * example, a stored Double 4.5 reads as 4.5f, and a missing entry reads as 0.
     */
    public float getAccuracy() {
        float accuracy = getFloatValue("accuracy");
        return accuracy < 0 ? 0 : accuracy;
    }

    public void setAccuracy(float accuracy) {
        put("accuracy", accuracy);
    }

    public String getDeviceUuid() {
        return (String)get("deviceUuid");
    }

    public void setDeviceUuid(String deviceUuid) {
        put("deviceUuid", deviceUuid);
    }

    /**
     * A Long is used directly; anything else is parsed from its text, so an Integer 1500 or the
     * String "1500" both give 1500. A null entry gives 0, and text that fails to parse is logged
     * and also gives 0.
     */
    public long getTimeStamp() {
        long timeStamp;
        Object object = get("timestamp");
        if (object == null) {
            timeStamp = 0;
        } else if (object instanceof Long) {
            timeStamp = (Long)object;
        } else {
            try {
                timeStamp = Long.parseLong(object.toString());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                timeStamp = 0;
            }
        }
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        put("timestamp", timeStamp);
    }

    public String getProvider() {
        return (String)get("provider");
    }

    public void setProvider(String provider) {
        put("provider", provider);
    }

    private double getDoubleValue(String key) {
        return getDoubleValueHelper(get(key));
    }

    // Returns -1 when the value is missing or not numeric
    private static double getDoubleValueHelper(Object object) {
        double value = -1;
        if (object != null) {
            // Only Long and Double are recognised; an Integer or Float entry falls through and
            // yields -1, like a missing one.
            if (object instanceof Long) {
                value = (Long)object;
            } else if (object instanceof Double) {
                value = (Double)object;
            }
        }
        return value;
    }

    // Returns -1 when the value is missing or not numeric
    private float getFloatValue(String key) {
        float value = -1;
        Object object = get(key);
        // Only Long, Float and Double are read; a Double, as a decoded document may hold, is
        // narrowed to float.
        if (object instanceof Long) {
            value = (Long)object;
        } else if (object instanceof Float) {
            value = (Float)object;
        } else if (object instanceof Double) {
            value = ((Double)object).floatValue();
        }
        return value;
    }

    /**
     * Nested map stored under the location key, with coordinates under lat and lon. Its getters
     * share getDoubleValueHelper, so a missing coordinate reads as -1.
     */
    static class Location extends HashMap<String, Object> {

        public static Location create(double lat, double lon) {
            Location location = new Location();
            location.setLatitude(lat);
            location.setLongitude(lon);
            return location;
        }

        public double getLatitude() {
            return getDoubleValueHelper(get("lat"));
        }

        public void setLatitude(double lat) {
            put("lat", lat);
        }

        public double getLongitude() {
            return getDoubleValueHelper(get("lon"));
        }

        public void setLongitude(double lon) {
            put("lon", lon);
        }
    }
}
