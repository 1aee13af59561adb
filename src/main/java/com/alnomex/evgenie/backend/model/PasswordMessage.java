package com.alnomex.evgenie.backend.model;

/**
 * Password change body: the current password and the new one.
 */
public class PasswordMessage {
    private String current_password;
    private String new_password;

    public PasswordMessage(String current_password, String new_password) {
        this.current_password = current_password;
        this.new_password = new_password;
    }
}
