/*
 * Keeps a table from action id strings to the minimum licence level, from 1 to 4, that each action
 * needs. The static initializer fills the table once, when the class is initialized, from
 * ResourceFacade preference lookups, and each lookup is given a fallback id string. isAllowed
 * turns the caller's current LicenceTier from LicenceLevelProvider into a number on that same
 * scale and compares it with the table entry. getRequiredLevel turns a table entry back into a
 * LicenceTier. Both methods only read the table, and both treat an id that is not in the table as
 * a free action.
 */
package com.alnomex.evgenie.licence;

import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.resources.ResourceFacade;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps action ids to the minimum licence level they need
 * (1 = free, 2 = advanced, 3 = premium, 4 = cloud) and provides gating logic.
 * The action ids themselves are resolved through ResourceFacade.
 */
public final class ActionLicenceRules {

    /* === Global gating actions === */
    public static final String allowedSinceFreeId    = ResourceFacade.getString("action_id__allowed_since_free");
    /**
     * These public ids are read with getString and no fallback, while the table keys the same
     * resource names through getStringPreference with a fallback. A caller passing one of these
     * constants to isAllowed reaches the table entry only when both lookups produce the same
     * string.
     */
    public static final String allowedSinceAdvancedId = ResourceFacade.getString("action_id__allowed_since_advanced");
    /**
     * Like the two fields above, this is evaluated once during class initialization. The premium
     * gate is entered in the table at level 3 by the allowed_since_premium put in the static
     * block.
     */
    public static final String allowedSincePremiumId  = ResourceFacade.getString("action_id__allowed_since_premium");

    /**
     * Keys are the exact strings the lookups return, and values are levels 1 to 4. The map is
     * private and is written only in the static block, so after class initialization this class
     * only reads it. HashMap.put replaces any value already stored under a key, so when two
     * lookups yield the same id, the put that runs later decides its level.
     */
    private static Map<String, Integer> actionLevels = new HashMap<>();
    static {
        // explicit mapping for all known ids
        actionLevels.put("0", 1);
        // Each put passes a resource key and a fallback id string to getStringPreference and
        // stores the result as the key. Ids are compared as strings, not numbers, so "36" and
        // "3601" are unrelated keys, and the ordering of the fallbacks has no effect on gating.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__allowed_since_free", "0"), 1);
        // The three gate entries climb one level each: free at 1, advanced at 2 and premium at 3.
        // A check on the advanced gate fails only for the FREE tier.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__allowed_since_advanced", "-1"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__allowed_since_premium", "-2"), 3);
        // Event creation spans three levels. The simple and instant variants need 1; planned,
        // template and cloning need 2; linking to a parent event needs 3. An ADVANCED user (level
        // 2) therefore passes the first five checks and fails the last.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__create_an_event__simple", "1"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__create_an_event__instant", "2"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__create_an_event__planned", "3"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__create_an_event__from_template", "4"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__create_an_event__from_cloning", "5"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__create_an_event__link_an_event_to_a_parent_event", "6"), 3);
        // Export of one event goes from level 1 for the agenda and plain ics forms, through 2 for
        // the ics variant tied to preferences, up to 3 for the full ics.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_an_event__export_as_google_agenda", "7"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_an_event__export_as_ics", "8"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_an_event__export_as_ics_aut_infos_in_preferences", "9"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_an_event__export_as_an_ics_full", "10"), 3);
        // Only a level is stored for these two entries, with the limited creation entry at 1 and
        // the unlimited one at 2. The table holds no count, so passing the check is the whole of
        // what this class decides.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__simultaneous_event_owner___number_of_event_creation_max_2_per_week", "11"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__simultaneous_event_owner___number_of_event_creation_unlimited", "12"), 2);
        // The delete entries need 1 for single, invitee and pre-active deletion, and 2 for many
        // events, the notified planned deletion, retention and the device options. Deleting for
        // all participants after termination needs 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_one_event", "13"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_many_events", "14"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_event_by_invitee", "15"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_event_by_owner_before_active", "16"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_planned_event_by_owner_before_active__notification_warning_read_confirmation", "17"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_event_when_terminated__owner__options_all_my_device_or_this_device_only", "18"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_event_when_terminated__owner__options_from_my_evegneie_all_participant", "19"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_event_at_the_end_of_retention", "20"), 2);
        // This is the only entry at level 4, so among the tiers handled in isAllowed only TICLOUD,
        // which maps to 4, passes it.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__delete_avec_option_myti_cloud__options_last_traceability_blockchain", "21"), 4);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__when_terminated_auto_setting", "22"), 3);
        // The template entries: with templates disabled the level is 1, saving or user-created
        // templates need 2, and enterprise custom templates need 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_template_management__disabled", "23"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_template_management__save_as_a_template", "24"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_template_management__user_can_create_event_template", "25"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_template_management__enterprise_custom_template", "26"), 3);
        // The user changing the title is free, while a title imposed by the owner needs 3. The two
        // title capabilities are gated independently.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_title__user_can_change", "27"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_title__can_be_imposed_by_event_owner", "28"), 3);
        // The plain note is at 1 and its rich text form at 2. The same split appears for the place
        // description and the personal note further down.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_note", "29"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__event_note__rich_text_format", "30"), 2);
        // The place entries put map selection and description at 1, preferred places and rich text
        // at 2, and room planning at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__place__select_from_google_map", "31"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__place__my_prefered_place_and_tag", "32"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__place__note_for_description", "33"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__place__note_for_description_rich_text_format", "34"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__place__room_planning_and_reservation", "35"), 3);
        // Duration and retention entries: the month-limited duration and the 5-day retention need
        // 1. The unlimited durations, the lunch-time option and the 10-day retention need 2.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__duration__event_duration_limited_to_a_month", "36"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__duration__event_duration_not_limited", "3601"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__duration__option_lunch_time", "37"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__duration__event_duration_unlimited", "38"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__duration__retention_delay_5_days", "39"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__duration__retention_delay_can_be_extended_to_10_days", "40"), 2);
        // Recurrence is a two-state pair, with the disabled entry at 1 and the enabled entry at 2.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__recuring_event__disabled", "41"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__recuring_event__enabled", "42"), 2);
        // Reminders need 1 for a single text reminder, 2 for many reminders or relative or fixed
        // times, and 3 for times relative to an event milestone.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__reminder__only_one_with_text", "43"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__reminder__many_with_text", "44"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__reminder__relative_or_fix_time", "45"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__reminder__relative_to_event_mile_stone", "46"), 3);
        // The confidentiality levels rise as 1, 2, 2, 2, 3, 3. A PREMIUM user (3) passes all six,
        // and an ADVANCED user (2) fails only the enterprise and top secret entries.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__confidentiality__public_restricted", "47"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__confidentiality__classified", "48"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__confidentiality__confidential", "49"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__confidentiality__secure", "50"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__confidentiality__enterprise", "51"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__confidentiality__top_secret", "52"), 3);
        // Both category and type use the same pattern: the default list is at 1 and user extension
        // at 2. Type adds an owner-fixed variant at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__category__as_set_in_the_default_parameter", "53"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__category__can_be_extended_by_user", "54"), 2);
        // The nature entries step through instant or simple at 1, planned at 2 and complex at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__nature__instant_simple", "55"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__nature__planned", "56"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__nature__travel_task_complex", "57"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__type__as_set_in_the_default_parameter", "58"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__type__can_be_extended_by_user", "59"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__type__owner_can_define_type_that_cannot_be_changed_by_invitee", "60"), 3);
        // The availability entries: disabled at 1, enabled and the other variant at 2, and sending
        // text to the correspondent at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_availability__disabled", "61"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_availability__enabled", "62"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_availability__other", "6201"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_availability__user_can_enter_text_to_be_sent_to_correspondant", "63"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__personal_note", "64"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__personal_note__rich_text_format", "65"), 2);
        // Showing the owner and the phone, SMS or email action on a name are free. The short
        // message action needs 2.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__manager__show_owner_only", "66"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__manager__touch_the_name_to_action__phone_sms_email", "67"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__manager__touch_the_name_to_action__short_evgenie_message", "68"), 2);
        // Invitation entries range from 1 (contact list, granting view or invite rights, creating
        // an invitee) through 2 (the disable options, device contacts, csv import) to 3 (attached
        // files and the contacts kept in the app itself).
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__from_contact_list", "69"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__with_prepared_selected_file_attached", "70"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__mandatory_optional", "72"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__mandatory_optional", "72"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__grant_view_invitee", "73"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__grant_view_invitee__can_be_disabled", "74"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__grant_right_to_invite", "75"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__grant_right_to_invite__can_be_disabled", "76"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__create_invitee_not_in_list", "77"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__create_invitee_save_in_contact_of_device", "78"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__from_cvs_file", "79"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__create_invitee_save_in_evgenie_contacts", "80"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__save_invitee_detail_in_other_devices_contact_list", "81"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invite__save_invitee_detail_in_other_devices_contact_list__depending_on_device_category", "82"), 3);
        // In attendance, viewing and editing roles is free, while confirming, exporting and
        // importing invitees need 2.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invitee_attendance__confirm_attendance_for_invitees", "83"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invitee_attendance__view_add_remove_edit_role", "84"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invitee_attendance__export_invitee", "85"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__invitee_attendance__import_invitee_list", "86"), 2);
        // The basic role set is free, co-owner and moderator need 2, and the remaining roles need
        // 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__owner_listener_contributor_broadcaster", "87"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__co_owner", "88"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__organizer", "89"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__provider", "90"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__moderator", "91"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__creator", "92"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__invitee_manager", "93"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__location_site_manager", "94"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__role_management__for_information", "95"), 3);
        // The participation answers escalate from present, remote or no at 1 to the two maybe
        // variants at 2 and 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_participation__present_remote_no", "96"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_participation__maybe_keepmeposted", "97"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__my_participation__maybe_keepmeinformed", "98"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__filter_view_by_life", "100"), 2);
        // Every calendar sharing entry is at 3, so only PREMIUM or TICLOUD pass any of them.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__share_calendars_share", "101"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__share_calendars__view", "102"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__share_calendars__edit_others_calendar", "103"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__share_calendars__create_event_on_behalf", "104"), 3);
        // Creating and managing a chat room need 3, but taking part needs only 1. A FREE user can
        // therefore join a room that only a level 3 user could have created.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__private_chat_room__create", "106"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__private_chat_room__manage_participants", "107"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__private_chat_room__participate", "108"), 1);
        // Text, picture and the recorded media, including their unlimited variants, are all at
        // level 1. Streaming, scanned documents, visit cards and signatures jump straight to 3
        // with no level 2 step.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__text", "109"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__picture", "110"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_sound", "111"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_video", "112"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_music", "113"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_sound__unlimited", "114"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_video__unlimited", "115"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_music__unlimited", "116"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__recorded_sound__streaming", "117"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__video__streaming", "118"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__music__streaming", "119"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__scanned_document", "120"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__visit_card", "121"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__signature", "122"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__html_page", "123"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__url", "124"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__html_extract", "125"), 1);
        // The attached document space uses all three lower levels: limited space at 1, up to 1 MB
        // at 2, and unlimited at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__joined_document_limited_space", "126"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__joined_document_space_to_1_mb", "127"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__joined_document_space_unlimited", "128"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__sms_mms_received", "129"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__mail", "130"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__phone_conversation", "131"), 3);
        // The comment settings and the comment kinds below: like and text are free, rating and
        // hiding need 2, and vote, approval, files, cascades and per-contribution choice need 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comment_setting__like_or_rating", "133"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comment_setting__like_or_rating_or_vote", "134"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution__like", "135"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution__rating", "136"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution__text", "137"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution__vote", "138"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution__approve_yes_no", "139"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution__file", "139"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution_parameter__allow_cascaded_comments", "141"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution_parameter__can_hide_like_or_rating_or_both", "142"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__comments_on_contribution_parameter__choose_kind_of_comment_per_contribution", "143"), 3);
        // Contribution export needs 1 to a file or the device, and 2 for social networks, blog,
        // web site, posting or the with-or-without comments option.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__options_wit_or_without_comments", "144"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__export_to_file", "145"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__export_to_social_networks", "146"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__export_to_device", "147"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__export_to_blog", "148"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__export_to_web_site", "149"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__export_contribution_and_comments__export_posted", "150"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__clone_event", "152"), 2);
        // The emoticon entries go from 1 for an image to 2 for animated and 3 for meeting
        // management.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__evgenicone__emoticone_image", "154"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__evgenicone__emoticone_animated", "155"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__evgenicone__meeting_management", "156"), 3);
        // In the contributor role, one-by-one selection and the contribution view are free,
        // filtering and multiselect need 2, and automatic forwarding needs 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contributor_role__contribution_and_its_comments", "157"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contributor_role__filter_contribution_and_comment", "158"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contributor_role__automatic_forwarding", "159"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contributor_role__select_contribution_one_by_one", "160"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contributor_role__multiselect", "161"), 2);
        // Publishing at the owner's action is free, at a lifecycle point needs 2, and to selected
        // participants or groups needs 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution_publishing_time__at_owner_action", "163"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution_publishing_time__at_lifecycle", "164"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution_publishing_time__to_selected_participant_or_group", "165"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__keywords_tags", "166"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__moderator_owner_action__now_todo", "167"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__moderator_owner_action__view_contribution_in_lifecycle", "168"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__moderator_owner_action__contribution_keywords_add_tags", "169"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__contribution__action_tag", "170"), 2);
        // Managing external calendar subscriptions needs 3, yet viewing and subscribing is free.
        // The two are separate entries, checked separately.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__display_predefined_calendar", "172"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__display_external_calendar__manage_subsriptions", "173"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__display_external_calendar__view_and_subscribe", "174"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__set_event_active__option_manage_devices_and_silent", "175"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__set_event_active__option_manage_responses", "176"), 2);
        // The menu entries are mostly at 2. Single event import and the plain missing response
        // view are the free ones.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__message_template", "177"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__notification", "178"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__import_single_event_edition", "179"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__import_multiple_event_edition", "180"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__event_template", "181"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__missing_response", "183"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__menu__missing_response__show_availability", "184"), 2);
        // The preference entries follow the usual ladder: fixed lists and basic settings at 1,
        // adding or importing at 2, and hierarchic, enterprise or other modes at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__left_handed_support", "185"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__my_location", "186"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_type__fixed_list", "187"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_type__add", "188"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_type__hierarchic", "189"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_life__fixed_list", "190"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_life__add", "191"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_life__hierarchic", "192"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__manage_event_life__enterprise", "193"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__start_page", "194"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__start_page__filter_depending_on_working_time_and_places", "195"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__reminder_settings__relative_or_absolute", "196"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__event_states__change_colors", "197"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__event_mode__instant_simple", "198"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__event_mode__planned", "199"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__event_mode__other", "200"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__confidentiality", "201"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__working_days", "202"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__holidays", "203"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__holidays__import", "204"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__preferences__other", "205"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__planned_event", "300"), 2);
        // The lifecycle entries put the fixed cycle, contribution view and reminders at 2, and
        // customization, timestamps and tasks at 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__lifecycle_management__fixed", "301"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__lifecycle_management__customized", "302"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__lifecycle_management__view_contribution", "303"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__lifecycle_management__view_contribution_comment__receive_and_sent_datetime", "304"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__lifecycle_management__set_reminders", "305"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__lifecycle_management__set_tasks", "306"), 3);
        // The event preparation entries sit only at 2 or 3. None of them is available to the FREE
        // tier.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__move_earlier_posted_publication", "307"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__posted_status_of_contribution", "308"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__pending__create_list_of_invitee_from_contact", "309"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__pending__export_list_of_invitee", "310"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__pending__import_list_of_invitee", "311"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__pending__approve_list_of_invitee", "312"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__create_invitation_document__from_merssage_templates", "313"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__create_invitation_document__html5", "314"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__attach_invitation_document", "315"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__approve_attached_document", "316"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__assign_task_sub_task", "317"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__manage_attendance", "318"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__recall_non_responding", "319"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__attendance_response", "320"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__view_attendance_per_criteria", "321"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__prepare_event__extract_export_list", "322"), 2);
        // The ready state entries: freezing until activation needs 2, and both security entries
        // need 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__ready__freeze_event_until_activation", "323"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__ready__security1", "324"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__ready__security2", "325"), 3);
        // In the active state, the moderator to-do display is free. The advanced display,
        // auto-forward selection, closed-time posting and single-kind multiselect need 2, and the
        // remaining moderator tags need 3.
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__display_for_moderator_to_do", "326"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__display_for_moderator_advanced_display", "327"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__select_contribution_to_be_auto_forwarded", "328"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__select_contribution_and_define_behaviour_with_different_tags", "329"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__tag_contribution_as_posted__forwarded_when_closed", "330"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__tag_contribution_as_posted__forwarded_when_owner_decides", "331"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__multiselect__contribution_or_comment", "332"), 2);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__multiselect__contribution_and_comment", "333"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__tag_contribution_as_draft", "334"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__tag_contribution_as_forwarded_at_special_life_cycle", "335"), 3);
        actionLevels.put(ResourceFacade.getStringPreference("action_id__active__moderator_features__tag_contribution_with_additional_keywords", "336"), 3);
        // The admin option entries: the first three need level 1 and the life cycle option needs
        // 2, each resolved through the same preference lookup as the rest.
        actionLevels.put(ResourceFacade.getStringPreference("action_id_event_more_admin_options_ask_eugenie", "0"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id_event_more_admin_options_contributions", "0"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id_event_more_admin_options_save_dev_part", "0"), 1);
        actionLevels.put(ResourceFacade.getStringPreference("action_id_event_more_admin_options_life_cycle", "-1"), 2);

    }

    /**
     * Gatekeeper: the current user licence level must be >= the required level.
     * A null or unknown action id is always allowed.
     */
    public static boolean isAllowed(String actionId) {
        // Returning before the tier is read means a null id never touches LicenceLevelProvider, so
        // it cannot reach the exception a null tier would cause in the switch.
        if (actionId == null) return true;
        // The tier is fetched on every call rather than kept here, while the table stays fixed
        // after class initialization.
        LicenceTier tier = LicenceLevelProvider.getLevel();
        int level;
        // A switch on an enum throws NullPointerException when the tier is null. The tiers map to
        // the levels 1 to 4 that getRequiredLevel reports.
        switch (tier) {
            // These numbers use the same scale as the table values, so the comparison at the end
            // is a plain integer comparison.
            case FREE:
                level = 1;
                break;
            case ADVANCED:
                level = 2;
                break;
            case PREMIUM:
                level = 3;
                break;
            case TICLOUD:
                level = 4;
                break;
            // Any tier constant not listed above is treated as the lowest level, 1, so it passes
            // only the level 1 entries and unknown ids.
            default:
                level = 1;
        }
        if (actionId == null) return true;
        // The lookup needs the exact string a ResourceFacade lookup produced. An id that differs
        // in spacing or case finds no entry.
        Integer requiredLevel = actionLevels.get(actionId);
        // An id that no lookup produced has no required level and is allowed for every tier.
        if (requiredLevel == null) return true;
        // For example, PREMIUM gives 3, so an entry requiring 2 passes (3 >= 2) and the level 4
        // entry fails. FREE gives 1 and fails anything above 1.
        return level >= requiredLevel;
    }

    /**
     * Gives the tier matching an action's table entry. A null id reports PREMIUM here, while
     * isAllowed returns true for null, so callers need to handle null separately for each method.
     */
    public static LicenceTier getRequiredLevel(String actionId) {
        if (actionId == null) return LicenceTier.PREMIUM;
        Integer requiredLevel = actionLevels.get(actionId);
        // An unknown id reports FREE, which agrees with isAllowed letting it through for every
        // tier.
        if (requiredLevel == null) return LicenceTier.FREE;
        // The switch unboxes the stored Integer. The static block stores only 1 to 4, and any
        // other value would fall to the FREE default.
        switch (requiredLevel) {
            case 1: return LicenceTier.FREE;
            case 2: return LicenceTier.ADVANCED;
            case 3: return LicenceTier.PREMIUM;
            // As a round trip, the table value 4 gives TICLOUD here, and isAllowed maps TICLOUD
            // back to 4, so the two methods agree on every stored level.
            case 4: return LicenceTier.TICLOUD;
            default: return LicenceTier.FREE;
        }
    }

}
