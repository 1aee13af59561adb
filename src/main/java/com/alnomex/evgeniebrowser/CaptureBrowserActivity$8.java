/*
 * Editor-action listener on the URL field that loads the typed address when the keyboard's Done or
 * Next action fires, then closes the suggestion drop-down.
 */
package com.alnomex.evgeniebrowser;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class CaptureBrowserActivity$8 implements TextView.OnEditorActionListener {
  final CaptureBrowserActivity activity;


  CaptureBrowserActivity$8(CaptureBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    // Never set to true, so the action is reported as not consumed even when a load was started.
    boolean retValue = false;

    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
      CaptureBrowserActivity.loadTypedUrl(activity);
      activity.urlEditText.dismissDropDown();
    }
    
    return retValue;
  }
}
