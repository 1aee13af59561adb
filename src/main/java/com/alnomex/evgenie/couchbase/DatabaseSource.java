/*
 * Declares how a Couchbase Lite Manager is opened, possibly failing with IOException, and closed.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Manager;

import java.io.IOException;

public interface DatabaseSource {
    Manager openManager() throws IOException;

    void close();
}
