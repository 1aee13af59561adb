/*
 * Click listener that steps the web view of the activity it was given back one page.
 */
package com.alnomex.evgeniebrowser;

import android.view.View;

/**
 * Deal with going back on the browser history:
 */
final class CaptureBrowserActivity$6 implements View.OnClickListener {
  final CaptureBrowserActivity activity;
  
  CaptureBrowserActivity$6(CaptureBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // With no earlier page the click is ignored.
    if (activity.webView.canGoBack()) {
      activity.webView.goBack();
    }
  }
}
