/*
 * Shows avatars in image views: the user's own from the account document, another person's from
 * the backend (by the MD5 hash of the e-mail address), loaded off the main thread and cached. A
 * view keeps what it shows when no avatar is found.
 */
package com.alnomex.evgenie.utils.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.model.AvatarResponse;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.model.UserAvatar;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AvatarLoader {

    private static final Logger logger = LoggerFactory.getLogger(AvatarLoader.class);

    private AvatarLoader() {
    }

    public static void load(String email, ImageView view) {
        loadAvatar(email, view);
    }

    /** The user's own avatar, or the default image. */
    public static void load(ImageView view, int defaultResId) {
        loadAvatar(view, defaultResId);
    }

    public static void loadAvatar(ImageView view, int defaultResId) {
        // The default is set first, so the view shows it at once. The view keeps it when the
        // account has no e-mail or when no avatar is found.
        view.setImageResource(defaultResId);
        UserAccount account = UserAccountRepository.getUserAccount();
        if (account != null && account.getMainEmail() != null) {
            loadAvatar(account.getMainEmail(), view);
        }
    }

    public static void loadAvatar(final String email, final ImageView view) {
        if (email == null || view == null) {
            return;
        }
        // The tag records the address the view should show now. A reused view gets a new tag, and
        // onPostExecute skips views whose tag has changed, so a slow result never overwrites a
        // newer avatar.
        view.setTag(email);
        // On a cache hit the avatar is shown right away and no task is started.
        Bitmap cached = AvatarCache.getInstance().get(email);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return fetch(email);
            }

            @Override
            protected void onPostExecute(Bitmap avatar) {
                // A null result (no avatar, a bitmap that would not decode, or an error) leaves
                // the view as it was and caches nothing, so the next call tries again.
                if (avatar != null) {
                    // The avatar is cached even when the view has moved on, so later views get it
                    // without a fetch.
                    AvatarCache.getInstance().put(email, avatar);
                    if (email.equals(view.getTag())) {
                        view.setImageBitmap(avatar);
                    }
                }
            }
        }.execute();
    }

    private static Bitmap fetch(String email) {
        try {
            byte[] bytes = null;
            UserAccount account = UserAccountRepository.getUserAccount();
            // A case-insensitive match with the account's main e-mail reads the stored account
            // avatar instead of calling the backend.
            if (account != null && email.equalsIgnoreCase(account.getMainEmail())) {
                UserAvatar avatar = UserAccountRepository.getAvatar();
                bytes = avatar != null ? avatar.getAvatarAsBitmap() : null;
            } else {
                AvatarResponse response = BackendClient.getInstance().getAvatar(hash(email));
                bytes = response != null && response.hasAvatar() ? response.avatarContent : null;
            }
            return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (Exception e) {
            // Any exception, from the network or from hashing, is logged and turned into null.
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    private static String hash(String email) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(email.trim().toLowerCase(Locale.US).getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
