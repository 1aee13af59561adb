/*
 * Action-mode callback for text selections in the capture web view: it shows the capture menu,
 * turns each menu item into a call to a page-side JavaScript function, and clears the page
 * selection when the mode ends.
 */
package com.alnomex.evgeniebrowser;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alnomex.evgenie.app.R;

/**
 * Callback for the selected text:
 */
public final class SelectionActionModeCallback implements ActionMode.Callback {
  /**
   * Web view used by this callback: 
   */
  private final CaptureWebView webView;
  
  /**
   * Constructor with the web view: 
   */
  public SelectionActionModeCallback(CaptureWebView webView) {
    this.webView = webView;
  }
  
  /**
   * Inflate the capture menu: 
   */
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = mode.getMenuInflater();
    final int menuResource = R.menu.custom_copy_paste_menu;
    inflater.inflate(menuResource, menu);
    
    // Returning true lets the action mode start; false would cancel it.
    return true;
  }
  
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // False reports that the menu was not changed, so nothing is refreshed.
    return false;
  }
  
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
    boolean handled = false;
    int itemId = menuItem.getItemId();
    if (itemId == R.id.menu_capture_selected_text) {
      webView.loadUrl("javascript:__getSelectedText__();");
      // Finishing the mode leads to onDestroyActionMode, which clears the page selection after the
      // capture call has been queued.
      mode.finish();
      handled = true;
    } else if (itemId == R.id.menu_capture_selected_all_text) {
      webView.loadUrl("javascript:__selectAll__();");
      mode.finish();
      handled = true;
    }
    
    // Item ids other than the two capture entries return false and are left to default handling.
    return handled;
  }
  
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    webView.loadUrl("javascript:__clearSelectedText__();");
  }
  
}
