package com.alnomex.evgenie.account.manager;

/**
 * Kinds of account the authenticator adds: a standard account, or one that also synchronises
 * with the sync gateway.
 */
public final class AccountTypes {

    public static final int STANDARD_ACCOUNT = 0;
    public static final int TISYNCH_ACCOUNT = 1;

    private AccountTypes() {
    }
}
