/*
 * Shows one stored media item full screen with pinch zoom, opened through launch with the media id
 * as an intent extra. onCreate reads that id and loads the media from MediaStore. When the media
 * has attachments, it draws a thumbnail sized to the smaller screen dimension and attaches a
 * PhotoViewAttacher for zoom and taps. A missing id, no attachments or any exception closes the
 * activity. The toolbar's up button and title both close the screen, and onDestroy releases the
 * attacher and the image.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.MediaStore;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Photo Viewer Activity.
 */
public class PhotoViewerActivity extends AppCompatActivity {

	private static final Logger logger = LoggerFactory.getLogger(PhotoViewerActivity.class);

	/**
	 * Created only when the media has attachments, so it stays null when onCreate closes early.
	 */
	private uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher;
	private ImageView photoImage;
	/**
	 * The last toast shown by the tap listener, kept so the next tap can cancel it before showing
	 * a new one.
	 */
	private Toast toast;

	// --------------------------------------------------------------------
	// Overrides
	// --------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);

		photoImage = (ImageView) findViewById(R.id.iv_photo);

		try {
			Bundle extras = getIntent().getExtras();
			// Without extras getExtras returns null and this call throws, which the catch turns
			// into finish().
			String MEDIA_ID = extras.getString(KEY_MEDIA_ID);
			if (MEDIA_ID != null) {
				new MediaStore();
				EvgenieMedia media = MediaStore.getMedia(MEDIA_ID);
				// Media without attachments has nothing to display, so the activity closes.
				if (media.getAttachments().size() > 0) {

					// The thumbnail is loaded into the ImageView before the attacher wraps that
					// same view.
					ContributionViewBinder.loadThumbnail(photoImage, media, ContributionViewBinder.getScreenMinSize(), false);

					photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(photoImage);

					photoViewAttacher.setOnMatrixChangeListener(new PlaceholderListener());
					photoViewAttacher.setOnPhotoTapListener(new PhotoTapListener());
					photoViewAttacher.setOnViewTapListener(new DefaultPhotoListener());

				} else {
					this.finish();
				}

			} else
				this.finish();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// finish() does not end onCreate, so the toolbar setup below still runs on the closing
			// activity.
			this.finish();
		}

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();

		try {
			// The empty catch swallows any failure here, so a missing action bar only leaves the
			// title and up button unset.
			assert actionBar != null;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			actionBar.setTitle(getResources().getString(R.string.photo_viewer_title));
			actionBar.setSubtitle("");
		} catch (Exception e) { }

		// Tapping the toolbar title closes the viewer, as the up button does; when
		// getToolbarTitleView returns null no listener is set.
		TextView toolbarTitleTv = UiHelper.getToolbarTitleView(mToolbar);
		if (toolbarTitleTv != null) {
			toolbarTitleTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PhotoViewerActivity.this.finish();
				}
			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The attacher is cleaned up before the image is cleared; only the exception message is
		// logged.
		try {
			// Clean up
			if (photoViewAttacher != null) {
				photoViewAttacher.cleanup();
			}
			UiHelper.clearImage(photoImage);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// The toolbar up button closes the viewer and reports the item as handled.
			case android.R.id.home:
				this.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	// --------------------------------------------------------------------
	// Launch
	// --------------------------------------------------------------------

	private static final String KEY_MEDIA_ID = "com.alnomex.evgenie.contribution.view.KEY_MEDIA_ID";

	/**
	 * Only the media id travels in the intent; onCreate reloads the media itself from MediaStore.
	 */
	public static void launch(Context context, EvgenieMedia media) {
		Intent intent = new Intent().setClass(context, PhotoViewerActivity.class);
		intent.putExtra(KEY_MEDIA_ID, media.getId());

		context.startActivity(intent);
	}

	// --------------------------------------------------------------------
	// Listeners
	// --------------------------------------------------------------------

	private final class DefaultPhotoListener implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {
		public void onViewTap(View view, float x, float y) {
		}
	}

	private final class PlaceholderListener implements uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener {
		public void onMatrixChanged(android.graphics.RectF rect) {
		}
	}

	private final class PhotoTapListener implements uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			// Scales the tap coordinates by 100 for display; for example 0.25 and 0.5 print as
			// 25.00 % and 50.00 %, and a null view prints ID 0.
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;

			String text = String.format("Photo Tap! X: %.2f %% Y:%.2f %% ID: %d", xPercentage, yPercentage, (view != null ? view.getId() : 0));
			// Cancelling the previous toast keeps rapid taps from queueing messages behind one
			// another.
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(PhotoViewerActivity.this, text, Toast.LENGTH_SHORT);
			toast.show();
		}

		/**
		 * Shows a fixed message for taps outside the photo, reusing the same single-toast
		 * handling.
		 */
		public void onOutsidePhotoTap() {
			final String text = "You have a tap event on the place where out of the photo.";
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(PhotoViewerActivity.this, text, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
