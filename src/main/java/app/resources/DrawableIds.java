/*
 * Holds int identifiers as public static final fields of a single class, with no methods or
 * behaviour of its own; other code reads a field by name to get its number. Most fields are
 * compile-time constants set in their declarations, so the Java compiler copies their values into
 * any class that uses them. Four are blank finals filled in by the static initializer at the end,
 * and those are read from this class at run time. In declaration order each value is larger than
 * the one before, so no two fields share a value, but the sequence has gaps.
 */
package app.resources;

/**
 * Declared final, so no subclass can add or shadow identifiers. Every field is static, so callers
 * write DrawableIds.name and never need an instance.
 */
public final class DrawableIds {

    /**
     * First and smallest value. From here through abc_spinner_textfield_background_material the
     * values climb by exactly one per field: 63 fields take 2131230727 through 2131230789, since
     * 2131230789 - 2131230727 = 62.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    public static final int abc_btn_check_material_anim = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;
    public static final int abc_btn_colored_material = 2131230734;
    public static final int abc_btn_default_mtrl_shape = 2131230735;
    public static final int abc_btn_radio_material = 2131230736;
    public static final int abc_btn_radio_material_anim = 2131230737;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
    public static final int abc_cab_background_internal_bg = 2131230742;
    public static final int abc_cab_background_top_material = 2131230743;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;
    public static final int abc_control_background_material = 2131230745;
    public static final int abc_dialog_material_background = 2131230746;
    public static final int abc_edit_text_material = 2131230747;
    public static final int abc_ic_ab_back_material = 2131230748;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
    public static final int abc_ic_clear_material = 2131230750;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
    public static final int abc_ic_go_search_api_material = 2131230752;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_overflow_material = 2131230755;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
    public static final int abc_ic_search_api_material = 2131230759;
    public static final int abc_ic_voice_search_api_material = 2131230760;
    public static final int abc_item_background_holo_dark = 2131230761;
    public static final int abc_item_background_holo_light = 2131230762;
    public static final int abc_list_divider_material = 2131230763;
    public static final int abc_list_divider_mtrl_alpha = 2131230764;
    public static final int abc_list_focused_holo = 2131230765;
    public static final int abc_list_longpressed_holo = 2131230766;
    public static final int abc_list_pressed_holo_dark = 2131230767;
    public static final int abc_list_pressed_holo_light = 2131230768;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230769;
    public static final int abc_list_selector_background_transition_holo_light = 2131230770;
    public static final int abc_list_selector_disabled_holo_dark = 2131230771;
    public static final int abc_list_selector_disabled_holo_light = 2131230772;
    public static final int abc_list_selector_holo_dark = 2131230773;
    public static final int abc_list_selector_holo_light = 2131230774;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230775;
    public static final int abc_popup_background_mtrl_mult = 2131230776;
    public static final int abc_ratingbar_indicator_material = 2131230777;
    public static final int abc_ratingbar_material = 2131230778;
    public static final int abc_ratingbar_small_material = 2131230779;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230780;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230781;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230782;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230783;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230784;
    public static final int abc_seekbar_thumb_material = 2131230785;
    public static final int abc_seekbar_tick_mark_material = 2131230786;
    public static final int abc_seekbar_track_material = 2131230787;
    public static final int abc_spinner_mtrl_am_alpha = 2131230788;
    public static final int abc_spinner_textfield_background_material = 2131230789;
    /**
     * The run breaks here. The previous field is 2131230789 and this one is 2131230792, so
     * 2131230790 and 2131230791 belong to no field of this class. Code must not derive one
     * identifier from another by adding an offset across such a break.
     */
    public static final int abc_switch_thumb_material = 2131230792;
    public static final int abc_switch_track_mtrl_alpha = 2131230793;
    public static final int abc_tab_indicator_material = 2131230794;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
    public static final int abc_text_cursor_material = 2131230796;
    /**
     * Another break: abc_text_cursor_material is 2131230796 and this field is 2131230800, so three
     * values are skipped.
     */
    public static final int abc_textfield_activated_mtrl_alpha = 2131230800;
    public static final int abc_textfield_default_mtrl_alpha = 2131230801;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230802;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230803;
    public static final int abc_textfield_search_material = 2131230804;
    public static final int abc_vector_test = 2131230805;
    /**
     * A larger jump, from 2131230805 to 2131230842. The btn_ fields then come in two runs of four,
     * 2131230842 to 2131230845 and 2131230853 to 2131230856.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230842;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230843;
    public static final int btn_checkbox_unchecked_mtrl = 2131230844;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230845;
    public static final int btn_radio_off_mtrl = 2131230853;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230854;
    public static final int btn_radio_on_mtrl = 2131230855;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230856;
    /**
     * The ic_ fields run from 2131230990 to 2131231265, with gaps between their subgroups; for
     * example, 2131230991 is followed by 2131231003 at ic_checked_checkbox.
     */
    public static final int ic_audiotrack_dark = 2131230990;
    public static final int ic_audiotrack_light = 2131230991;
    public static final int ic_checked_checkbox = 2131231003;
    public static final int ic_dialog_close_dark = 2131231014;
    public static final int ic_dialog_close_light = 2131231015;
    /**
     * ic_group_collapse_00 to _15 are sixteen consecutive values, 2131231033 to 2131231048, so
     * frame n is 2131231033 + n inside this run. For n = 7 that gives 2131231040, which matches
     * ic_group_collapse_07. The arithmetic holds only within the run.
     */
    public static final int ic_group_collapse_00 = 2131231033;
    public static final int ic_group_collapse_01 = 2131231034;
    public static final int ic_group_collapse_02 = 2131231035;
    public static final int ic_group_collapse_03 = 2131231036;
    public static final int ic_group_collapse_04 = 2131231037;
    public static final int ic_group_collapse_05 = 2131231038;
    public static final int ic_group_collapse_06 = 2131231039;
    public static final int ic_group_collapse_07 = 2131231040;
    public static final int ic_group_collapse_08 = 2131231041;
    public static final int ic_group_collapse_09 = 2131231042;
    public static final int ic_group_collapse_10 = 2131231043;
    public static final int ic_group_collapse_11 = 2131231044;
    public static final int ic_group_collapse_12 = 2131231045;
    public static final int ic_group_collapse_13 = 2131231046;
    public static final int ic_group_collapse_14 = 2131231047;
    public static final int ic_group_collapse_15 = 2131231048;
    /**
     * ic_group_expand_00 starts one past ic_group_collapse_15, and its sixteen frames take
     * 2131231049 to 2131231064. Frame n is 2131231049 + n, so frame 15 is 2131231064.
     */
    public static final int ic_group_expand_00 = 2131231049;
    public static final int ic_group_expand_01 = 2131231050;
    public static final int ic_group_expand_02 = 2131231051;
    public static final int ic_group_expand_03 = 2131231052;
    public static final int ic_group_expand_04 = 2131231053;
    public static final int ic_group_expand_05 = 2131231054;
    public static final int ic_group_expand_06 = 2131231055;
    public static final int ic_group_expand_07 = 2131231056;
    public static final int ic_group_expand_08 = 2131231057;
    public static final int ic_group_expand_09 = 2131231058;
    public static final int ic_group_expand_10 = 2131231059;
    public static final int ic_group_expand_11 = 2131231060;
    public static final int ic_group_expand_12 = 2131231061;
    public static final int ic_group_expand_13 = 2131231062;
    public static final int ic_group_expand_14 = 2131231063;
    public static final int ic_group_expand_15 = 2131231064;
    /**
     * Six fields, 2131231082 to 2131231087, alternating dark then light for pause, play and stop,
     * so each light value is its dark value plus one.
     */
    public static final int ic_media_pause_dark = 2131231082;
    public static final int ic_media_pause_light = 2131231083;
    public static final int ic_media_play_dark = 2131231084;
    public static final int ic_media_play_light = 2131231085;
    public static final int ic_media_stop_dark = 2131231086;
    public static final int ic_media_stop_light = 2131231087;
    /**
     * The connected frames interleave dark and light: frame n dark is 2131231091 + 2n, and light
     * is one more. For n = 30, dark is 2131231091 + 60 = 2131231151 and light is 2131231152,
     * matching the last pair. Frames 00 to 30 make 31 pairs, or 62 fields.
     */
    public static final int ic_mr_button_connected_00_dark = 2131231091;
    public static final int ic_mr_button_connected_00_light = 2131231092;
    public static final int ic_mr_button_connected_01_dark = 2131231093;
    public static final int ic_mr_button_connected_01_light = 2131231094;
    public static final int ic_mr_button_connected_02_dark = 2131231095;
    public static final int ic_mr_button_connected_02_light = 2131231096;
    public static final int ic_mr_button_connected_03_dark = 2131231097;
    public static final int ic_mr_button_connected_03_light = 2131231098;
    public static final int ic_mr_button_connected_04_dark = 2131231099;
    public static final int ic_mr_button_connected_04_light = 2131231100;
    public static final int ic_mr_button_connected_05_dark = 2131231101;
    public static final int ic_mr_button_connected_05_light = 2131231102;
    public static final int ic_mr_button_connected_06_dark = 2131231103;
    public static final int ic_mr_button_connected_06_light = 2131231104;
    public static final int ic_mr_button_connected_07_dark = 2131231105;
    public static final int ic_mr_button_connected_07_light = 2131231106;
    public static final int ic_mr_button_connected_08_dark = 2131231107;
    public static final int ic_mr_button_connected_08_light = 2131231108;
    public static final int ic_mr_button_connected_09_dark = 2131231109;
    public static final int ic_mr_button_connected_09_light = 2131231110;
    public static final int ic_mr_button_connected_10_dark = 2131231111;
    public static final int ic_mr_button_connected_10_light = 2131231112;
    public static final int ic_mr_button_connected_11_dark = 2131231113;
    public static final int ic_mr_button_connected_11_light = 2131231114;
    public static final int ic_mr_button_connected_12_dark = 2131231115;
    public static final int ic_mr_button_connected_12_light = 2131231116;
    public static final int ic_mr_button_connected_13_dark = 2131231117;
    public static final int ic_mr_button_connected_13_light = 2131231118;
    public static final int ic_mr_button_connected_14_dark = 2131231119;
    public static final int ic_mr_button_connected_14_light = 2131231120;
    public static final int ic_mr_button_connected_15_dark = 2131231121;
    public static final int ic_mr_button_connected_15_light = 2131231122;
    public static final int ic_mr_button_connected_16_dark = 2131231123;
    public static final int ic_mr_button_connected_16_light = 2131231124;
    public static final int ic_mr_button_connected_17_dark = 2131231125;
    public static final int ic_mr_button_connected_17_light = 2131231126;
    public static final int ic_mr_button_connected_18_dark = 2131231127;
    public static final int ic_mr_button_connected_18_light = 2131231128;
    public static final int ic_mr_button_connected_19_dark = 2131231129;
    public static final int ic_mr_button_connected_19_light = 2131231130;
    public static final int ic_mr_button_connected_20_dark = 2131231131;
    public static final int ic_mr_button_connected_20_light = 2131231132;
    public static final int ic_mr_button_connected_21_dark = 2131231133;
    public static final int ic_mr_button_connected_21_light = 2131231134;
    public static final int ic_mr_button_connected_22_dark = 2131231135;
    public static final int ic_mr_button_connected_22_light = 2131231136;
    public static final int ic_mr_button_connected_23_dark = 2131231137;
    public static final int ic_mr_button_connected_23_light = 2131231138;
    public static final int ic_mr_button_connected_24_dark = 2131231139;
    public static final int ic_mr_button_connected_24_light = 2131231140;
    public static final int ic_mr_button_connected_25_dark = 2131231141;
    public static final int ic_mr_button_connected_25_light = 2131231142;
    public static final int ic_mr_button_connected_26_dark = 2131231143;
    public static final int ic_mr_button_connected_26_light = 2131231144;
    public static final int ic_mr_button_connected_27_dark = 2131231145;
    public static final int ic_mr_button_connected_27_light = 2131231146;
    public static final int ic_mr_button_connected_28_dark = 2131231147;
    public static final int ic_mr_button_connected_28_light = 2131231148;
    public static final int ic_mr_button_connected_29_dark = 2131231149;
    public static final int ic_mr_button_connected_29_light = 2131231150;
    public static final int ic_mr_button_connected_30_dark = 2131231151;
    public static final int ic_mr_button_connected_30_light = 2131231152;
    /**
     * The connecting frames follow with no gap and the same layout from 2131231153. Frame n dark
     * is 2131231153 + 2n, so frame 30 dark is 2131231213 and light is 2131231214.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131231153;
    public static final int ic_mr_button_connecting_00_light = 2131231154;
    public static final int ic_mr_button_connecting_01_dark = 2131231155;
    public static final int ic_mr_button_connecting_01_light = 2131231156;
    public static final int ic_mr_button_connecting_02_dark = 2131231157;
    public static final int ic_mr_button_connecting_02_light = 2131231158;
    public static final int ic_mr_button_connecting_03_dark = 2131231159;
    public static final int ic_mr_button_connecting_03_light = 2131231160;
    public static final int ic_mr_button_connecting_04_dark = 2131231161;
    public static final int ic_mr_button_connecting_04_light = 2131231162;
    public static final int ic_mr_button_connecting_05_dark = 2131231163;
    public static final int ic_mr_button_connecting_05_light = 2131231164;
    public static final int ic_mr_button_connecting_06_dark = 2131231165;
    public static final int ic_mr_button_connecting_06_light = 2131231166;
    public static final int ic_mr_button_connecting_07_dark = 2131231167;
    public static final int ic_mr_button_connecting_07_light = 2131231168;
    public static final int ic_mr_button_connecting_08_dark = 2131231169;
    public static final int ic_mr_button_connecting_08_light = 2131231170;
    public static final int ic_mr_button_connecting_09_dark = 2131231171;
    public static final int ic_mr_button_connecting_09_light = 2131231172;
    public static final int ic_mr_button_connecting_10_dark = 2131231173;
    public static final int ic_mr_button_connecting_10_light = 2131231174;
    public static final int ic_mr_button_connecting_11_dark = 2131231175;
    public static final int ic_mr_button_connecting_11_light = 2131231176;
    public static final int ic_mr_button_connecting_12_dark = 2131231177;
    public static final int ic_mr_button_connecting_12_light = 2131231178;
    public static final int ic_mr_button_connecting_13_dark = 2131231179;
    public static final int ic_mr_button_connecting_13_light = 2131231180;
    public static final int ic_mr_button_connecting_14_dark = 2131231181;
    public static final int ic_mr_button_connecting_14_light = 2131231182;
    public static final int ic_mr_button_connecting_15_dark = 2131231183;
    public static final int ic_mr_button_connecting_15_light = 2131231184;
    public static final int ic_mr_button_connecting_16_dark = 2131231185;
    public static final int ic_mr_button_connecting_16_light = 2131231186;
    public static final int ic_mr_button_connecting_17_dark = 2131231187;
    public static final int ic_mr_button_connecting_17_light = 2131231188;
    public static final int ic_mr_button_connecting_18_dark = 2131231189;
    public static final int ic_mr_button_connecting_18_light = 2131231190;
    public static final int ic_mr_button_connecting_19_dark = 2131231191;
    public static final int ic_mr_button_connecting_19_light = 2131231192;
    public static final int ic_mr_button_connecting_20_dark = 2131231193;
    public static final int ic_mr_button_connecting_20_light = 2131231194;
    public static final int ic_mr_button_connecting_21_dark = 2131231195;
    public static final int ic_mr_button_connecting_21_light = 2131231196;
    public static final int ic_mr_button_connecting_22_dark = 2131231197;
    public static final int ic_mr_button_connecting_22_light = 2131231198;
    public static final int ic_mr_button_connecting_23_dark = 2131231199;
    public static final int ic_mr_button_connecting_23_light = 2131231200;
    public static final int ic_mr_button_connecting_24_dark = 2131231201;
    public static final int ic_mr_button_connecting_24_light = 2131231202;
    public static final int ic_mr_button_connecting_25_dark = 2131231203;
    public static final int ic_mr_button_connecting_25_light = 2131231204;
    public static final int ic_mr_button_connecting_26_dark = 2131231205;
    public static final int ic_mr_button_connecting_26_light = 2131231206;
    public static final int ic_mr_button_connecting_27_dark = 2131231207;
    public static final int ic_mr_button_connecting_27_light = 2131231208;
    public static final int ic_mr_button_connecting_28_dark = 2131231209;
    public static final int ic_mr_button_connecting_28_light = 2131231210;
    public static final int ic_mr_button_connecting_29_dark = 2131231211;
    public static final int ic_mr_button_connecting_29_light = 2131231212;
    public static final int ic_mr_button_connecting_30_dark = 2131231213;
    public static final int ic_mr_button_connecting_30_light = 2131231214;
    /**
     * The remaining ic_mr_button fields continue without a gap from 2131231215 to 2131231219.
     * After ic_mr_button_grey the values jump to 2131231255.
     */
    public static final int ic_mr_button_disabled_dark = 2131231215;
    public static final int ic_mr_button_disabled_light = 2131231216;
    public static final int ic_mr_button_disconnected_dark = 2131231217;
    public static final int ic_mr_button_disconnected_light = 2131231218;
    public static final int ic_mr_button_grey = 2131231219;
    public static final int ic_unchecked_checkbox = 2131231255;
    public static final int ic_vol_mute = 2131231258;
    public static final int ic_vol_type_speaker_dark = 2131231259;
    public static final int ic_vol_type_speaker_group_dark = 2131231260;
    public static final int ic_vol_type_speaker_group_light = 2131231261;
    public static final int ic_vol_type_speaker_light = 2131231262;
    public static final int ic_vol_type_tv_dark = 2131231263;
    public static final int ic_vol_type_tv_light = 2131231264;
    public static final int ic_vol_unmute = 2131231265;
    /**
     * The mr_ fields span 2131231290 to 2131231317 with no gap. That span includes the four fields
     * assigned in the static block, whose values slot into the run at 2131231298, 2131231300,
     * 2131231308 and 2131231309.
     */
    public static final int mr_button_connected_dark = 2131231290;
    public static final int mr_button_connected_light = 2131231291;
    public static final int mr_button_connecting_dark = 2131231292;
    public static final int mr_button_connecting_light = 2131231293;
    public static final int mr_button_dark = 2131231294;
    public static final int mr_button_dark_static = 2131231295;
    public static final int mr_button_light = 2131231296;
    public static final int mr_button_light_static = 2131231297;
    /**
     * Blank final: it has no initializer here, so it is not a constant variable, and the compiler
     * does not copy its value into other classes. Reading it loads this class and yields the value
     * set by the static block, 2131231298. Because it is not a constant expression, it cannot
     * serve as a case label in a switch or as an annotation argument.
     */
    public static final int mr_cast_checkbox;
    public static final int mr_cast_group_seekbar_track = 2131231299;
    /**
     * Also a blank final, set to 2131231300 in the static block. Like mr_cast_checkbox, it is read
     * from this class at run time rather than inlined into callers.
     */
    public static final int mr_cast_mute_button;
    public static final int mr_cast_route_seekbar_track = 2131231301;
    public static final int mr_cast_stop = 2131231302;
    public static final int mr_cast_thumb = 2131231303;
    public static final int mr_dialog_close_dark = 2131231304;
    public static final int mr_dialog_close_light = 2131231305;
    public static final int mr_dialog_material_background_dark = 2131231306;
    public static final int mr_dialog_material_background_light = 2131231307;
    /**
     * This field and mr_group_expand are blank finals as well, set to 2131231308 and 2131231309 in
     * the static block, right after mr_dialog_material_background_light at 2131231307.
     */
    public static final int mr_group_collapse;
    public static final int mr_group_expand;
    /**
     * Values resume at 2131231310 and rise by one through mr_vol_type_audiotrack_light at
     * 2131231317.
     */
    public static final int mr_media_pause_dark = 2131231310;
    public static final int mr_media_pause_light = 2131231311;
    public static final int mr_media_play_dark = 2131231312;
    public static final int mr_media_play_light = 2131231313;
    public static final int mr_media_stop_dark = 2131231314;
    public static final int mr_media_stop_light = 2131231315;
    public static final int mr_vol_type_audiotrack_dark = 2131231316;
    public static final int mr_vol_type_audiotrack_light = 2131231317;

    /**
     * The notification fields are twelve consecutive values, 2131231328 to 2131231339, after a gap
     * of ten values following 2131231317.
     */
    public static final int notification_action_background=2131231328;
    public static final int notification_bg=2131231329;
    public static final int notification_bg_low=2131231330;
    public static final int notification_bg_low_normal=2131231331;
    public static final int notification_bg_low_pressed=2131231332;
    public static final int notification_bg_normal=2131231333;
    public static final int notification_bg_normal_pressed=2131231334;
    public static final int notification_icon_background=2131231335;
    public static final int notification_template_icon_bg=2131231336;
    public static final int notification_template_icon_low_bg=2131231337;
    public static final int notification_tile_bg=2131231338;
    public static final int notify_panel_notification_icon_bg=2131231339;

    /**
     * The last two fields, 2131231397 and 2131231398, hold the largest values in the class.
     */
    public static final int tooltip_frame_dark=2131231397;
    public static final int tooltip_frame_light=2131231398;

    static {
        // Each blank final field must be assigned exactly once here. Dropping one of these
        // assignments, or assigning a field twice, is a compile error. The block runs once, during
        // class initialization. The first read of any of these four fields triggers that
        // initialization, whereas reading a constant field does not, because its value is already
        // copied into the caller.
        mr_cast_checkbox = 2131231298;
        // 2131231300 fits between mr_cast_group_seekbar_track at 2131231299 and
        // mr_cast_route_seekbar_track at 2131231301, keeping values rising in declaration order.
        mr_cast_mute_button = 2131231300;
        // The order of these four assignments does not matter, since each sets a different field
        // to a literal and none reads another.
        mr_group_collapse = 2131231308;
        mr_group_expand = 2131231309;
    }
}
