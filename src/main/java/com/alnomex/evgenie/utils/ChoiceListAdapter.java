/*
 * Adapts a list of LicenceFeature items for a list view. Each row shows the feature's name in the
 * layout's text1 view, and the whole row is enabled or disabled from the feature's isEnabled flag.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alnomex.evgenie.licence.model.LicenceFeature;

import java.util.List;

public final class ChoiceListAdapter extends ArrayAdapter<LicenceFeature> {

    private LayoutInflater inflater;
    private int layoutResource;

//     Constructor   /////////////////////////////////////////////////////////////

    public ChoiceListAdapter(Context context, int layout, List<LicenceFeature> objects) {
        super(context, layout, 0, objects);
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = layout;
    }


//     Inherited Methods   ///////////////////////////////////////////////////////

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            // The row is inflated without a parent, so the layout_ attributes on the layout's root
            // are not applied. A recycled convertView is reused as it is.
            view = inflater.inflate(layoutResource, null);

        } else {
            view = convertView;
        }

        LicenceFeature rawUser = getItem(position);

        TextView name = (TextView) view.findViewById(android.R.id.text1);
        name.setText(rawUser.getName());

        // The enabled state is set on every call because a recycled row may still carry another
        // item's enabled state.
        view.setEnabled(rawUser.isEnabled());

        return view;
    }

}
