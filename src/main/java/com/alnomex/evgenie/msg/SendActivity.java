/*
 * Supplies the send_activity layout to BaseFragmentActivity.
 */
package com.alnomex.evgenie.msg;

import com.alnomex.evgenie.BaseFragmentActivity;
import com.alnomex.evgenie.app.R;

public class SendActivity extends BaseFragmentActivity {

	@Override
	protected final int getLayoutResId() {
		return R.layout.send_activity;
	}
}
