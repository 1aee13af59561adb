package com.alnomex.evgenie.controller;

import com.f.a.a.f_2;
import com.alnomex.evgenie.EvgenieApplication;

/**
 * Eager singleton; the cache is built on class load, so the application context must already
 * exist.
 */
public final class AppCacheHolder {
	private static final AppCacheHolder INSTANCE = new AppCacheHolder();
	private f_2 cache;

	private AppCacheHolder() {
		cache = new f_2(EvgenieApplication.getAppContext());
	}

	public static AppCacheHolder getInstance() {
		return INSTANCE;
	}

	public final f_2 getCache() {
		return cache;

	}
}
