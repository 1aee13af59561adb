/*
 * Serializable carrier for a sign-in outcome. Whether authentication succeeded is fixed by the
 * constructor, while confirmed and email are filled in afterwards through their setters.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;

/**
 * Result of a sign-in handed from the sign-up task to the authenticator activity.
 */
public class BackendAuthenticationResult implements Serializable {

    /**
     * Final, so it is chosen once when the result is created and cannot change afterwards.
     */
    private final boolean authenticated;
    /**
     * Starts false until setConfirmed is called.
     */
    private boolean confirmed;
    private boolean tiSynchAccount;
    private String email;
    private String firstName;
    private String lastName;

    public BackendAuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isTiSynchAccount() {
        return tiSynchAccount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
