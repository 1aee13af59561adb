/*
 * Exception that records which address-book operation failed, as a Kind, along with the underlying
 * cause. showToast turns the kind into a long toast shown to the user, and a kind without a case
 * only gets an error log.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressBookException extends Exception {

    private static final Logger logger = LoggerFactory.getLogger(AddressBookException.class);

    public final Kind kind;
    public final Throwable cause;

    public AddressBookException(Kind kind, Throwable cause) {
        super(cause);
        this.kind = kind;
        this.cause = cause;
    }

    public enum Kind {
        CONTACTS_READ
    }

    public final void showToast(Context ctx) {
        switch (kind) {
            case CONTACTS_READ:
                Toast.makeText(ctx, R.string.toast__missing_permission_to_load_contacts, Toast.LENGTH_LONG).show();
                break;
            // Reached only for a Kind value with no case above, and nothing is shown to the user
            // then.
            default:
                String msg = "Unhandled MissingAccessRightException kind: " + kind.name();
                logger.error(msg);
                break;
        }
    }

}
