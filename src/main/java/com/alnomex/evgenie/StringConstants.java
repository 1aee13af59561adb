/*
 * Declares one shared string constant, which its static initializer sets to null.
 */
package com.alnomex.evgenie;

public final class StringConstants {
    public static final String PLACEHOLDER;

    static {
        PLACEHOLDER = null;
    }
}
