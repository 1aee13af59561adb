package com.alnomex.evgenie.showcase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextPaint;
import android.view.View;

import com.github.a.a.k;
import com.github.a.a.a.a_2;
import com.github.a.a.a.b_2;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowcaseHelper {

    private static final Logger logger = LoggerFactory.getLogger(ShowcaseHelper.class);

    public static k showOnce(Activity activity, int layoutId, String prefsKey, SharedPreferences prefs, final View view, final Runnable runnable) {
        boolean showed = prefs.getBoolean(prefsKey, false);
        final k[] showcaseView = new k[]{null};
        if (view == null || showed) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.showcase_text_color));
            textPaint.setTextSize(EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.showcase_text_size_large));

            showcaseView[0] = new k.a_2(activity)
                    .b()
                    .a(new a_2() {

                        @Override
                        public Point a() {
                            Point displaySize;
                            try {
                                b_2 pointProvider = new b_2(view);
                                displaySize = pointProvider.a();
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                displaySize = new Point(0, 0);
                            }
                            return displaySize;
                        }
                    })
                    .c()
                    .a(layoutId)
                    .a(textPaint)
                    .a(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (showcaseView[0] != null) {
                                showcaseView[0].a();
                                showcaseView[0] = null;
                            }
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    }).a();
            showcaseView[0].b();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(prefsKey, true);
            editor.commit();
        }
        return showcaseView[0];
    }
}
