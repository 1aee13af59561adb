/*
 * Adds a device id to the email-or-name and password message; the three-argument constructor hands
 * the first two to the parent and stores the third through setDevice_uuid.
 */
package com.alnomex.evgenie.backend.model;

public class EmailNamePasswordDeviceMessage extends EmailNamePasswordMessage {
    private String device_uuid;

    public EmailNamePasswordDeviceMessage() {
    }

    public EmailNamePasswordDeviceMessage(String emailOrName, String password, String deviceUuid) {
        super(emailOrName, password);
        setDevice_uuid(deviceUuid);
    }

    public String getDevice_uuid() {
        return this.device_uuid;
    }

    public void setDevice_uuid(String device_uuid) {
        this.device_uuid = device_uuid;
    }
}
