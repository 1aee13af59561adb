/*
 * A help screen with its own layout and one button: the button hands the user to password recovery
 * and closes this screen, and the action bar's up arrow just closes it.
 */
package com.alnomex.evgenie.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.app.R;

/**
 * Opened from the login form's "forgot password" link: explains the recovery and starts it
 * (AccountNativeController.showPasswordRecovery).
 */
public class ForgetYourPasswordActivity extends EvAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_your_password_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.recoverPasswordBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountNativeController.showPasswordRecovery(ForgetYourPasswordActivity.this);
                // Finishing right after starting recovery means going back from recovery skips
                // this screen.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is a plain finish, so whichever screen started this one comes back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
