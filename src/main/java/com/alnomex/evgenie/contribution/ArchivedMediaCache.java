/*
 * Keeps archived media on disk in a least-recently-used cache, stored in an "archivedMedia" folder
 * under the app's cache directory. A single lazily created instance owns the cache. writeToCache
 * streams a source into the entry for an issue and media hash and then commits it, or aborts the
 * edit if copying fails.
 */
package com.alnomex.evgenie.contribution;

import com.jakewharton.disklrucache.DiskLruCache;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivedMediaCache {
    private static ArchivedMediaCache instance = null;
    private static final Logger log = LoggerFactory.getLogger(ArchivedMediaCache.class);

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which is the total size the disk cache evicts down
     * to.
     */
    private final int maxSize = 100 * 1024 * 1024;
    private DiskLruCache cache;

    private ArchivedMediaCache(){
        try {
            // Get a directory for the cache
            log.info("#####ArchivedMediaCache", "Cache size : "+this.maxSize);
            File cacheDir = ResourceFacade.getCacheDir();
            // The cache is opened with app version 1 and one value per entry, which is why the
            // writer uses value index 0.
            cache = DiskLruCache.open(new File(cacheDir, "archivedMedia"), 1, 1, this.maxSize);
        } catch (IOException e) {
            // What can we do if we can't open the cache
            log.error(e.getMessage(), e);
        }
    }

    public static ArchivedMediaCache getInstance(){
        if(instance==null)instance = new ArchivedMediaCache();
        return instance;

    }

    /**
     * Copies the stream into the cache entry keyed by issue id and media hash.
     */
    public void writeToCache(String issueId, String archivedMediaHash, InputStream inputStream){
        try {
            // The key joins the issue id and the hash with a double underscore, so issue "42" with
            // hash "ab" gives the key "42__ab".
            DiskLruCache.Editor edit = cache.edit(issueId + "__" + archivedMediaHash);
            OutputStream out = edit.newOutputStream(0);
            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
                edit.commit();
            } catch (IOException ioe) {
                log.error(ioe.getMessage(),ioe);
                out.close();
                edit.abort();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
