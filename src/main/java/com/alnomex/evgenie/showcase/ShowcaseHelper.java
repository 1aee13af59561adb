/*
 * Shows a one-time tutorial overlay pointing at a view, using the ShowcaseView library, and
 * records in SharedPreferences that it was shown. The optional runnable carries on the caller's
 * flow: it runs at once when no overlay is shown, or after the user clicks the overlay.
 */
package com.alnomex.evgenie.showcase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextPaint;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowcaseHelper {

    private static final Logger logger = LoggerFactory.getLogger(ShowcaseHelper.class);

    /**
     * Returns the built overlay, or null when it is skipped because the view is null or prefsKey
     * is already true. Example: on the first call the key is false, so the overlay appears and the
     * key becomes true; a second call only runs the runnable.
     */
    public static ShowcaseView showOnce(Activity activity, int layoutId, String prefsKey, SharedPreferences prefs, final View view, final Runnable runnable) {
        boolean showed = prefs.getBoolean(prefsKey, false);
        // A one-element array lets the anonymous click listener read the reference after build and
        // clear it.
        final ShowcaseView[] showcaseView = new ShowcaseView[]{null};
        if (view == null || showed) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.showcase_text_color));
            textPaint.setTextSize(EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.showcase_text_size_large));

            showcaseView[0] = new ShowcaseView.Builder(activity)
                    .withNewStyleShowcase()
                    .setTarget(new Target() {

                        @Override
                        public Point getPoint() {
                            Point displaySize;
                            try {
                                ViewTarget pointProvider = new ViewTarget(view);
                                displaySize = pointProvider.getPoint();
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                displaySize = new Point(0, 0);
                            }
                            return displaySize;
                        }
                    })
                    .doNotBlockTouches()
                    .setContentTitle(layoutId)
                    .setContentTitlePaint(textPaint)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (showcaseView[0] != null) {
                                showcaseView[0].hide();
                                showcaseView[0] = null;
                            }
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }).build();
            showcaseView[0].show();

            // The flag is written right after showing, not on dismissal, so an overlay closed
            // without a click is still never shown again. commit writes it synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefsKey, true);
            editor.commit();
        }
        return showcaseView[0];
    }
}
