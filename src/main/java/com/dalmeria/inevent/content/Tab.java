/*
 * Describes one navigation tab, built either from a fixed Type alone or from server fields (id,
 * ref, text, link, icon, translations JSON), where the lowercase ref string names a Type constant.
 * The Type enum holds four resource ids per tab and offers lookups by ref string or by any of
 * those ids, with MORE as the fallback for an id it does not know. Icons resolve through a static
 * name-to-drawable map that each constructor fills, falling back to the Type's default drawable.
 * The static helpers turn a Type or id back into a ref and ask a Tool for the matching Tab.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.R;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class Tab implements Serializable {

    public static final int BEGIN = 0;
    public static final int END = -1;

    /**
     * Set by both constructors; with server data it is derived from ref, so the two agree at
     * construction.
     */
    public Type type;
    public String ref = "";
    public String text = "";
    public String link = "";
    public String icon = "";
    public String translations = "";

    /**
     * Null for tabs built from a Type alone; only the server-data constructor sets it.
     */
    public Long eventTabID;

    /**
     * Stays -1 for tabs built from server data; the Type constructor sets it to the title string
     * resource, which is index 3 of the Type's array.
     */
    public int titleResId = -1;

    /**
     * Shared by all instances and filled by initIconMap on every construction. Putting the same
     * keys again leaves it the same size, but until the first Tab is built it is empty, so
     * findIconForTab falls back to the Type drawable.
     */
    private static final HashMap<String, Integer> ICON_MAP = new HashMap<String, Integer>();

    public Tab(Type type) {
        this.initIconMap();

        this.type = type;
        // Lowercasing with a fixed English locale keeps the ref stable when the device locale has
        // other case rules. For example LINK_2 becomes link_2, which the lookups turn back into
        // the constant with toUpperCase.
        this.ref = type.name().toLowerCase(new Locale("en"));
        this.titleResId = type.tabId[3];
    }


    public Tab(Long eventTabID, String ref, String text, String link, String icon, String translations) {

        this.initIconMap();
        this.eventTabID = eventTabID;
        this.ref = ref;
        this.text = text;
        this.link = link;
        this.icon = icon;
        // valueOf needs an exact constant name after uppercasing, so a ref such as link_2 works,
        // but an unknown ref throws IllegalArgumentException here and no Tab is created.
        this.type = Type.valueOf(ref.toUpperCase((new Locale("en"))));
        this.translations = translations;


        // Replaces the server text with the translated entry from the translations JSON array,
        // passing the original text along. If parsing or the lookup throws, the exception is
        // dropped and text keeps the constructor argument.
        try {
            this.text = AbstractModel.getTranslatedObject(new JsonParser().parse(this.translations).getAsJsonArray(), "text", text );
        }
        catch (Exception exc) {

        }

    }

    /**
     * Keys are the icon names compared with Tab.icon in findIconForTab; several names may share
     * one drawable, as share and share-alt do.
     */
    private void initIconMap() {
        ICON_MAP.put("star", R.drawable.ic_star_black_48dp);
        ICON_MAP.put("user", R.drawable.m_ic_action_person);
        ICON_MAP.put("picture", R.drawable.ic_perm_media_black_24dp);
        ICON_MAP.put("plane", R.drawable.ic_flight_black_24dp);

        ICON_MAP.put("calendar", R.drawable.ic_action_action_event);
        ICON_MAP.put("comment", R.drawable.ic_action_speaker_notes);
        ICON_MAP.put("folder-open", R.drawable.ic_folder_open_black_24dp);
        ICON_MAP.put("globe", R.drawable.ic_social_public);

        ICON_MAP.put("pencil", R.drawable.m_ic_action_edit);
        ICON_MAP.put("search", R.drawable.m_ic_search);
        ICON_MAP.put("ok", R.drawable.m_ic_action_accept);
        ICON_MAP.put("remove", R.drawable.m_ic_action_cancel);

        ICON_MAP.put("refresh", R.drawable.m_ic_action_refresh);
        ICON_MAP.put("camera", R.drawable.m_ic_action_camera);
        ICON_MAP.put("share", R.drawable.m_ic_action_share);
        ICON_MAP.put("share-alt", R.drawable.m_ic_action_share);

        ICON_MAP.put("filter", R.drawable.m_ic_action_filter_filled);
        ICON_MAP.put("link", R.drawable.ic_link_black_24dp);
        ICON_MAP.put("asterisk", R.drawable.ic_asterisk);
        ICON_MAP.put("plus", R.drawable.ic_plus);

        ICON_MAP.put("euro", R.drawable.ic_euro);
        ICON_MAP.put("minus", R.drawable.ic_minus);
        ICON_MAP.put("cloud", R.drawable.ic_cloud);
        ICON_MAP.put("envelope", R.drawable.ic_envelope);

        ICON_MAP.put("music", R.drawable.ic_music);
        ICON_MAP.put("heart", R.drawable.ic_heart);
        ICON_MAP.put("th-large", R.drawable.ic_th_large);
        ICON_MAP.put("cog", R.drawable.ic_cog);

        ICON_MAP.put("trash", R.drawable.ic_trash);
        ICON_MAP.put("home", R.drawable.ic_home);
        ICON_MAP.put("file", R.drawable.ic_file);
        ICON_MAP.put("inbox", R.drawable.ic_inbox);

        ICON_MAP.put("lock", R.drawable.ic_lock);
        ICON_MAP.put("flag", R.drawable.ic_flag);
        ICON_MAP.put("headphones", R.drawable.ic_headphones);
        ICON_MAP.put("qrcode", R.drawable.ic_qr_code);

        ICON_MAP.put("tags", R.drawable.ic_tags);
        ICON_MAP.put("book", R.drawable.ic_book);
        ICON_MAP.put("list", R.drawable.ic_list);
        ICON_MAP.put("adjust", R.drawable.ic_adjust);

        ICON_MAP.put("tint", R.drawable.ic_tint);
        ICON_MAP.put("edit", R.drawable.ic_edit);
        ICON_MAP.put("play", R.drawable.ic_play);
        ICON_MAP.put("pause", R.drawable.ic_pause);

        ICON_MAP.put("stop", R.drawable.ic_stop);
        ICON_MAP.put("question-sign", R.drawable.ic_question_sign);
        ICON_MAP.put("info-sign", R.drawable.ic_info_sign);
        ICON_MAP.put("arrow-left", R.drawable.ic_arrow_left_white);

        ICON_MAP.put("arrow-right", R.drawable.ic_arrow_right);
        ICON_MAP.put("arrow-up", R.drawable.ic_arrow_top);
        ICON_MAP.put("arrow-down", R.drawable.ic_arrow_down);
        ICON_MAP.put("exclamation-sign", R.drawable.ic_exclamation_sign);

        ICON_MAP.put("gift", R.drawable.ic_gift);
        ICON_MAP.put("fire", R.drawable.ic_fire);
        ICON_MAP.put("random", R.drawable.ic_random);
        ICON_MAP.put("shopping-cart", R.drawable.ic_shopping_cart);

        ICON_MAP.put("bullhorn", R.drawable.ic_bullhorn);
        ICON_MAP.put("bell", R.drawable.ic_bell);
        ICON_MAP.put("thumbs-up", R.drawable.ic_thumbs_up);
        ICON_MAP.put("thumbs-down", R.drawable.ic_thumbs_down);

        ICON_MAP.put("wrench", R.drawable.ic_wrench);
        ICON_MAP.put("fullscreen", R.drawable.ic_fullscreen);
        ICON_MAP.put("phone", R.drawable.ic_phone);
        ICON_MAP.put("usd", R.drawable.ic_usd);
    }


    /**
     * Returns text as is, which stays empty for tabs built from a Type alone; those carry their
     * title in titleResId instead.
     */
    public String getTitle() {
        return this.text;
    }

    /**
     * The helpers below read each constant's array by position, so a new constant must list its
     * four ids in the order noted on tabId. Several constants share values, such as ITINERARY and
     * FLIGHT.
     */
    public enum Type {
        FEED(new int[]{R.id.tab_feed, R.drawable.ic_action_speaker_notes, R.string.md_speaker_notes, R.string.feedTitle}),
        EVENT(new int[]{R.id.tab_event, R.drawable.ic_action_action_event, R.string.md_event, R.string.eventInformation}),
        SCHEDULE(new int[]{R.id.tab_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.scheduleTitle}),
        MYSCHEDULE(new int[]{R.id.tab_my_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.myScheduleTitle}),
        GENERALSCHEDULE(new int[]{R.id.tab_general_schedule, R.drawable.ic_notification_event_note, R.string.md_event_note, R.string.generalScheduleTitle}),
        NETWORKING(new int[]{R.id.tab_networking, R.drawable.ic_social_people, R.string.md_people, R.string.peopleTitle}),
        NOTIFICATION(new int[]{R.id.tab_notifications, R.drawable.ic_social_public, R.string.md_public, R.string.newsTitle}),
        MORE(new int[]{R.id.tab_menu, R.drawable.ic_navigation_menu, R.string.md_menu, R.string.menuTitle}),
        SPEAKER(new int[]{R.id.tab_speaker, R.drawable.ic_assignment_ind_black_24dp, R.string.md_assignment_ind, R.string.Speaker}),
        SPONSOR(new int[]{R.id.tab_sponsor, R.drawable.ic_class_black_24dp, R.string.md_class, R.string.Sponsors}),
        PHOTO(new int[]{R.id.tab_photo, R.drawable.ic_perm_media_black_24dp, R.string.md_perm_media, R.string.Gallery}),
        MATERIAL(new int[]{R.id.tab_material, R.drawable.ic_folder_open_black_24dp, R.string.md_folder_open, R.string.Materials}),
        RANKING(new int[]{R.id.tab_ranking, R.drawable.ic_stars_black_24dp, R.string.md_stars, R.string.Ranking}),
        LODGING(new int[]{R.id.tab_lodging, R.drawable.ic_local_hotel_black_24dp, R.string.md_local_hotel, R.string.lodgingTitle}),
        ITINERARY(new int[]{R.id.tab_itinerary, R.drawable.ic_flight_black_24dp, R.string.md_flight, R.string.itineraryTitle}),
        FLIGHT(new int[]{R.id.tab_flight, R.drawable.ic_flight_black_24dp, R.string.md_flight, R.string.itineraryTitle}),
        DATACOLLECTOR(new int[]{R.id.tab_data_collector, R.drawable.ic_image_aspect_ratio_black_24dp, R.string.md_image_aspect_ratio, R.string.scanner}),
        CHECKIN(new int[]{R.id.tab_check_in, R.drawable.ic_swap_vertical_circle_black_24dp, R.string.md_print, R.string.accreditation}),
        LINK(new int[]{R.id.tab_link, R.drawable.ic_link_black_24dp, R.string.md_link, R.string.linkAccount}),
        LINK_2(new int[]{R.id.tab_link_2, R.drawable.ic_link_black_24dp, R.string.md_link, R.string.linkAccount}),
        LINK_3(new int[]{R.id.tab_link_3, R.drawable.ic_link_black_24dp, R.string.md_link, R.string.linkAccount}),
        LINK_4(new int[]{R.id.tab_link_4, R.drawable.ic_link_black_24dp, R.string.md_link, R.string.linkAccount}),
        FORM(new int[]{R.id.tab_form, R.drawable.ic_card_membership_black_24dp, R.string.md_wallet_membership,  R.string.prequalify}),
        ACCESSCONTROL(new int[]{R.id.tab_access_control, R.drawable.ic_swap_vertical_circle_black_24dp, R.string.md_swap_vert_circle, R.string.accessControl}),
        GAMIFICATION(new int[]{R.id.tab_gamification, R.drawable.ic_stars_black_24dp, R.string.md_assistant_photo, R.string.Missions}),
        SHUTTLE(new int[]{R.id.tab_shuttle, R.drawable.ic_directions_bus_black_24dp,  R.string.md_directions_bus, R.string.Shuttle}),
        OFFLINE_MANAGER(new int[]{R.id.offline_manager,  R.drawable.ic_folder_open_black_24dp, R.string.md_folder_open, R.string.offline_manager}),
        VOUCHER(new int[]{R.id.voucher,  R.drawable.ic_local_play_black_24dp, R.string.md_local_play, R.string.voucher}),
        EVENTLIST(new int[]{R.id.tab_event_list,  R.drawable.ic_action_action_event, R.string.md_event, R.string.tabEventList}),
        KIOSK(new int[]{R.id.tab_kiosk, R.drawable.ic_swap_vertical_circle_black_24dp, R.string.md_print, R.string.accreditation}),
        PROFILE(new int[]{R.id.tab_profile, R.drawable.ic_assignment_ind_black_24dp, R.string.md_assignment_ind, R.string.Profile});


        // {view id, drawable icon, icon font string, title string}
        private int[] tabId;

        private Type(int[] tabId) {
            this.tabId = tabId;
        }

        /**
         * Uppercases the ref with an English locale to reach the constant and returns its view id.
         * An unknown ref throws IllegalArgumentException from valueOf, and the three sibling
         * lookups behave the same way.
         */
        public static int findIdByTypeTab(String tab) {
            return valueOf(tab.toUpperCase((new Locale("en")))).tabId[0];
        }

        public static int findIconByTypeTab(String tab) {
            return valueOf(tab.toUpperCase((new Locale("en")))).tabId[1];
        }

        public static int findIconFontByTypeTab(String tab) {
            return valueOf(tab.toUpperCase((new Locale("en")))).tabId[2];
        }

        public static int findTitleByTypeTab(String tab) {
            return valueOf(tab.toUpperCase((new Locale("en")))).tabId[3];
        }

        public int getTabId() {
            return tabId[0];
        }

        /**
         * An explicit icon wins only if it is non-empty and present in ICON_MAP; otherwise the
         * Type's default drawable is used. For example, icon heart gives ic_heart, while an
         * unknown icon on a feed tab gives ic_action_speaker_notes.
         */
        public static int findIconForTab(Tab t) {
            if (!t.icon.isEmpty() && ICON_MAP.containsKey(t.icon)) {
                return ICON_MAP.get(t.icon);
            } else {

                return findIconByTypeTab(t.ref);
            }
        }

        /**
         * Matches the id against all four entries of every constant, not just the view id, and
         * returns the first constant in declaration order that contains it. A shared value such as
         * R.string.itineraryTitle therefore yields ITINERARY rather than FLIGHT, and an id found
         * nowhere yields MORE.
         */
        public static Type findTypeByTabId(int tabId) {
            for (Type type : Type.values()) {
                for (int value : type.tabId) {
                    if (value == tabId) {
                        return type;
                    }
                }
            }

            return MORE;
        }

    }

    /**
     * Maps a view id to its Type (MORE when unknown), lowercases the name to the ref format and
     * asks the tool for that tab.
     */
    public static Tab getTabForTabId(Tool tool, int tabId) {
        return tool.getTabForRef(Type.findTypeByTabId(tabId).name().toLowerCase(new Locale("en")));
    }

    /**
     * Uses the same lowercase ref format as the Type constructor, so the tool is queried with, for
     * example, myschedule for MYSCHEDULE.
     */
    public static Tab getTabForType(Tool tool, Type t) {
        return tool.getTabForRef(t.name().toLowerCase(new Locale("en")));
    }


}
