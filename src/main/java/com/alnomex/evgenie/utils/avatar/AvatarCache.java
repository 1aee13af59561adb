/*
 * Avatars already loaded, by e-mail address, kept for the life of the process until cleared (on
 * low memory and when the account changes).
 */
package com.alnomex.evgenie.utils.avatar;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public final class AvatarCache {

    private static final AvatarCache instance = new AvatarCache();

    private final Map<String, Bitmap> avatars = new HashMap<String, Bitmap>();

    public static AvatarCache getInstance() {
        return instance;
    }

    synchronized Bitmap get(String email) {
        return avatars.get(email);
    }

    synchronized void put(String email, Bitmap avatar) {
        avatars.put(email, avatar);
    }

    public synchronized void clear() {
        avatars.clear();
    }
}
