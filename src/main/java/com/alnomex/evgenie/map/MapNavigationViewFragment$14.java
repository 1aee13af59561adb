/*
 * Click handler, gated by UnlimitedEventCreateClickListener, that on an allowed click builds a
 * tooltip from the visit-nature options in LicenceOptions and anchors it to the given view. The
 * tooltip is built only while fragment.dialogTooltip is null, so later clicks do nothing while it
 * is set. Picking a row first passes that row's enabled flag and key to
 * UpgradeSnackbar.checkOrShowUpgrade. Only when that returns true is the row acted on, and
 * access$4200 is then called. Touching tooltipLayout also goes through access$4200.
 */
package com.alnomex.evgenie.map;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.haarman.supertooltips.c;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.eventTemplate.EventTemplateActivity;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.licence.gate.UnlimitedEventCreateClickListener;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.utils.ChoiceListAdapter;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.List;

final class MapNavigationViewFragment$14 extends UnlimitedEventCreateClickListener {
	final MapNavigationViewFragment fragment;

	/**
	 * View the tooltip is positioned against, kept apart from the view handed to the superclass
	 * constructor.
	 */
	final View anchor;

	MapNavigationViewFragment$14(MapNavigationViewFragment fragment, View view, View anchor) {
		super(view);

		this.fragment = fragment;
		this.anchor = anchor;
	}

	@Override
	protected void onAllowedClick(View view) {

        if(fragment.dialogTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.j()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View temp = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            ListView choice = (ListView) temp.findViewById(R.id.tooltip_choice_list);

            LicenceOptions licenceOptions = LicenceOptions.getInstance();

            // One list backs both the adapter and the item click handler, so a clicked row's
            // position indexes straight into it.
            List<LicenceFeature> list = licenceOptions.getVisitNatureOptionsWithModel();

            choice.setAdapter(new ChoiceListAdapter(fragment.j(), R.layout.tooltip_list_item_layout, list));

            fragment.dialogTooltip = fragment.tooltipLayout.a(
                    new com.haarman.supertooltips.b_2()
                            .a(temp)
                            .a()
                            .a(101), anchor);

            fragment.dialogTooltip.a(new c.a_2() {
                @Override
                public void a(c view) {

                }
            });

            choice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    if (UpgradeSnackbar.checkOrShowUpgrade(fragment.rootView, list.get(position).isEnabled(), list.get(position).getKey())) {
                        // The clock time is read before setTime replaces the calendar's date. The
                        // result is the date from access$8500 at the current hour, with minutes
                        // passed through roundToNearest15. For example, hour 14 now and date D
                        // from access$8500 give D at hour 14.
                        Calendar cal = Calendar.getInstance();
                        int hoursNow = cal.get(Calendar.HOUR_OF_DAY);
                        int minutesNow = GeneralUtils.roundToNearest15(cal.get(Calendar.MINUTE));
                        cal.setTime(MapNavigationViewFragment.access$8500());

                        cal.set(Calendar.HOUR_OF_DAY, hoursNow);
                        cal.set(Calendar.MINUTE, minutesNow);

                        // Positions map to the last argument out of order: row 0 passes 0, row 1
                        // passes 2 and row 2 passes 1. Row 3 starts EventTemplateActivity, and any
                        // other position does nothing here.
                        switch (position) {
                            case 0:
                                MapNavigationViewFragment.access$9700(fragment, cal.getTime(), 0);
                                break;
                            case 1:
                                MapNavigationViewFragment.access$9700(fragment, cal.getTime(), 2);
                                break;
                            case 2:
                                MapNavigationViewFragment.access$9700(fragment, cal.getTime(), 1);
                                break;
                            case 3:
                                Intent intent = new Intent(fragment.j(), EventTemplateActivity.class);
                                fragment.a(intent);
                                break;
                            default:
                        }

                        // Runs after every case, default included, whenever the upgrade check
                        // passed.
                        MapNavigationViewFragment.access$4200(fragment);
                    }
                }
            });

            // Set inside the one-time block, so the touch listener is registered together with the
            // tooltip.
            fragment.tooltipLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The boolean from access$4200 decides whether the touch event counts as
                    // consumed.
                    return MapNavigationViewFragment.access$4200(fragment);
                }
            });
        }
	}
}
