/*
 * Exposes the app's account authenticator to AccountManager, returning a new
 * TitaniumAccountAuthenticator's binder from each onBind call.
 */
package com.alnomex.evgenie.account.manager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TitaniumAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new TitaniumAccountAuthenticator(this).getIBinder();
	}

}
