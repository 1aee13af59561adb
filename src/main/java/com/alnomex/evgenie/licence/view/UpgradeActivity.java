/*
 * Shows the upgrade screen by inflating the upgrade_activity layout and nothing more; start opens
 * it from a given Context.
 */
package com.alnomex.evgenie.licence.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;

/**
 * UpgradeActivity.java - Activity showing the upgrade screen
 */
public class UpgradeActivity extends EvAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_activity);


    }


    public static void start(Context ctx){
        // An explicit intent naming this class, so Android launches exactly this activity with no
        // extras.
        Intent intent = new Intent().setClass(ctx, UpgradeActivity.class);

        ctx.startActivity(intent);
    }
}
