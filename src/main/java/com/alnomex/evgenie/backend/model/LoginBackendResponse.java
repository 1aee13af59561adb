/*
 * Holds the login reply's cloud token, its expiry text and a user id, and converts the expiry to a
 * Date on first request, caching it for later calls.
 */
package com.alnomex.evgenie.backend.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginBackendResponse {
    /**
     * Uppercase Z takes an RFC 822 offset such as +0000 and not a bare Z, hence the rewrite before
     * parsing.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Logger logger = LoggerFactory.getLogger(LoginBackendResponse.class);
    private String ticloud_token;
    private String ticloud_token_expires;
    private Date ticloud_token_expires_as_date;
    private String user_did;

    public String getTicloud_token_expires() {
        return this.ticloud_token_expires;
    }

    public String getTicloud_token() {
        return this.ticloud_token;
    }

    public String getUser_did() {
        return this.user_did;
    }

    public Date getTicloud_token_expires_asDate() {
        try {
            if (this.ticloud_token_expires_as_date != null) {
                return this.ticloud_token_expires_as_date;
            }
            if (this.ticloud_token_expires != null) {
                // The rewritten text replaces the field, so getTicloud_token_expires and toString
                // show +0000 instead of Z afterwards.
                this.ticloud_token_expires = this.ticloud_token_expires.replaceAll("Z$", "+0000");
                this.ticloud_token_expires_as_date = DATE_FORMAT.parse(this.ticloud_token_expires);
                return this.ticloud_token_expires_as_date;
            }
        } catch (Exception e) {
            // A failure is logged and null returned with nothing cached, so each later call parses
            // again.
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String toString() {
        return "ticloud_token_expires:" + getTicloud_token_expires() + ", ticloud_token :" + getTicloud_token() + ", user_did:" + getUser_did();
    }
}
