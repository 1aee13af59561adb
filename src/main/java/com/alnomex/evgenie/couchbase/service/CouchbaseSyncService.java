/*
 * Retrofit interface that sends a GET to the _changes endpoint with JSON headers and a session
 * cookie, returning the parsed change result.
 */
package com.alnomex.evgenie.couchbase.service;

import com.alnomex.evgenie.couchbase.model.CouchbaseChangeResult;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;

interface CouchbaseSyncService {
    @Headers({ "Content-Type: application/json", "Accept: application/json" })
    @GET(value = "/_changes")
    CouchbaseChangeResult getLastChange(@Header("Cookie") String cookie);
}
