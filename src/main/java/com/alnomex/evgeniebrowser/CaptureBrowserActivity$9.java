/*
 * Item-click listener for the URL suggestion list: the chosen entry is navigated to and the soft
 * keyboard is hidden from the URL field.
 */
package com.alnomex.evgeniebrowser;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

final class CaptureBrowserActivity$9 implements AdapterView.OnItemClickListener {
  final CaptureBrowserActivity activity;


  CaptureBrowserActivity$9(CaptureBrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onItemClick(AdapterView<?> listView, View view, int position, long id) {
    try {
      // The cast expects String items; any other item type throws a ClassCastException, which the
      // catch below logs.
      String urlName = (String) listView.getItemAtPosition(position);
      activity.navigateTo(urlName);
      
      // An exception from navigateTo skips this step and leaves the keyboard shown.
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.urlEditText.getWindowToken(), 0);
    } catch (Exception e) {
      Log.e("CaptureBrowserActivity", e.getMessage(), e);
    }
  }
}
