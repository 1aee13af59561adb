/*
 * Contract for views that reload their list, optionally resetting scroll position.
 */
package com.alnomex.evgenie.edition;

public interface ListRefreshListener {

    public void onRefresh(boolean resetScrolling);

    public void onRefresh();
}
