/*
 * Holds email or name, password and device id, set only by the three-argument constructor; there
 * are no accessors, and the empty constructor leaves all null.
 */
package com.alnomex.evgenie.backend.model;

public class DeviceFoundMessage {
    private String device_uuid;
    private String email_or_name;
    private String password;

    public DeviceFoundMessage() {
    }

    public DeviceFoundMessage(String email_or_name, String password, String deviceUuid) {
        this.email_or_name = email_or_name;
        this.password = password;
        this.device_uuid = deviceUuid;
    }
}
