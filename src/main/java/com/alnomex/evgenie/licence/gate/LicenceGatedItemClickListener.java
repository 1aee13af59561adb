package com.alnomex.evgenie.licence.gate;

import android.view.View;
import android.widget.AdapterView;

import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

import java.util.List;

/**
 * Item click listener over a list of licence features: a row whose feature is enabled reaches
 * onItemAllowed, any other row shows the upgrade message for the feature's action id.
 */
public abstract class LicenceGatedItemClickListener implements AdapterView.OnItemClickListener {

    private final View view;
    private final List<LicenceFeature> features;

    public LicenceGatedItemClickListener(View view, List<LicenceFeature> features) {
        this.view = view;
        this.features = features;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        LicenceFeature feature = features.get(position);
        if (UpgradeSnackbar.checkOrShowUpgrade(view, feature.isEnabled(), feature.getKey())) {
            onItemAllowed(position);
        }
    }

    protected abstract void onItemAllowed(int position);
}
