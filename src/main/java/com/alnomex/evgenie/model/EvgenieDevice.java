/*
 * Describes one device of an account as a keyed document. It holds the uuid, names, colours,
 * shape, type, state, phone numbers and a DeviceInfo map of hardware and locale details. create
 * gives a new device its doc type, an empty phone list, the UNVERIFIED state, an empty DeviceInfo
 * and creator data. Getters for enums and nested values convert what comes back as strings, plain
 * collections or maps and write the converted object back, so later reads get the typed value.
 * isCurrent tells whether the stored uuid equals the value AccountFacade.getAccessToken() returns.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvgenieDevice extends CouchbaseDocument implements Serializable {

    public static final String DOC_TYPE = "EvgenieDevice";
    private static final String KEY_DEVICE_STATE = "deviceState";
    private static final String KEY_DEVICE_TYPE = "deviceType";
    /**
     * Opaque black as an ARGB int, which the colour getters return in place of a stored 0xFF.
     */
    private static final int COLOR_BLACK = 0xFF000000;
    public static final String KEY_DEVICE_UUID = "uuid";
    private static final Logger logger = LoggerFactory.getLogger(EvgenieDevice.class);

    /**
     * Leaves the doc type and starting values unset; create is the path that fills them in.
     */
    public EvgenieDevice(){
        super();
    }

    public EvgenieDevice(Map<String, Object> brip) {
        super(brip);
    }

    public static EvgenieDevice create(){
        EvgenieDevice device = new EvgenieDevice();
        device.setDocType(DOC_TYPE);
        device.setPhoneNrList(new ArrayList<String>());
        device.setState(EnumDeviceState.UNVERIFIED);
        device.setDeviceInfo(new DeviceInfo());
        device.setCreatorData();
        return device;
    }

    @Override
    public void setDocType(String docType) {
        super.setDocType(docType);
    }

    @Override
    public String getId() {
        return super.getId();
    }

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    public String getUuid() {
        return (String) get(KEY_DEVICE_UUID);
    }

    public void setUuid(String uuid) {
        put(KEY_DEVICE_UUID, uuid);
    }

    public String getNickName() {
        return (String) get("nickName");
    }

    public void setNickName(String nickName) {
        put("nickName", nickName);
    }

    public String getDesc() {
        return (String) get("desc");
    }

    public void setDesc(String desc) {
        put("desc", desc);
    }

    /**
     * Returns black when the stored value is 0xFF.
     */
    public int getFillColor() {
        int color = getNotNullInt("fillColor");
        // Example: a stored 255 (0xFF) comes back as 0xFF000000, while 0xFF0000FF is returned
        // unchanged; getLineColor applies the same mapping.
        return color == 0xFF ? COLOR_BLACK : color;
    }

    public void setFillColor(int fillColor) {
        put("fillColor", fillColor);
    }

    public Date getCreationDate() {
        return getDateValue("creationDate");
    }

    public void setCreationDate(Date creationDate) {
        put("creationDate", creationDate);
    }

    public EnumDeviceType getType() {
        EnumDeviceType type;
        try {
            Object o = get(KEY_DEVICE_TYPE);
            // A string is parsed and stored back as the enum, and anything else reads as
            // NOT_MENTIONED. An unknown name throws in valueOf, and the catch then also gives
            // NOT_MENTIONED, leaving the field as it was.
            if (o == null || !(o instanceof EnumDeviceType)) {
                if (o != null && o instanceof String) {
                    type = EnumDeviceType.valueOf((String) o);
                    put(KEY_DEVICE_TYPE, type);
                } else {
                    type = EnumDeviceType.NOT_MENTIONED;
                }
            } else {
                type = (EnumDeviceType) o;
            }
        } catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            type = EnumDeviceType.NOT_MENTIONED;
        }
        return type;
    }

    public void setType(EnumDeviceType type) {
        put(KEY_DEVICE_TYPE, type);
    }

    public EnumDeviceState getState() {
        EnumDeviceState state;
        try {
            Object o = get(KEY_DEVICE_STATE);
            if (o == null || !(o instanceof EnumDeviceState)) {
                // Unlike getType, a missing or non-string value gives null here, not a default. An
                // unknown name is caught by the inner try and replaced by UNVERIFIED, which is
                // then stored, so a bad string is overwritten on the first read.
                if (o != null && o instanceof String) {
                    try {
                        state = EnumDeviceState.valueOf((String) o);
                    } catch(Exception ex){
                        logger.error(ex.getMessage(), ex);
                        state = EnumDeviceState.UNVERIFIED;
                    }
                    put(KEY_DEVICE_STATE, state);
                } else {
                    state = null;
                }
            } else {
                state = (EnumDeviceState) o;
            }
        } catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            state = EnumDeviceState.UNVERIFIED;
        }
        return state;
    }

    public void setState(EnumDeviceState state) {
        put(KEY_DEVICE_STATE, state);
    }

    public List<String> getPhoneNrList(){
        List<String> list;
        Object o = get("phoneNrList");
        // A missing value gives a new empty list that is not stored, so additions to it stay out
        // of the document until setPhoneNrList is called. A stored List is returned itself, so
        // edits to it do reach the document.
        if(o == null){
            list = new ArrayList<String>();
        } else if(o instanceof List){
            list = (List<String>) o;
        } else if(o instanceof Collection){
            // Other collections are copied into an ArrayList and stored back, so later reads
            // return that same list.
            list = new ArrayList<String>((Collection<String>) o);
            setPhoneNrList(list);
        } else {
            list = new ArrayList<String>();
        }
        return list;
    }
    public void setPhoneNrList(List<String> list){
        put("phoneNrList", list);
    }

    /**
     * Should not be null. Return the default square when not set.
     */
    public EnumEvgenieShape getShape() {
        EnumEvgenieShape shape;
        try {
            Object o = get("shape");
            // String names are parsed and stored back; anything else, or an unknown name via the
            // catch, reads as SQUARE, so this getter does not return null.
            if(o == null || !(o instanceof EnumEvgenieShape)){
                if(o != null && o instanceof String){
                    shape = EnumEvgenieShape.valueOf((String) o);
                    put("shape", shape);
                } else {
                    shape = EnumEvgenieShape.SQUARE; // default
                }
            } else {
                shape = (EnumEvgenieShape) o;
            }
        } catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            shape = EnumEvgenieShape.SQUARE;
        }
        return shape;
    }
    public void setShape(EnumEvgenieShape shape) {
        put("shape", shape);
    }

    /**
     * Returns black when the stored value is 0xFF.
     */
    public int getLineColor() {
        int color = getNotNullInt("lineColor");
        return color == 0xFF ? COLOR_BLACK : color;
    }

    public void setLineColor(int lineColor) {
        put("lineColor", lineColor);
    }

    public String getAvatarUrl() {
        return (String) get("avatarUrl");
    }

    public void setAvatarUrl(String photo) {
        put("avatarUrl", photo);
    }

    public DeviceInfo getDeviceInfo() {
        DeviceInfo info;
        Object o = get("deviceInfo");
        // DeviceInfo is itself a Map, so it must be tested first. A plain Map is wrapped into a
        // new DeviceInfo and stored back, and any other value, null included, gives null.
        if (o instanceof DeviceInfo) {
            info = (DeviceInfo) o;
        } else if(o instanceof Map){
            info = new DeviceInfo((Map<String, Object>) o);
            setDeviceInfo(info);
        } else {
            info = null;
        }
        return info;
    }

    public void setDeviceInfo(DeviceInfo info) {
        put("deviceInfo", info);
    }

    public boolean isCurrent(){
        String uuid = getUuid();
        if(uuid == null){
            return false;
        } else {
            return uuid.equals(AccountFacade.getAccessToken());
        }
    }

    public enum EnumDeviceType { SMART_PHONE, TABLET, LAPTOP, DESKTOP, NOT_MENTIONED
    }

    public enum EnumDeviceState { ACTIVE, UNVERIFIED, SUSPENDED, DEACTIVATED, LOST
    }

    /**
     * Device details held directly as map entries; the copy constructor copies every entry of the
     * given map into the new one.
     */
    public static class DeviceInfo extends HashMap<String, Object> {

        public DeviceInfo(){
        }

        public DeviceInfo(Map<String, Object> info){
            putAll(info);
        }

        public String getBrand() {
            return (String) get("brand");
        }

        public void setBrand(String brand) {
            put("brand", brand);
        }

        public String getProduct() {
            return (String) get("product");
        }

        public void setProduct(String product) {
            put("product", product);
        }

        public String getModel() {
            return (String) get("model");
        }

        public void setModel(String model) {
            put("model", model);
        }

        public String getManufacturer() {
            return (String) get("manufacturer");
        }

        public void setManufacturer(String manufacturer) {
            put("manufacturer", manufacturer);
        }

        public String getFingerprint() {
            return (String) get("fingerprint");
        }

        public void setFingerprint(String fingerprint) {
            put("fingerprint", fingerprint);
        }

        public Object getScreenWidth() {
            return get("screenWidth");
        }

        public void setScreenWidth(int screenWidth) {
            put("screenWidth", screenWidth);
        }

        public int getScreenHeight() {
            Object o = get("screenHeight");
            // A missing value gives 0; a value that is not an Integer, such as a Long or Double,
            // fails the cast, is logged and also gives 0.
            if (o == null) {
                return 0;
            } else {
                try {
                    return (Integer) o;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    return 0;
                }
            }
        }

        public void setScreenHeight(int screenHeight) {
            put("screenHeight", screenHeight);
        }

        public long getCapacity() {
            Object o = get("capacity");
            if (o == null) {
                return 0;
            } else {
                try {
                    if(o instanceof Long){
                        return (Long) o;
                    } else if(o instanceof Double){
                        return (long) ((Double) o).doubleValue();
                    }
                    return 0;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    return 0;
                }
            }
        }

        public void setCapacity(long capacity) {
            put("capacity", capacity);
        }

        public String getLanguageCode() {
            return (String) get("languageCode");
        }

        public void setLanguageCode(String languageCode) {
            put("languageCode", languageCode);
        }

        public String getCountryCode() {
            return (String) get("countryCode");
        }

        public void setCountryCode(String countryCode) {
            put("countryCode", countryCode);
        }

        public String getOs() {
            return (String) get("os");
        }

        public void setOs(String os) {
            put("os", os);
        }

        public String getOsVersion() {
            return (String) get("osVersion");
        }

        public void setOsVersion(String osVersion) {
            put("osVersion", osVersion);
        }

        public String getHostName() {
            return (String) get("hostName");
        }

        public void setHostName(String hostName) {
            put("hostName", hostName);
        }

        public String composeLabel(){
            // Joins the non-null fields among host name, OS, brand and model, in that order, with
            // "/" and drops the trailing slash. With only OS "Android" and model "X1" set the
            // label is "Android/X1", and with none set it is the empty string.
            String label = "";
            if(getHostName() != null){
                label += getHostName() + "/";
            }
            if(getOs() != null){
                label += getOs() + "/";
            }
            if(getBrand() != null){
                label += getBrand() + "/";
            }
            if(getModel() != null){
                label += getModel() + "/";
            }
            if(label.endsWith("/")){
                label = label.substring(0, label.length() - 1);
            }
            return label;
        }

        public String composeShortLabel(){
            // Returns the first non-null of host name, OS, brand and model, in the same priority
            // as composeLabel, or "Unknown" when all four are null.
            if(getHostName() != null){
                return getHostName();
            } else if(getOs() != null){
                return getOs();
            } else if(getBrand() != null){
                return getBrand();
            } else if(getModel() != null){
                return getModel();
            } else {
                return "Unknown";
            }
        }

    }
}
