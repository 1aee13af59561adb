/*
 * Static helpers for the storage directory and media types. They map a name's ending to a MIME
 * type, sniff a type from the first bytes of remote content, turn a MIME type into an extension,
 * and check names against a fixed list of extensions. getMimeTypeFromUrl combines the connection
 * with detectMimeType. Every lookup returns null or false instead of throwing when nothing
 * matches.
 */
package com.alnomex.evgeniebrowser.mimetype;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public final class MediaUtils {

    /**
     * Lower-case extensions accepted by hasSupportedExtension; the List is a fixed-size view over
     * this array.
     */
    private static final String[] extensions = new String[]{"jpg", "jpeg", "gif", "png", "txt", "mp3", "mp4", "ogv", "ogg", "webm", "pdf", "vcf", "swf"};
    private static final List<String> extensionList = Arrays.asList(extensions);


    /**
     * Creates the folder under the external storage root when it is absent. The result of mkdirs
     * is not checked before the File is returned.
     */
    public static File getStorageDirectory() {
        final File root = Environment.getExternalStorageDirectory();
        final File appRoot = new File(root, "EvgenieBrowser");

        if (!appRoot.exists()) {
            appRoot.mkdirs();
        }

        return appRoot;
    }

    /**
     * Case-sensitive endsWith checks; the first matching branch wins. Any trailing query defeats
     * the match, so "a.png?x" gives null. A null argument throws NullPointerException.
     */
    public static String getMimeTypeFromName(final String url) {
        String mimeType = null;
        if (url.endsWith(".txt")) {
            mimeType = "text/plain";
        } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
            mimeType = "image/jpg";
        } else if (url.endsWith(".png")) {
            mimeType = "image/png";
        } else if (url.endsWith(".gif")) {
            mimeType = "image/gif";
        } else if (url.endsWith(".mp3")) {
            mimeType = "audio/mp3";
        } else if (url.endsWith(".vcf")) {
            mimeType = "text/x-vcard";
        } else if (url.endsWith(".mp4")) {
            mimeType = "video/mp4";
        } else if (url.endsWith(".ogg") || url.endsWith(".ogv")) {
            mimeType = "video/ogg";
        } else if (url.endsWith(".webm")) {
            mimeType = "video/webm";
        } else if (url.endsWith(".pdf")) {
            mimeType = "application/pdf";
        } else if (url.endsWith(".swf")) {
            mimeType = "application/x-shockwave-flash";
        }
        return mimeType;
    }


    /**
     * Reads up to 48 bytes and then resets to the mark, so the caller can read the stream again
     * from its start. A short read leaves the remaining slots 0. Fixed byte positions are compared
     * in order and the first match wins. No match, or any exception, yields null.
     */
    private static String detectMimeType(final InputStream inputStream) {
        String mimeType = null;
        try {
            byte[] bytes = new byte[48];
            inputStream.mark(100);
            inputStream.read(bytes);
            Log.e("Utils", new String(bytes));
            inputStream.reset();

            if (bytes[8] == 109 && bytes[9] == 112 && bytes[10] == 52) {
                mimeType = "video/mp4";
            } else if (bytes[0] == 79 && bytes[1] == 103 && bytes[2] == 103) {
                mimeType = "video/ogg";
            } else if (bytes[31] == 119 && bytes[32] == 101 && bytes[33] == 98 && bytes[34] == 109) {
                mimeType = "video/webm";
            } else if (bytes[0] == 70 && bytes[1] == 87 && bytes[2] == 83) {
                mimeType = "application/x-shockwave-flash";
            } else if (bytes[6] == 74 && bytes[7] == 70 && bytes[8] == 73 && bytes[9] == 70) {
                mimeType = "image/jpg";
            } else if (bytes[0] == 71 && bytes[1] == 73 && bytes[2] == 70) {
                mimeType = "image/gif";
            } else if (bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) {
                mimeType = "image/png";
            }

        } catch (final Exception e) {
            Log.e("Utils", e.getMessage(), e);
        }
        return mimeType;
    }

    /**
     * Connects once; the length is only logged, and the connection's stream is closed after
     * sniffing. Any failure returns null.
     */
    public static String getMimeTypeFromUrl(final String downloadUrl) {
        String mimeType = null;
        try {
            URL url = new URL(downloadUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();

            int fileLength = urlConnection.getContentLength();
            Log.d("Utils", "Length of file: " + fileLength);

            // sniff the type from the first bytes of the content
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            mimeType = detectMimeType(inputStream);
            inputStream.close();

        } catch (final Exception e) {
            Log.e("Utils", e.getMessage(), e);
        }
        return mimeType;
    }

    public static String getFileName(final String mimeType) {
        // Returns the text after the last '/': "image/jpg" gives "jpg" and "text/x-vcard" gives
        // "x-vcard". A string without '/' is returned whole, and null gives "".
        return mimeType != null ? mimeType.substring(mimeType.lastIndexOf("/") + 1, mimeType.length()) : "";
    }


    /**
     * Only the text after the last dot counts, compared in lower case. "Photo.JPG" gives true,
     * "a.tar.gz" gives false through "gz", and a trailing dot gives false through "".
     */
    public static boolean hasSupportedExtension(final String name) {
        String lowerString = name.toLowerCase();
        boolean hasNoDot = !lowerString.contains(".");
        if (hasNoDot) {
            return false;
        }
        String extension = name != null ? lowerString.substring(lowerString.lastIndexOf(".") + 1, lowerString.length()) : "";
        return extensionList.contains(extension);
    }
}
