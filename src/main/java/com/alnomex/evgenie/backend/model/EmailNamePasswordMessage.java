package com.alnomex.evgenie.backend.model;

/**
 * Login body: an email or nickname with its password; the snake_case field names are the JSON keys.
 */
public class EmailNamePasswordMessage {
    private String email_or_name;
    private String password;

    public EmailNamePasswordMessage() {
    }

    public EmailNamePasswordMessage(String email_or_name, String password) {
        this.email_or_name = email_or_name;
        this.password = password;
    }
}
