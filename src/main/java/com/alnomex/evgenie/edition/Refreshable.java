/*
 * Contract for any component that can redraw its own contents.
 */
package com.alnomex.evgenie.edition;

public interface Refreshable {
    public void refresh();
}
