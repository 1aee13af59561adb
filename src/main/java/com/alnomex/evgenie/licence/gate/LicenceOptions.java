package com.alnomex.evgenie.licence.gate;

import android.content.res.Resources;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventConfidentialityList;
import com.alnomex.evgenie.config.ConfigEventNature;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The option lists of the app's choice menus, each option carrying the licence action id that
 * enables it (levels in ActionLicenceRules), and the licence checks on configuration items.
 */
public final class LicenceOptions {

    private static LicenceOptions instance;

    private LicenceOptions() {
    }

    public static LicenceOptions getInstance() {
        if (instance == null) {
            instance = new LicenceOptions();
        }
        return instance;
    }

    private static Resources res() {
        return EvgenieApplication.getAppContext().getResources();
    }

    private static LicenceFeature option(String label, Object value, String actionIdName) {
        return new LicenceFeature(label, value, actionIdName == null ? ActionLicenceRules.allowedSinceFreeId : ResourceFacade.getString(actionIdName));
    }

    /**
     * Calendar zoom menu, shortest span first: AbstractCalendarFragment turns position p into view
     * type 9 - p.
     */
    public final List<LicenceFeature> getCalendarIntervalOptions() {
        String day = res().getString(R.string.calendar__type_day), days = res().getString(R.string.calendar__type_days);
        String weeks = res().getString(R.string.calendar__type_weeks), months = res().getString(R.string.calendar__type_months);
        return Arrays.asList(option("1 " + day, null, null), option("3 " + days, null, null), option("5 " + days, null, null),
                option(res().getString(R.string.calendar__type_week), null, null), option("2 " + weeks, null, null),
                option(weeks, null, null), option(months, null, null), option("+ " + months, null, null));
    }

    /**
     * Event natures to create, in the order the callers map positions: Instant, Simple, Planned,
     * then (withModel) an event from a template. The value is the nature code.
     */
    public static List<LicenceFeature> getVisitNatureOptions(boolean withModel) {
        List<LicenceFeature> list = new ArrayList<>();
        list.add(option(res().getString(R.string.licence_option__nature_instant), "Instant", "action_id__create_an_event__instant"));
        list.add(option(res().getString(R.string.licence_option__nature_simple), "Simple", "action_id__create_an_event__simple"));
        list.add(option(res().getString(R.string.licence_option__nature_planned), "Planned", "action_id__create_an_event__planned"));
        if (withModel) {
            list.add(option(res().getString(R.string.licence_option__from_template), null, "action_id__create_an_event__from_template"));
        }
        return list;
    }

    public final List<LicenceFeature> getVisitNatureOptionsWithModel() {
        return getVisitNatureOptions(true);
    }

    /**
     * Means of transport of the map's routes; the name is the directions mode and the label, in
     * the order of the map's icons (car, walk, bike, transit).
     */
    public final List<LicenceFeature> getMobilityModeOptions() {
        return Arrays.asList(option("driving", null, null), option("walking", null, null),
                option("bicycling", null, null), option("transit", null, null));
    }

    /**
     * Start point of the map's route: the first event, the device position, a chosen place.
     */
    public final List<LicenceFeature> getStartOptions() {
        return Arrays.asList(option(res().getString(R.string.first_event), null, null),
                option(res().getString(R.string.licence_option__start_my_position), null, null),
                option(res().getString(R.string.licence_option__start_select_place), null, "action_id__place__select_from_google_map"));
    }

    /**
     * One option per configured confidentiality; the value is the config item.
     */
    public final List<LicenceFeature> getConfidentialityOptions() {
        List<LicenceFeature> list = new ArrayList<>();
        ConfigEventConfidentialityList items = EventConfigHolder.getInstance().getConfidentialities();
        for (int i = 0; i < items.size(); i++) {
            list.add(new LicenceFeature(ConfigItem.getLocalizedLabel(items.getItem(i)), items.getItem(i), getDisabledReason(items.getItem(i))));
        }
        return list;
    }

    public final List<LicenceFeature> getLicenceItemsSecond() {
        return getVisitNatureOptions(false);
    }

    /**
     * Answers to an invitation, in the order EventEditFragment maps them: present, remote, maybe,
     * no but keep me posted, no participation.
     */
    public final List<LicenceFeature> getLicenceItemsSixth() {
        return Arrays.asList(option(res().getString(R.string.participant_status_present), null, "action_id__my_participation__present_remote_no"),
                option(res().getString(R.string.participant_status_remote), null, "action_id__my_participation__present_remote_no"),
                option(res().getString(R.string.participant_status_maybe), null, "action_id__my_participation__maybe_keepmeposted"),
                option(res().getString(R.string.participant_status_no_keep_posted), null, "action_id__my_participation__maybe_keepmeposted"),
                option(res().getString(R.string.participant_status_no_participation), null, "action_id__my_participation__present_remote_no"));
    }

    /**
     * All availability choices: the availabilities, then the means of contact.
     */
    public static ArrayList<LicenceFeature> getAvailableFeatures() {
        ArrayList<LicenceFeature> list = new ArrayList<>(getAvailabilityOptions());
        list.addAll(getAvailabilityMethodOptions());
        return list;
    }

    /**
     * Availability: available, available by one means only, busy.
     */
    public static List<LicenceFeature> getAvailabilityOptions() {
        return Arrays.asList(option(res().getString(R.string.edit_visit__detail_activity_availability__available), null, "action_id__my_availability__enabled"),
                option(res().getString(R.string.edit_visit__detail_activity_availability__availablebut), null, "action_id__my_availability__enabled"),
                option(res().getString(R.string.edit_visit__detail_activity_availability__busy), null, "action_id__my_availability__enabled"));
    }

    /**
     * Means of contact while available by one means only: phone, e-mail, other (free text).
     */
    public static List<LicenceFeature> getAvailabilityMethodOptions() {
        return Arrays.asList(option(res().getString(R.string.edit_visit__detail_activity_availability__onlybyphone), null, "action_id__my_availability__enabled"),
                option(res().getString(R.string.edit_visit__detail_activity_availability__onlybymail), null, "action_id__my_availability__enabled"),
                option(res().getString(R.string.edit_visit__detail_activity_availability__other), null, "action_id__my_availability__other"));
    }

    /**
     * The action id a configuration item needs: confidentialities and natures by their value, any
     * other item is allowed since the free tier.
     */
    public final String getDisabledReason(ConfigItem item) {
        String value = item.getValue();
        String name = null;
        if (item instanceof ConfigEventConfidentiality) {
            name = "Classified".equals(value) ? "action_id__confidentiality__classified"
                    : "Confidential".equals(value) ? "action_id__confidentiality__confidential"
                    : "Secure".equals(value) ? "action_id__confidentiality__secure"
                    : "action_id__confidentiality__public_restricted";
        } else if (item instanceof ConfigEventNature) {
            name = "Planned".equals(value) ? "action_id__nature__planned"
                    : ("Instant".equals(value) || "Simple".equals(value)) ? "action_id__nature__instant_simple"
                    : "action_id__nature__travel_task_complex";
        }
        return name == null ? ActionLicenceRules.allowedSinceFreeId : ResourceFacade.getString(name);
    }

    public final boolean isAllowed(ConfigItem item) {
        return ActionLicenceRules.isAllowed(getDisabledReason(item));
    }
}
