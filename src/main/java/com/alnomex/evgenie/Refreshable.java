/*
 * Contract for components that can reload their shown content on request.
 */
package com.alnomex.evgenie;

public interface Refreshable {
    void reloadContent();
}
