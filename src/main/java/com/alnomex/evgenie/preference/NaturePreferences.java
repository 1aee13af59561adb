/*
 * Configures the shared array-preference screen for event natures, giving it labels from string
 * resources and a list built from the ConfigEventNature items held by DataAccess. Both canDrag and
 * canAdd return false, so this list turns off the base fragment's dragging and adding.
 */
package com.alnomex.evgenie.preference;

import android.content.res.Resources;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventNature;
import com.alnomex.evgenie.config.ConfigEventNatureList;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.data.DataAccess;

/**
 * Keeps management of event nature configuration list.
 */
public final class NaturePreferences extends ManageArrayPreferenceFragment<ConfigEventNature> {

    @Override protected final String getSingularName() {
        final Resources resources = EvgenieApplication.getAppContext().getResources();
        return resources.getString(R.string.preferences__label_nature);
    }

    @Override protected final String getPluralName() {
        final Resources resources = EvgenieApplication.getAppContext().getResources();
        return resources.getString(R.string.preferences__label_nature_plural);
    }

    @Override protected final ConfigItemList createConfigList() {
        final ConfigEventNatureList configList = new ConfigEventNatureList();
        final DataAccess dataAccess = DataAccess.getInstance();
        // Each returned ConfigItem is cast, so every item returned for ConfigEventNature.class
        // must really be a ConfigEventNature.
        for (ConfigItem configItem : DataAccess.getConfigItems(ConfigEventNature.class, false)) {
            configList.add((ConfigEventNature) configItem);
        }
        return configList;
    }
    
    /**
     * Returns false on every call, so the base fragment is told this list cannot be dragged.
     */
    @Override protected final boolean canDrag() {
        return false;
    }
    
    @Override protected final boolean canAdd() {
        return false;
    }
}
