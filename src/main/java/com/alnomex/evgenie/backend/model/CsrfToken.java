/*
 * Holds a CSRF token and its expiry text, and turns that text into a Date on demand. The Date is
 * parsed once and cached, so a later setCsrf_token_expires does not change what the date getter
 * returns.
 */
package com.alnomex.evgenie.backend.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CsrfToken {
    /**
     * Lowercase z is a general time zone, which SimpleDateFormat also parses in numeric +0000
     * form, the form a trailing Z is rewritten into below.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    private String csrf_token;
    private String csrf_token_expires;
    private Date ticloud_token_expires_as_date;

    public String getCsrf_token() {
        return this.csrf_token;
    }

    public void setCsrf_token(String csrf_token) {
        this.csrf_token = csrf_token;
    }

    public String getCsrf_token_expires() {
        return this.csrf_token_expires;
    }

    public void setCsrf_token_expires(String csrf_token_expires) {
        this.csrf_token_expires = csrf_token_expires;
    }

    public Date getCsrf_token_expires_asDate() {
        try {
            if (this.ticloud_token_expires_as_date != null) {
                return this.ticloud_token_expires_as_date;
            }
            if (this.csrf_token_expires != null) {
                // The rewritten text is stored back, so getCsrf_token_expires shows +0000 instead
                // of Z after the first parse.
                this.csrf_token_expires = this.csrf_token_expires.replaceAll("Z$", "+0000");
                this.ticloud_token_expires_as_date = DATE_FORMAT.parse(this.csrf_token_expires);
                return this.ticloud_token_expires_as_date;
            }
        } catch (Exception e) {
            // On failure nothing is cached and null is returned, so the next call parses again.
            e.printStackTrace();
        }
        return null;
    }
}
