/*
 * Base for fragment screens whose onCreate inflates the layout named by the subclass's
 * getLayoutResId.
 */
package com.alnomex.evgenie;

import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFragmentActivity extends EvAppCompatActivity {

    private static final Logger logger = LoggerFactory
            .getLogger(BaseFragmentActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
    }

    /**
     * Called during onCreate, before the subclass's own onCreate code after super runs.
     */
    protected abstract int getLayoutResId();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
