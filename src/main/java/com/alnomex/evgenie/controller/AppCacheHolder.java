/*
 * Eagerly builds one JobManager from the application context when the class first loads, and
 * getInstance and getCache hand that same instance to every caller.
 */
package com.alnomex.evgenie.controller;

import com.path.android.jobqueue.JobManager;
import com.alnomex.evgenie.EvgenieApplication;

public final class AppCacheHolder {
	private static final AppCacheHolder INSTANCE = new AppCacheHolder();
	private JobManager cache;

	private AppCacheHolder() {
		cache = new JobManager(EvgenieApplication.getAppContext());
	}

	public static AppCacheHolder getInstance() {
		return INSTANCE;
	}

	public final JobManager getCache() {
		return cache;

	}
}
