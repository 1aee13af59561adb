/*
 * Android screen that, on creation, restores the base activity's state and then shows the event
 * template layout; it does nothing else.
 */
package com.alnomex.evgenie.eventTemplate;

import android.os.Bundle;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;

public class EventTemplateActivity extends EvAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_template_activity);
    }
}
