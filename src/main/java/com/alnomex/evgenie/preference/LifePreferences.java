/*
 * Configures the shared array-preference screen for life event configurations. It supplies
 * singular and plural labels from string resources, the row layout, and a list filled from the
 * ConfigEventLife items that DataAccess returns. Adding is gated by a licence rule: when the rule
 * refuses, an upgrade snackbar is shown instead of the add screen.
 */
package com.alnomex.evgenie.preference;

import android.content.Context;
import android.content.res.Resources;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventLifeList;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps management of Application Life configuration list.
 */
public class LifePreferences extends ManageArrayPreferenceFragment<ConfigEventLife> {
    private final Logger logger = LoggerFactory.getLogger(LifePreferences.class);

    
    // -- GETTER --

    @Override protected final String getSingularName() {
        final Resources resources = EvgenieApplication.getAppContext().getResources();
        return resources.getString(R.string.preferences__label_life);
    }

    @Override protected final String getPluralName() {
        final Resources resources = EvgenieApplication.getAppContext().getResources();
        return resources.getString(R.string.preferences__label_lives);
    }

    @Override protected final ConfigItemList createConfigList() {
        final ConfigEventLifeList configList = new ConfigEventLifeList();

        final DataAccess dataAccess = DataAccess.getInstance();
        // Items come back typed as ConfigItem and are cast, so each one returned for
        // ConfigEventLife.class must really be a ConfigEventLife or the cast throws.
        for (final ConfigItem configItem : DataAccess.getConfigItems(ConfigEventLife.class, false)) {
            configList.add((ConfigEventLife) configItem);
        }

        return configList;
    }

    @Override protected final int getFrontLayoutResource() {
        return R.layout.preference_life_item_front;
    }

    @Override protected final void showAddFragment() {
        try {
            final Context context = EvgenieApplication.getAppContext();
            final Resources resources = context.getResources();
            // The same action id string is checked and then passed to the snackbar, so the upgrade
            // message refers to the action that was refused.
            final String canBeExtendedByUser = resources.getString(R.string.action_id__category__can_be_extended_by_user);
            final boolean isAllowed = ActionLicenceRules.isAllowed(canBeExtendedByUser);
            if (isAllowed) {
                super.showAddFragment();
            } else {
                UpgradeSnackbar.showUpgradeMessage(rootView, canBeExtendedByUser);
            }
        } catch (final Exception e) {
            // Any failure in the licence check or in showing either screen is only logged, so the
            // user sees nothing happen.
            logger.error(e.getMessage(), e);
        }
    }
}
