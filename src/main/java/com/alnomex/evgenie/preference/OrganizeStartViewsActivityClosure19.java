/*
 * Runnable wrapping one call to OrganizeStartViewsActivity.access$5100 on the stored activity, so
 * that call can go wherever a Runnable is accepted.
 */
package com.alnomex.evgenie.preference;

final class OrganizeStartViewsActivityClosure19 implements Runnable {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure19(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        OrganizeStartViewsActivity.access$5100(this.activity);
    }
}
