/*
 * Handles an incoming VIEW intent off the main thread: a background thread reads the launching
 * intent and, when its action is VIEW and it carries data, splits the URI text on slashes.
 * Failures in that thread are logged instead of crashing the activity.
 */
package com.alnomex.evgenie.backend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class BackendUriHandlerActivity extends Activity {
    final static Logger log = LoggerFactory.getLogger(BackendUriHandlerActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Intent i = getIntent();

                    // getAction() can be null; the exception that follows is caught and logged
                    // below.
                    if (i.getAction().equals(Intent.ACTION_VIEW)) {
                        Uri uriData = i.getData();
                        if (uriData != null) {

                            String uriString = uriData.toString();
                            String[] parts = uriString.split("/");

                        }
                    }

                }
                catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }).start();

    }

}
