/*
 * Declares a single no-argument refresh operation for implementers to provide.
 */
package com.alnomex.evgenie.mainView;

public abstract interface Refreshable {
    public abstract void refresh();
}
