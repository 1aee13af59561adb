/*
 * Shows the stored event types in the shared list screen with the base defaults, so types can be
 * added, reordered, recoloured and, where removable, deleted. Adding is gated by a licence rule.
 */
package com.alnomex.evgenie.preference;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigEventTypeList;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypePreferenceFragment extends ManageArrayPreferenceFragment<ConfigEventType> {

    private final Logger logger = LoggerFactory.getLogger(TypePreferenceFragment.class);


    @Override
    protected final String getSingularName() {
        return EvgenieApplication.getAppContext().getResources().getString(R.string.preferences__label_type);
    }

    @Override
    protected final String getPluralName() {
        return EvgenieApplication.getAppContext().getResources().getString(R.string.preferences__label_type_plural);
    }

    @Override
    protected final ConfigItemList createConfigList() {
        ConfigEventTypeList configEventTypes = new ConfigEventTypeList();

        // Stored types are copied into a fresh typed list on each build.
        for (ConfigItem item : DataAccess.getInstance().getConfigItems(ConfigEventType.class, false)) {
            configEventTypes.add((ConfigEventType) item);
        }
        return configEventTypes;
    }

    /**
     * Opens the add form only when the licence rule for user-extended types allows it; otherwise
     * it shows an upgrade snackbar on rootView. The base menu handler has already set the changed
     * flag either way, and failures are only logged.
     */
    @Override
    protected final void showAddFragment() {
        try {
            String actionId = EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__type__can_be_extended_by_user);
            if (ActionLicenceRules.isAllowed(actionId)) {
                super.showAddFragment();
            } else {
                UpgradeSnackbar.showUpgradeMessage(rootView, actionId);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
