/*
 * Lets other apps read local files through content URIs whose path is the file's absolute path.
 * openFile returns a read-only descriptor for that path. query returns a single-column cursor that
 * carries the same path under MediaStore's DATA column. Insert, update, delete and getType report
 * zero rows or null.
 */
package com.alnomex.evgenie.couchbase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentProvider extends ContentProvider
{
	private static final Logger logger = LoggerFactory.getLogger(AttachmentProvider.class);
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
	
	@Override
	public boolean onCreate()
	{
		return false;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// The URI path is taken as the file path, and the descriptor is read-only whatever mode
		// the caller passes.
		File file = new File(uri.getPath());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		logger.info("Uri:" + uri);
		logger.info("projection:" + Arrays.toString(projection));
		logger.info("selection:" + selection);
		logger.info("sortOrder:" + sortOrder);
		
		// Projection, selection and sort order are only logged; the cursor has the same shape for
		// every query.
		return new AttachmentCursor(uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
	/**
	 * Cursor with at most one row, which gives the file's path when the file exists.
	 */
	private final class AttachmentCursor extends AbstractCursor
	{
		private final Uri uri;

		public AttachmentCursor(Uri uri)
		{
			this.uri = uri;
		}
		
		@Override
		public final int getCount()
		{
			// Existence is checked on each call, so the row count follows the file if it appears
			// or is removed while the cursor is open.
			return new File(this.uri.getPath()).exists() ? 1 : 0;
		}
		
		@Override
		public final String[] getColumnNames()
		{
			return new String[]{MediaStore.Images.Media.DATA};
		}
		
		@Override
		public final String getString(int column)
		{
			// Column 0 is the DATA column named above. The cursor position is not consulted, which
			// works because getCount never exceeds one.
			return column == 0 ? this.uri.getPath() : null;
		}		

		@Override
		public final short getShort(int column)
		{
			return 0;
		}

		@Override
		public final int getInt(int column)
		{
			return 0;
		}

		@Override
		public final long getLong(int column)
		{
			return 0;
		}

		@Override
		public final float getFloat(int column)
		{
			return 0;
		}

		@Override
		public final double getDouble(int column)
		{
			return 0;
		}

		@Override
		public final boolean isNull(int column)
		{
			return false;
		}
	}

}
