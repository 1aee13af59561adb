/*
 * Shows the stored confidentiality levels in the shared list screen, with adding and reordering
 * turned off. Each row's front adds a checkbox that marks the default level; ticking one makes it
 * the list's default and redraws the rows from the new default. Rows the licence does not allow
 * hide the checkbox and show an upgrade prompt when tapped.
 */
package com.alnomex.evgenie.preference;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventConfidentialityList;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

public final class ConfidentialityPreferenceFragment extends ManageArrayPreferenceFragment<ConfigEventConfidentiality> {

    @Override
    protected final String getSingularName() {
        // The same string resource, formatted with an empty or an "s" suffix, gives the singular
        // and plural names.
        return EvgenieApplication.getAppContext().getResources().getString(R.string.preferences__label_confidentiality_level, "");
    }

    @Override
    protected final String getPluralName() {
        return EvgenieApplication.getAppContext().getResources().getString(R.string.preferences__label_confidentiality_level, "s");
    }

    @Override
    protected final ConfigItemList createConfigList() {
        ConfigEventConfidentialityList configEventConfidentialities = new ConfigEventConfidentialityList();

        // Every stored confidentiality item is copied into a fresh typed list each time the list
        // is built.
        for (ConfigItem item : DataAccess.getInstance().getConfigItems(ConfigEventConfidentiality.class, false)) {
            configEventConfidentialities.add((ConfigEventConfidentiality) item);
        }
        return configEventConfidentialities;
    }

    @Override
    protected final boolean canAdd() {
        return false;
    }

    @Override
    protected final boolean canDrag() {
        return false;
    }

    @Override
    protected final int getFrontLayoutResource() {
        return R.layout.preference_confidentiality_item_front;
    }

    @Override
    protected final void fillFrontView(View view, int position, final boolean editable) {
        super.fillFrontView(view, position, editable);
        final ConfigItem item = (ConfigItem) getListAdapter().getItem(position);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxDefault);
        // Any listener from a previous binding is detached before the box is set to reflect the
        // default, so a reused row view shows the right state.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isDefault());

        if (editable) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unticking is undone at once, so the default can only change by ticking
                    // another level; the setChecked(true) call re-enters this listener through the
                    // ticked branch and reapplies the same default.
                    if (isChecked) {
                        getConfigList().setDefault(item.getValue());
                        // Marks the screen as edited; the base fragment keeps this flag across
                        // state saves.
                        changed = true;
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    } else {
                        checkBox.setChecked(true);
                    }
                }
            });
            // Clears any row click handler, so only the checkbox reacts on editable rows.
            view.setOnClickListener(null);
        } else {
            checkBox.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    LicenceOptions options = LicenceOptions.getInstance();
                    String disabledReason = options.getDisabledReason(item);
                    // rootView anchors the snackbar; editable is false on this branch, and the
                    // reason comes from the licence options for this item.
                    UpgradeSnackbar.checkOrShowUpgrade(rootView, editable, disabledReason);
                }
            });
        }
    }
}
