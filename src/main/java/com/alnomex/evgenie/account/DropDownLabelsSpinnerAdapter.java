/*
 * Spinner adapter whose drop-down rows show a separate label array. The base ArrayAdapter is given
 * the items for the closed view. Every row is reported as enabled.
 */
package com.alnomex.evgenie.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;

final class DropDownLabelsSpinnerAdapter
  extends ArrayAdapter<String>
{
  final AccountAuthenticationAnimatedActivity activity;
  /**
   * Looked up by drop-down position, so it needs at least as many entries as items or
   * getDropDownView throws.
   */
  final String[] dropDownLabels;
  
  DropDownLabelsSpinnerAdapter(AccountAuthenticationAnimatedActivity activity, Context context, String[] items, String[] dropDownLabels)
  {
    super(context, R.layout.spinner_drop_down_item, items);
    this.activity = activity;
    this.dropDownLabels = dropDownLabels;
  }
  
  @Override
  public final boolean areAllItemsEnabled()
  {
    return true;
  }
  
  @Override
  public final View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    View view;
    // Reuses a recycled row when one is given and inflates the drop-down layout only when none is.
    if (convertView == null)
    {
      view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinner_drop_down_item, parent, false);
    }
    else
    {
      view = convertView;
    }
    TextView textView = (TextView) view.findViewById(android.R.id.text1);
    textView.setText(this.dropDownLabels[position]);
    // Always enabled, because isEnabled returns true for every position.
    textView.setEnabled(isEnabled(position));
    return view;
  }
  
  @Override
  public final boolean isEnabled(int position)
  {
    return true;
  }
}
