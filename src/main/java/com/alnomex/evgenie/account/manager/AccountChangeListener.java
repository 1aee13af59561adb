/*
 * Declares a single no-argument callback for reporting that the account changed.
 */
package com.alnomex.evgenie.account.manager;

public interface AccountChangeListener {

	void onChanged();

}
