/*
 * A static help page that only shows its layout; the action bar's up arrow closes it and other
 * menu items get the default handling.
 */
package com.alnomex.evgenie.account;

import android.os.Bundle;
import android.view.MenuItem;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;

/**
 * Help page opened from the register form.
 */
public class HelpWithTokenUpdateActivity extends EvAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_with_token_update_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing, rather than navigating to a parent, returns to whichever screen started this
        // one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
