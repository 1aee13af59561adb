/*
 * Marks every file listed by TessDataConfig as not loaded in the default shared preferences, then
 * deletes the contents of the tess data directory.
 */
package com.alnomex.evgenie.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alnomex.evgenie.TessDataConfig;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.AppUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TessDataCleaner {

	private static final Logger logger = LoggerFactory.getLogger(TessDataCleaner.class);

	public static void resetTessData(Context ctx) {

		for (String fileName : TessDataConfig.getInstance().getFiles()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            // The key is the string-resource prefix followed by the file name.
            String prefKey = ctx.getResources().getString(R.string.key_pref_tessdata_file_loaded_prefix) + fileName;
            editor.putBoolean(prefKey, false);
            editor.commit();
        }

        File tessDataDir = AppUtils.getTessDataDir();

        // listFiles returns null when the directory is missing, which makes this loop throw.
        // delete removes only files and empty subdirectories, and its failures are ignored.
        for ( File file : tessDataDir.listFiles() ) {
        	file.delete();
        }
	}

}
