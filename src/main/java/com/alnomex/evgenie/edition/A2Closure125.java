/*
 * Positive-button handler of the invitation response dialog. It dismisses the dialog and applies
 * the response picked in the list through EventEditFragment.access$20700. It then points a
 * showcase overlay at the fragment's confirm target, telling the user to save the event. With no
 * response picked, it only dismisses.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.text.TextPaint;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.alnomex.evgenie.app.R;

final class A2Closure125 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    A2Closure125(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A null selection leaves nothing to apply, so the handler stops right after dismissing.
        if(this.fragment.selectedResponse == null) {
            return;
        }

        // prepareForNavigation runs only while the fragment has no recorded changes, and it runs
        // before the response is applied.
        if(!this.fragment.changed) {
            this.fragment.prepareForNavigation();
        }

        EventEditFragment.access$20700(this.fragment, this.fragment.selectedResponse);
        // Errors while building the overlay are caught and logged, so the response stays applied
        // even without the hint.
        try {
            if(this.fragment.confirmTarget != null) {
                com.github.amlcurran.showcaseview.targets.ViewTarget target = new com.github.amlcurran.showcaseview.targets.ViewTarget(this.fragment.confirmTarget);
                TextPaint paint = new TextPaint();
                paint.setColor(this.fragment.getResources().getColor(R.color.showcase_text_color));
                paint.setTextSize(this.fragment.getResources().getDimension(R.dimen.showcase_text_size_large));
                // The overlay does not block touches and hides on an outside touch, so the user
                // can still reach the target, and its title uses the showcase colour and
                // large-size resources.
                new ShowcaseView.Builder(this.fragment.getActivity()).withNewStyleShowcase().setTarget(target).doNotBlockTouches().setContentTitle(R.string.confirm_by_saving_event).setContentTitlePaint(paint).hideOnTouchOutside().build().show();
            }
        }
        catch(Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }

    }
}
