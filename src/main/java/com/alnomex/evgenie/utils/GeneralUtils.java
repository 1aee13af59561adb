/*
 * Stateless static helpers for date and calendar arithmetic, duration and count formatting, MIME
 * type guessing from file names or from the first bytes of a URL's content, file shredding, event
 * ancestry checks and input validation. Most methods stand alone, with a few small chains.
 * guessMimeType and detectMimeTypeFromUrl produce strings that toMediaType maps to media kinds.
 * formatShortDuration and formatDurationWithMinutes delegate to formatDuration, and deleteSecurely
 * funnels into shredFile through deleteAllSecurely. The only shared state is the logger, the
 * extension list and the compiled email pattern, none of which the code here reassigns.
 */
package com.alnomex.evgenie.utils;

import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.task.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralUtils {

    private static final Logger logger = LoggerFactory.getLogger(GeneralUtils.class);
    /**
     * Extensions accepted by isAllowedExtension; entries are lowercase and have no dot, matching
     * the lowercased suffix that method extracts.
     */
    private static final String[] allowedExtensions = new String[]{"jpg", "jpeg", "gif", "png", "txt", "mp3", "mp4",
            "ogv", "ogg", "webm", "pdf", "vcf", "swf", "wav", "3gp", "3g2", "doc", "dot", "docx", "dotx", "xls", "xlt",
            "xla", "xlsx", "ppt", "pot", "pps", "ppa", "pptx"};
    /**
     * Fixed-size list view over the array so contains() can do the lookup.
     */
    private static final List<String> allowedExtensionList = Arrays.asList(allowedExtensions);

    private static Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public static boolean isMoreThanSixDaysApart(Date d1, Date d2) {
        // The millisecond difference is divided by one day and truncated toward zero, so 6 days 23
        // hours counts as 6 (false) and exactly 7 days counts as 7 (true); the sign is dropped
        // afterwards, so argument order does not matter.
        int distanceInDays = (int) ((d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24));
        return Math.abs(distanceInDays) > 6;
    }

    /**
     * Builds a compact label from the days, hours and minutes that IsoDuration reports. When there
     * are days, minutes appear only if forceDisplayMinutes is set; with zero days, minutes are
     * always shown after nonzero hours. For example 1 day, 2 hours, 30 minutes gives "1 day 2 h."
     * unless forced, and all zeros give "0 min.".
     */
    public static String formatDuration(int minutes, boolean forceDisplayMinutes, boolean displaySign) {
        String result = null;
        try {
            IsoDuration duration = new IsoDuration(minutes);
            if (duration.getDays() != 0) {
                result = duration.getDays() + " day ";
                if (duration.getHours() != 0) {
                    result = result + duration.getHours() + " h.";
                }
                if (forceDisplayMinutes && duration.getMinutes() != 0) {
                    result = result + " " + duration.getMinutes() + " min.";
                }
            } else if (duration.getHours() != 0) {
                result = duration.getHours() + " h.";
                if (duration.getMinutes() != 0) {
                    result = result + " " + duration.getMinutes() + " min.";
                }
            } else {
                result = duration.getMinutes() + " min.";
            }
            // The sign comes from the raw minutes argument, so zero gets no prefix and a negative
            // value gets "- " before the text built above.
            if (displaySign) {
                if (minutes < 0) {
                    result = "- " + result;
                } else if (minutes > 0) {
                    result = "+ " + result;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any failure building the duration yields the bare string "0" rather than null.
            result = "0";
        }
        return result;
    }

    public static String formatShortDuration(int minutes) {
        // Short form: no forced minutes after days and no sign.
        return formatDuration(minutes, false, false);
    }

    public static String formatDurationWithMinutes(final int minutes, final boolean forceDisplayMinutes) {
        return formatDuration(minutes, forceDisplayMinutes, false);
    }

    /**
     * Copies in 1 KB chunks until end of stream and leaves the stream open for the caller. On an
     * IOException the error is logged and the bytes read before it are returned, so a partial
     * array looks the same as a complete one.
     */
    public static byte[] readAllBytes(final InputStream in) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int len;
        final byte[] buffer = new byte[1024];
        try {
            while ((len = in.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return bout.toByteArray();
    }

    /**
     * Chooses by a case-sensitive suffix test, so "photo.JPG" gets no type. A null url gives an
     * empty string while an unrecognised suffix gives null, and a caller passing the result on to
     * toMediaType must handle both.
     */
    public static String guessMimeType(final String url) {
        String mimeType = null;
        if (url != null) {
            if (url.endsWith(".txt")) {
                mimeType = "text/plain";
            } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                mimeType = "image/jpeg";
            } else if (url.endsWith(".png")) {
                mimeType = "image/png";
            } else if (url.endsWith(".gif")) {
                mimeType = "image/gif";
            } else if (url.endsWith(".mp3")) {
                mimeType = "audio/mp3";
            } else if (url.endsWith(".wav")) {
                mimeType = "audio/wav";
            } else if (url.endsWith(".vcf")) {
                mimeType = "text/x-vcard";
            } else if (url.endsWith(".mp4")) {
                mimeType = "video/mp4";
            } else if (url.endsWith(".3gp") || url.endsWith(".3g2")) {
                mimeType = "video/mp4";
            } else if (url.endsWith(".ogg") || url.endsWith(".ogv")) {
                mimeType = "video/ogg";
            } else if (url.endsWith(".webm")) {
                mimeType = "video/webm";
            } else if (url.endsWith(".pdf")) {
                mimeType = "application/pdf";
            } else if (url.endsWith(".url")) {
                mimeType = "text/x-url";
            } else if (url.endsWith(".doc") || url.endsWith(".dot") || url.endsWith(".docx") || url.endsWith(".dotx")) {
                mimeType = "application/msword";
            } else if (url.endsWith(".xls") || url.endsWith(".xlt") || url.endsWith(".xla") || url.endsWith(".xlsx")) {
                mimeType = "application/vnd.ms-excel";
            } else if (url.endsWith(".ppt") || url.endsWith(".pot") || url.endsWith(".pps") || url.endsWith(".ppa") || url.endsWith(".pptx")) {
                mimeType = "application/vnd.ms-powerpoint";
            }
        } else {
            mimeType = "";
        }
        return mimeType;
    }

    /**
     * Peeks at the first 48 bytes and compares fixed byte positions against a sequence of
     * signatures, where the first match wins. mark and reset rewind the stream so the caller can
     * still read it from the start; this requires a stream that supports mark, such as the
     * BufferedInputStream passed by detectMimeTypeFromUrl.
     */
    private static String sniffMimeType(final InputStream input) {
        String detectedMimeType = null;
        try {
            final byte[] buffer = new byte[48];
            input.mark(100);
            // A short read leaves the rest of the buffer zero, so a tiny stream simply matches
            // nothing and yields null.
            input.read(buffer);
            final String headerText = new String(buffer);
            input.reset();
            if (buffer[8] == 0x6d && buffer[9] == 0x70 && buffer[10] == 0x34) {
                detectedMimeType = "video/mp4";
            } else if (buffer[8] == 0x33 && buffer[9] == 0x67 && buffer[10] == 0x70) {
                detectedMimeType = "video/mp4";
            } else if (buffer[0] == 0x4f && buffer[1] == 0x67 && buffer[2] == 0x67) {
                detectedMimeType = "video/ogg";
            } else if (buffer[31] == 0x77 && buffer[32] == 0x65 && buffer[33] == 0x62 && buffer[34] == 0x6d) {
                detectedMimeType = "video/webm";
            } else if (buffer[0] == 0x46 && buffer[1] == 0x57 && buffer[2] == 0x53) {
                detectedMimeType = "application/x-shockwave-flash";
            } else if (buffer[6] == 0x4a && buffer[7] == 0x46 && buffer[8] == 0x49 && buffer[9] == 0x46) {
                detectedMimeType = "image/jpeg";
            } else if (buffer[0] == 0x47 && buffer[1] == 0x49 && buffer[2] == 0x46) {
                detectedMimeType = "image/gif";
            } else if (buffer[1] == 0x50 && buffer[2] == 0x4e && buffer[3] == 0x47) {
                detectedMimeType = "image/png";
            }
        } catch (Exception e) {
            // Any failure, including a reset the stream cannot perform, is logged and yields null.
            logger.error(e.getMessage(), e);
        }
        return detectedMimeType;
    }

    /**
     * @return return null if the mimetype could not be detected
     */
    public static String detectMimeTypeFromUrl(final String url) {
        // Stays null on any failure: a malformed URL, a connection error or unreadable content.
        String mimeType = null;
        InputStream in = null;
        try {
            final URL u = new URL(url);
            final URLConnection uc = u.openConnection();
            uc.connect();
            // Wrapped in BufferedInputStream because sniffMimeType needs mark and reset; the
            // result depends only on the leading bytes, not on any content type the server
            // reports.
            in = new BufferedInputStream(uc.getInputStream());
            mimeType = sniffMimeType(in);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return mimeType;
    }

    public static String getFileName(String url) {
        // Returns everything after the last slash. With no slash, lastIndexOf gives -1, so the
        // whole string is returned: "a/b/c.png" gives "c.png" and "c.png" stays "c.png". A
        // trailing slash gives "".
        return url != null ? url.substring(url.lastIndexOf('/') + 1, url.length()) : "";
    }

    /**
     * url must not be null. Matching is case-insensitive because the extension is lowercased
     * first, so "x/Photo.JPG" yields "jpg" and is allowed; only the text after the last dot
     * counts, so "archive.tar.gz" is checked as "gz".
     */
    public static boolean isAllowedExtension(String url) {
        final String urlLower = url.toLowerCase();
        boolean result;
        // Names without any dot are rejected outright.
        if (!urlLower.contains(".")) {
            result = false;
        } else {
            final String extension = urlLower != null ? urlLower.substring(urlLower.lastIndexOf('.') + 1, urlLower.length()) : "";
            result = allowedExtensionList.contains(extension);
        }
        return result;
    }

    public static void deleteSecurely(final File file) {
        deleteAllSecurely(Collections.singletonList(file));
    }

    /**
     * The list is shredded inside a BackgroundTask and the per-file results of shredFile are
     * discarded, so callers get no success signal.
     */
    public static void deleteAllSecurely(final List<File> files) {
        new BackgroundTask() {
            @Override
            public void run() {
                for (final File file : files) {
                    shredFile(file);
                }
            }
        }.execute();
    }

    /**
     * Renames the file to its absolute path plus the current millisecond time, overwrites the
     * renamed file with random bytes, then deletes it. Returns the result of the delete, false on
     * an I/O error, and true when the renamed file does not exist.
     */
    public static boolean shredFile(final File file) {
        boolean result = false;
        final File tempFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(tempFile);
        if (tempFile.exists()) {
            final long length = tempFile.length();
            final SecureRandom random = new SecureRandom();
            RandomAccessFile raf = null;
            try {
                // In "rws" mode each update to content or metadata is written synchronously to the
                // underlying device, so the overwrite is not held back in a buffer before the
                // delete.
                raf = new RandomAccessFile(tempFile, "rws");
                raf.seek(0);
                raf.getFilePointer();
                final byte data[] = new byte[64];
                int pos = 0;
                // Writes whole 64-byte blocks, so the file length is rounded up to a multiple of
                // 64: a 100-byte file receives 128 random bytes before deletion.
                while (pos < length) {
                    random.nextBytes(data);
                    raf.write(data);
                    pos += data.length;
                }
                raf.close();
                result = tempFile.delete();
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage(), e);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        // Two nulls are equal, and a null and a non-null are not; otherwise obj1.equals decides.
        return (obj1 == null ? obj2 == null : obj1.equals(obj2));
    }

    /**
     * True when the event with id first is the event with id second or descends from it. Starting
     * from the first event, it follows parent links through EventController until it reaches an
     * event with the ancestor's id or an event with no parent id. Null ids, or events that
     * findEvent cannot resolve, give false.
     */
    public static boolean isSubEvent(String first, String second) {
        boolean result = false;
        if (second != null && first != null) {
            final EvEvent parentEvent = EventController2.findEvent(second);
            EvEvent secondEvent = EventController2.findEvent(first);
            if (parentEvent != null && secondEvent != null) {
                if (parentEvent.getId() == secondEvent.getId()) {
                    result = true;
                } else {
                    boolean found = false;
                    while (!found) {
                        if (secondEvent.getParentEventId() != null) {
                            // Each step replaces secondEvent with its parent, so after the loop it
                            // no longer holds the event looked up from first.
                            secondEvent = EventController.getInstance().getParentEvent(secondEvent);
                            if (secondEvent.getId() == parentEvent.getId()) {
                                found = true;
                            }
                        } else {
                            break;
                        }
                    }
                    if (found) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive mapping to a media kind. mimeType must not be null, and anything
     * unlisted gives null, including the empty string from guessMimeType and the flash type from
     * sniffMimeType. "text/richtext" is accepted here although neither guesser above produces it.
     */
    public static EvgenieMedia.EnumMediaType toMediaType(String mimeType) {
        EvgenieMedia.EnumMediaType result = null;
        if (mimeType.equals("text/plain")) {
            result = EvgenieMedia.EnumMediaType.TEXT;
        } else if (mimeType.equals("image/jpeg")) {
            result = EvgenieMedia.EnumMediaType.IMAGE;
        } else if (mimeType.equals("text/richtext")) {
            result = EvgenieMedia.EnumMediaType.RICH_TEXT;
        } else if (mimeType.equals("image/png")) {
            result = EvgenieMedia.EnumMediaType.IMAGE;
        } else if (mimeType.equals("image/gif")) {
            result = EvgenieMedia.EnumMediaType.IMAGE;
        } else if (mimeType.equals("audio/mp3")) {
            result = EvgenieMedia.EnumMediaType.AUDIO;
        } else if (mimeType.equals("audio/wav")) {
            result = EvgenieMedia.EnumMediaType.AUDIO;
        } else if (mimeType.equals("text/x-vcard")) {
            result = EvgenieMedia.EnumMediaType.VCARD;
        } else if (mimeType.equals("video/mp4")) {
            result = EvgenieMedia.EnumMediaType.VIDEO;
        } else if (mimeType.equals("video/ogg")) {
            result = EvgenieMedia.EnumMediaType.VIDEO;
        } else if (mimeType.equals("video/webm")) {
            result = EvgenieMedia.EnumMediaType.VIDEO;
        } else if (mimeType.equals("application/pdf")) {
            result = EvgenieMedia.EnumMediaType.PDF;
        } else if (mimeType.equals("application/msword")) {
            result = EvgenieMedia.EnumMediaType.MS_WORD;
        } else if (mimeType.equals("application/vnd.ms-excel")) {
            result = EvgenieMedia.EnumMediaType.MS_EXCEL;
        } else if (mimeType.equals("application/vnd.ms-powerpoint")) {
            result = EvgenieMedia.EnumMediaType.MS_POWER_POINT;
        } else if (mimeType.equals("text/x-url")) {
            result = EvgenieMedia.EnumMediaType.URL;
        }
        return result;
    }

    /**
     * Decodes as UTF-8 line by line and appends the platform line separator after every line. The
     * result therefore ends with a separator even when the input did not, and separators such as
     * CRLF are normalised. Closing the Scanner also closes the input stream.
     */
    public static String readStreamAsText(final InputStream in) {
        StringBuilder text = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        Scanner scanner = new Scanner(in, "UTF-8");
        try {
            while (scanner.hasNextLine()) {
                text.append(scanner.nextLine()).append(newLine);
            }
        } finally {
            scanner.close();
        }
        return text.toString();
    }

    /**
     * Mutates the given calendar in place to midnight of its own day, in its own time zone.
     */
    public static void truncateToDay(final Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Null on either side gives false; days are compared by day of year plus year, in the default
     * time zone.
     */
    public static boolean isSameDay(final Date date1, final Date date2) {
        boolean result = true;
        if (date1 != null && date2 != null) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(date1);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(date2);
            if (calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR) ||
                    calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns a new calendar at midnight on the 1st of the month and leaves the argument
     * untouched; the result uses the default time zone rather than that of cal.
     */
    public static Calendar firstDayOfMonth(final Calendar cal) {
        Calendar result = Calendar.getInstance();
        result.setTime(cal.getTime());
        result.set(Calendar.DAY_OF_MONTH, 1);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Returns midnight at the start of the last day, not its end, so a later instant on that day
     * compares as after the result. getActualMaximum gives 28 to 31 depending on month and year.
     */
    public static Calendar lastDayOfMonth(final Calendar cal) {
        Calendar result = Calendar.getInstance();
        result.setTime(cal.getTime());
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        final int maxDay = result.getActualMaximum(Calendar.DAY_OF_MONTH);
        result.set(Calendar.DAY_OF_MONTH, maxDay);
        return result;
    }

    /**
     * Walks every day of the month from the 1st and counts changes of WEEK_OF_YEAR, so partial
     * weeks count and the answer depends on the locale's first day of week. A 31-day month that
     * begins on the last day of the week gives 1 day in the first week, four full weeks and two
     * more days: 6.
     */
    public static int countWeeksInMonth(final Calendar calendar) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        final int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // -1 never equals a real week number, so the first day always starts the count at 1.
        int lastWeek = -1;
        int result = 0;
        for (int i = 0; i < maxDay; i++) {
            int week = cal.get(Calendar.WEEK_OF_YEAR);
            if (week != lastWeek) {
                lastWeek = week;
                result++;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }

    /**
     * Remainders above 7 round up and 7 or below round down: 22 gives 15 and 23 gives 30. For
     * negative input the remainder is negative, so the value always truncates toward zero, e.g. -8
     * gives 0.
     */
    public static int roundToNearest15(final int minutes) {
        int quot = minutes / 15;
        int remz = minutes % 15;
        if (remz > 7) {
            quot++;
        }
        return quot * 15;
    }

    /**
     * Keeps the date of cal but sets the current hour and the first quarter hour at or after the
     * current minute; seconds and milliseconds stay those of cal.
     */
    public static Date withCurrentHourRounded(final Calendar cal) {
        final Calendar currentCal = Calendar.getInstance();
        final Calendar newCal = Calendar.getInstance();
        newCal.setTime(cal.getTime());
        newCal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
        int minute = currentCal.get(Calendar.MINUTE);
        minute = roundToNearest15(minute);
        // Rounding may go down, so the result is pushed up one step. At :07 rounding gives 0,
        // which becomes 15; at :52 it gives 45, which becomes 60, and a lenient calendar rolls
        // that into the next hour.
        if (minute < currentCal.get(Calendar.MINUTE)) {
            minute += 15;
        }
        newCal.set(Calendar.MINUTE, minute);
        return newCal.getTime();
    }

    /**
     * Piecewise logarithmic curve from 0 to max, hinged at weekStart. The ends return exactly 0
     * and max, and both branches equal weekStart one step either side of it, since log 1 is 0.
     * With weekStart 10 and max 110, x 20 gives 10 + 100 / ln 100 * ln 10 = 60, so values rise
     * fast just past the hinge and flatten toward max.
     */
    private static double curveValue(int x, int max, int weekStart) {
        if (x == max) {
            return max;
        } else if (x == 0) {
            return 0;
        } else if (x == weekStart) {
            return weekStart;
        } else if (x >= weekStart) {
            return weekStart + (max - weekStart) / Math.log(max - weekStart) * Math.log(x - weekStart);
        } else {
            // Below the hinge the curve mirrors that shape: at x 0 the subtracted term equals
            // weekStart, giving 0, and the value nears weekStart as x approaches it.
            return weekStart - weekStart / Math.log(weekStart) * Math.log(weekStart - x);
        }
    }

    public static double computeCurve(int x, int max, int weekStart) {
        return curveValue(x, max, weekStart);
    }

    /**
     * Same arguments and same result as computeCurve.
     */
    public static double computeCurveOther(int x, int max, int weekStart) {
        return curveValue(x, max, weekStart);
    }

    public static boolean isFirstDayOfWeek(final Calendar cal) {
        // Locale dependent: the first day of the week comes from the calendar's own settings.
        return cal.get(Calendar.DAY_OF_WEEK) == cal.getFirstDayOfWeek();
    }

    /**
     * str must be non-null and non-empty; only the first character is upper-cased and the rest is
     * kept as is.
     */
    public static String capitalize(final String str) {
        final String firstChar = str.substring(0, 1).toUpperCase();
        return firstChar + str.substring(1);
    }

    /**
     * @param color 0xRRGGBB
     * @param alpha from 0 (transparent) to 255 (no transparency)
     */
    public static int withAlpha(final int color, final int alpha) {
        // The OR forces all alpha bits on, then the AND mask keeps only the requested alpha: color
        // 0x336699 with alpha 128 becomes 0xff336699 & 0x80ffffff = 0x80336699. For alpha above
        // 127 the multiplication overflows into the sign bit, which gives the same bits as a shift
        // by 24.
        return (0xff000000 | color) & (alpha * 0x1000000 + 0xffffff);
    }

    public static boolean isThisMonth(final Calendar calendar) {
        // Compares month and year against the current date in the default time zone.
        final Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(new Date());
        return calendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH) &&
                calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR);
    }

    /**
     * Null on either side gives false.
     */
    public static boolean isSameMonth(final Date date1, final Date date2) {
        boolean result;
        if (date1 != null && date2 != null) {
            final Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(date1);
            final Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(date2);
            result = isSameYearAndMonth(calendar1, calendar2);
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isSameYearAndMonth(final Calendar calendar1, final Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
    }

    /**
     * Null on either side gives false; only the calendar year is compared.
     */
    public static boolean isSameYear(final Date date1, final Date date2) {
        boolean result = true;
        if (date1 != null && date2 != null) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(date1);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(date2);
            if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Neither date may be null. Week numbers follow the default locale's week rules, and the year
     * check keeps weeks with the same number in different years apart.
     */
    public static boolean isSameWeek(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        } else {
            return emailPattern.matcher(email).matches();
        }
    }

    /**
     * A null date counts as the epoch (0 ms); the result is the whole number of days between the
     * two, truncated, regardless of order.
     */
    public static int absoluteDaysBetween(final Date start, final Date end) {
        long startLong = 0, endLong = 0;
        if (start != null) {
            startLong = start.getTime();
        }
        if (end != null) {
            endLong = end.getTime();
        }
        return Math.abs((int) ((endLong - startLong) / (1000 * 60 * 60 * 24)));
    }

    /**
     * Scores 0 to 5, one point each for length over 5, length over 8, an uppercase check, a mix of
     * digits and non-digits, and a character other than ASCII letters, digits and space. For
     * example "Abcdef12!" scores 5, and null scores 0.
     */
    public static int passwordStrength(String password) {
        if (password != null) {
            int strength = 0;
            if (password.length() > 5) {
                strength++;
            }
            // Compared by reference, not equals: the point is given whenever toLowerCase returns a
            // different String object, which happens when lowercasing changes a character.
            if (password.toLowerCase() != password) {
                strength++;
            }
            if (password.length() > 8) {
                strength++;
            }
            boolean allLetters = true;
            if (password == null || password.length() == 0) {
                allLetters = false;
            } else {
                final int length = password.length();
                int count = 0;
                for (int i = 0; i < length; i++) {
                    if (Character.isDigit(password.charAt(i))) {
                        count++;
                    }
                }
                // digits present, but not digits only
                allLetters = count > 0 && count != length;
            }
            if (allLetters) {
                strength++;
            }
            // matches() needs the whole string to fit, so one punctuation or non-ASCII character
            // earns the point.
            if (!password.matches("[a-zA-Z0-9 ]*")) {
                strength++;
            }
            return strength;
        } else {
            return 0;
        }
    }

    public static String formatCount(final int count) {
        // Counts of 100 or more collapse to "+99"; negatives are printed as they are.
        if (count < 100) {
            return String.valueOf(count);
        } else {
            return "+99";
        }
    }

    public static int daysBetweenCalendars(final Calendar from, final Calendar to) {
        return daysBetween(from.getTime(), to.getTime());
    }

    /**
     * Positive when from is later than to. Whole days are truncated, then a remainder over one
     * minute adds a day: 1 day and 2 minutes gives 2, while 1 day and 30 seconds gives 1. For a
     * negative difference the remainder is negative, so no day is added and the value truncates
     * toward zero.
     */
    public static int daysBetween(final Date from, final Date to) {
        final long diff = from.getTime() - to.getTime();
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        if ((int) (diff % (1000 * 60 * 60 * 24)) > 60000) {
            days = days + 1;
        }
        return days;
    }
}
