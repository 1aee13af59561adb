package com.alnomex.evgenie.model;

/**
 * Convenience class for storing constants etc
 *
 */
class ModelHelper {

    /**
     * Unused tag.
     */
    private static final String TAG = "ModelHelper";

}
