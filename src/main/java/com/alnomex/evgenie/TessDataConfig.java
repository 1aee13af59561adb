/*
 * Reads download settings once, in the static initializer, from the bundled tessdata.properties
 * asset into the single instance that getInstance returns. The instance is assigned before
 * anything is read, so if the asset or a key is missing, callers still get an object whose unread
 * fields stay null or 0. Every failure is only logged.
 */
package com.alnomex.evgenie;

import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TessDataConfig {
    private static Logger LOG = LoggerFactory.getLogger(TessDataConfig.class);

    private String downloadUrl;
    private int fileCount;
    private String[] files;

    protected static TessDataConfig INSTANCE = null;
    static {
        try {
            TessDataConfig config = new TessDataConfig();
            INSTANCE = config;

            try {
                AssetManager manager = EvgenieApplication.getAppContext().getAssets();
                InputStream inputStream = manager.open("tessdata.properties");

                Properties properties = new Properties();
                try {
                    properties.load(inputStream);
                } finally {
                    inputStream.close();
                }

                // getProperty gives null for a missing key, so trim throws, and the outer catch
                // skips all the remaining keys.
                config.downloadUrl = properties.getProperty("downloadUrl").trim();
                LOG.trace("Base URI:" + config.downloadUrl);

                String v = properties.getProperty("fileCount");
                try {
                    config.fileCount = Integer.parseInt(v);
                } catch (Exception ex) {
                    LOG.error(ex.getMessage(), ex);
                    // A missing or non-numeric fileCount falls back to 900, and the other keys are
                    // still read.
                    config.fileCount = 900;
                }
                LOG.trace("fileCount:" + config.fileCount);
                // Semicolon-separated list; "a;b;" yields two entries, since split drops trailing
                // empty strings.
                config.files = properties.getProperty("files").trim().split(";");
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }

        }
        catch(Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    public static TessDataConfig getInstance() {
        return INSTANCE;
    }

    public final String[] getFiles() {
        return files;
    }
}
