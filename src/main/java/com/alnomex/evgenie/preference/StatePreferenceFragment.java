/*
 * Shows the stored event states in the shared list screen with adding and dragging turned off;
 * because the base hides delete when dragging is off, rows can only be recoloured.
 */
package com.alnomex.evgenie.preference;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventStateList;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.data.DataAccess;

public final class StatePreferenceFragment extends ManageArrayPreferenceFragment<ConfigEventState> {

    @Override
    protected final String getSingularName() {
        return EvgenieApplication.getAppContext().getResources().getString(R.string.preferences__label_state);
    }

    @Override
    protected final String getPluralName() {
        return EvgenieApplication.getAppContext().getResources().getString(R.string.preferences__label_state_plural);
    }

    @Override
    protected final String getItemLabel(ConfigItem configItem) {
        // Rows show the item's label rather than its stored value.
        return configItem.getLabel();
    }

    @Override
    protected final ConfigItemList createConfigList() {
        ConfigEventStateList configList = new ConfigEventStateList();

        // Every stored state is copied into a fresh typed list each time the list is built.
        for (ConfigItem hour : DataAccess.getInstance().getConfigItems(ConfigEventState.class, false)) {
            configList.add((ConfigEventState) hour);
        }
        return configList;
    }

    @Override
    protected final boolean canAdd() {
        return false;
    }

    @Override
    protected final boolean canDrag() {
        return false;
    }
}
