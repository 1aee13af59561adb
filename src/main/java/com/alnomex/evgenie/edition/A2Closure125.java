package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.text.TextPaint;

import com.github.a.a.k;
import com.alnomex.evgenie.app.R;

final class A2Closure125 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    A2Closure125(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(this.fragment.selectedResponse == null) {
            return;
        }

        if(!this.fragment.changed) {
            this.fragment.prepareForNavigation();
        }

        EventEditFragment.access$20700(this.fragment, this.fragment.selectedResponse);
        try {
            if(this.fragment.confirmTarget != null) {
                com.github.a.a.a.b_2 target = new com.github.a.a.a.b_2(this.fragment.confirmTarget);
                TextPaint paint = new TextPaint();
                paint.setColor(this.fragment.getResources().getColor(R.color.showcase_text_color));
                paint.setTextSize(this.fragment.getResources().getDimension(R.dimen.showcase_text_size_large));
                new k.a_2(this.fragment.getActivity()).b().a(target).c().a(R.string.confirm_by_saving_event).a(paint).d().a().b();
            }
        }
        catch(Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }

    }
}
