package com.alnomex.evgenie;

import com.alnomex.evgenie.app.R;

/**
 * Styleable attribute sets read by index by the app's custom views (declared in
 * res/values/attrs.xml).
 */
public final class AttributeStyles {

    private AttributeStyles() {
    }

    public static final class Styleable {
        /** licenceKey (0), licenceRequired (1). */
        public static final int[] LicenceControlled = R.styleable.LicenceControlled;
    }

    public static final class AuthorizationStyles {
        /**
         * Role grants, by index: owner (0), creator (1), co-owner (2), organizer (3), moderator (4),
         * invitee access "true" / "false" / "if_can_invite" (5), invitee sub-roles posted (6),
         * listener (7), provide (8), contribute (9), broadcast (10), visibility when locked
         * "gone" / "invisible" / "visible" (11).
         */
        public static final int[] VIEW_ATTRIBUTES = R.styleable.AuthorizationView;
    }
}
