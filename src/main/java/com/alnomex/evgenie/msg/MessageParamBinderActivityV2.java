package com.alnomex.evgenie.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;

/**
 * Hosts ParamBinderFragment, which it adds to the content view when the activity is first created.
 */
public class MessageParamBinderActivityV2 extends EvAppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_param_binder_activity);

		if (savedInstanceState != null) return;

		final Fragment fragment = new ParamBinderFragment();

		// Adds the fragment to android.R.id.content in a single transaction.
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
	}
}
