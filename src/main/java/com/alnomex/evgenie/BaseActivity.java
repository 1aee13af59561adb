/*
 * Base of screens that do not set their layout themselves: onCreate sets the layout named after
 * the class in lower case with underscores (SelectParticipantsActivity ->
 * select_participants_activity), so the subclass can look its views up right after super.onCreate.
 */
package com.alnomex.evgenie;

import android.os.Bundle;

public abstract class BaseActivity extends EvAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
    }

    protected int getLayoutResId() {
        String name = getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        return getResources().getIdentifier(name, "layout", getPackageName());
    }
}
