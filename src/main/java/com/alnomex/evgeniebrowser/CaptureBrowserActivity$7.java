/*
 * Click listener that steps the web view of the activity it was given forward one page.
 */
package com.alnomex.evgeniebrowser;

import android.view.View;

/**
 * Deal with going forward on the browser history:
 */
final class CaptureBrowserActivity$7 implements View.OnClickListener {
  final CaptureBrowserActivity activity;
  
  CaptureBrowserActivity$7(CaptureBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // With nothing to go forward to, the click is ignored.
    if (activity.webView.canGoForward()) {
      activity.webView.goForward();
    }
  }
}
