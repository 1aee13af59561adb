/*
 * Holds the sync gateway login reply: sync and cloud tokens, the sync token's expiry text, a user
 * id and a lost-device flag. The expiry becomes a Date through parseGatewayDate, which drops
 * fractional seconds and reads the time as UTC, and the result is cached. When parsing fails, a
 * time one hour or one day from now is returned instead.
 */
package com.alnomex.evgenie.backend.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSyncGatewayResponse {
    /**
     * Used only by the fallback path in getTisynch_token_expires_asDate; uppercase Z expects an
     * offset such as +0000.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Logger logger = LoggerFactory.getLogger(LoginSyncGatewayResponse.class);
    private boolean device_lost;
    private String ticloud_token;
    private String tisynch_token;
    private String tisynch_token_expires;
    private Date tisynch_token_expires_as_date;
    private String user_did;

    public String getTisynch_token() {
        return this.tisynch_token;
    }

    public String getTisynch_token_expires() {
        return this.tisynch_token_expires;
    }

    public String getUser_did() {
        return this.user_did;
    }

    public String getTicloud_token() {
        return this.ticloud_token;
    }

    public boolean isDevice_lost() {
        return this.device_lost;
    }

    public Date getTisynch_token_expires_asDate() {
        try {
            if (this.tisynch_token_expires_as_date != null) {
                return this.tisynch_token_expires_as_date;
            }
            if (this.tisynch_token_expires != null) {
                // parseGatewayDate catches its own failures and returns now plus one hour, and
                // that value is cached here, so later calls keep the same fallback time.
                this.tisynch_token_expires_as_date = parseGatewayDate(this.tisynch_token_expires);
                return this.tisynch_token_expires_as_date;
            }
            return null;
        } catch (Exception e) {
            int index;
            logger.error(e.getMessage(), e);
            // Fallback: replace the fractional seconds with a space and parse again
            try {
                String str = this.tisynch_token_expires;
                index = str.indexOf(".");
                // With no dot, or a dot at the very start, there are no fractional seconds to
                // strip, so one day (86400000 ms) from now is returned without caching.
                if (index <= 0) {
                    return new Date(System.currentTimeMillis() + 86400000L);
                }
                int i;
                String pattern = ".";
                int len = str.length();
                // Collects the digits after the dot and stops at the first non-digit; for text
                // ending in :05.250Z the pattern becomes .250.
                for (i = index + 1; i < len; i++) {
                    char c = str.charAt(i);
                    if (c < '0' || c > '9') {
                        break;
                    }
                    pattern = pattern + c;
                }
                // The pattern goes to replaceAll as a regular expression, and each match becomes a
                // single space.
                String dateStr = str.replaceAll(pattern, " ");
                this.tisynch_token_expires_as_date = DATE_FORMAT.parse(dateStr);
                // Only a successful parse reaches here, so the Date and the rewritten text are
                // stored together.
                this.tisynch_token_expires = dateStr;
                return this.tisynch_token_expires_as_date;
            } catch (Exception other) {
                logger.error(e.getMessage(), e);
                return new Date(System.currentTimeMillis() + 86400000L);
            }
        }
    }

    private Date parseGatewayDate(String dateStr) {
        Date date;
        try {
            // 46 is the char code of '.', so this finds the last dot.
            int index = dateStr.lastIndexOf(46);
            if (index > 0) {
                // Cuts at that dot and appends Z, so :05.250Z becomes :05Z; anything after the
                // dot, an offset included, is dropped.
                dateStr = new StringBuilder(String.valueOf(dateStr.substring(0, index))).append("Z").toString();
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The Z in the pattern is a quoted literal, so no offset is read and the UTC zone set
            // here decides the instant.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = format.parse(dateStr);
            return date;
        } catch (Exception e) {
            logger.error("Date:" + dateStr + ", exception:" + e.getMessage(), e);
            // Failure yields now plus one hour (3600000 ms) rather than an exception.
            date = new Date(System.currentTimeMillis() + 3600000L);
        }
        return date;
    }

    @Override
    public String toString() {
        return "tisynch_token :" + getTisynch_token() + ", tisynch_token_expires" + getTisynch_token_expires();
    }
}
