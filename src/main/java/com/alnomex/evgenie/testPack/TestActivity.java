/*
 * Declares an activity that runs only the platform's own creation step and sets no content view.
 */
package com.alnomex.evgenie.testPack;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
