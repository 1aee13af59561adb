/*
 * Pairs a user account with a device; both can be set together through the two-argument
 * constructor or one at a time through the setters, and the empty constructor leaves both null.
 */
package com.alnomex.evgenie.backend.model;

import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.UserAccount;

public class UserAndDeviceMessage {
    private EvgenieDevice device;
    private UserAccount user;

    public UserAndDeviceMessage() {
    }

    public UserAndDeviceMessage(UserAccount user, EvgenieDevice evgenieDevice) {
        this.user = user;
        this.device = evgenieDevice;
    }

    public UserAccount getUser() {
        return this.user;
    }

    public void setUser(UserAccount user) {
        this.user = user;
    }

    public EvgenieDevice getDevice() {
        return this.device;
    }

    public void setDevice(EvgenieDevice device) {
        this.device = device;
    }
}
