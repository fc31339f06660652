/*
 * Maps named drawable entries to int identifiers in public static final fields, with no methods.
 * All values share the upper half 0x7f08, and the low half increases down the declaration list.
 * Forty-six fields are blank finals assigned in the static initializer at the end. They are
 * interleaved with fields that carry their literal directly, so neighbors often differ in whether
 * callers see a compile-time constant or a value read at run time.
 */
package app.resources;

/**
 * Holds constants only, and nothing in the class reads them.
 */
public final class Drawables {

  /**
   * The static block sets this to 0x7f08000b, the lowest identifier here. As a blank final it is
   * read at run time rather than copied into callers.
   */
  public static final int abc_ab_share_pack_mtrl_alpha;
  /**
   * Literal-initialized, so referring classes copy 0x7f08000c when they are compiled. It sits
   * between 0x0b above and the blank abc_btn_borderless_material at 0x0d.
   */
  public static final int abc_action_bar_item_background_material = 0x7f08000c;
  /**
   * The next three are blank finals taking 0x7f08000d, 0x0e and 0x0f. abc_btn_check_to_on_mtrl_000
   * then resumes with the literal 0x7f080010.
   */
  public static final int abc_btn_borderless_material;
  public static final int abc_btn_check_material;
  public static final int abc_btn_check_material_anim;
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080010;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080011;
  /**
   * Four blank finals in a row get 0x7f080012 through 0x7f080015 from the static block. Unlike the
   * literal entries around them, they cannot serve as switch case labels.
   */
  public static final int abc_btn_colored_material;
  public static final int abc_btn_default_mtrl_shape;
  public static final int abc_btn_radio_material;
  public static final int abc_btn_radio_material_anim;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080016;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080017;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080018;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080019;
  /**
   * The three abc_cab_ entries are blank and get 0x7f08001a, 0x1b and 0x1c, right after the switch
   * frame at 0x7f080019.
   */
  public static final int abc_cab_background_internal_bg;
  public static final int abc_cab_background_top_material;
  public static final int abc_cab_background_top_mtrl_alpha;
  public static final int abc_control_background_material = 0x7f08001d;
  /**
   * Three more blanks, 0x7f08001e to 0x7f080020, follow abc_control_background_material at
   * 0x7f08001d.
   */
  public static final int abc_dialog_material_background;
  public static final int abc_edit_text_material;
  public static final int abc_ic_ab_back_material;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080021;
  public static final int abc_ic_clear_material = 0x7f080022;
  public static final int abc_ic_commit_search_api_mtrl_alpha;
  public static final int abc_ic_go_search_api_material = 0x7f080024;
  /**
   * Menu icons alternate between the two forms. Copy and cut are blank (0x25, 0x26), overflow is
   * the literal 0x27, and paste, selectall and share are blank again (0x28 to 0x2a).
   */
  public static final int abc_ic_menu_copy_mtrl_am_alpha;
  public static final int abc_ic_menu_cut_mtrl_alpha;
  public static final int abc_ic_menu_overflow_material = 0x7f080027;
  public static final int abc_ic_menu_paste_mtrl_am_alpha;
  public static final int abc_ic_menu_selectall_mtrl_alpha;
  public static final int abc_ic_menu_share_mtrl_alpha;
  public static final int abc_ic_search_api_material = 0x7f08002b;
  public static final int abc_ic_star_black_16dp = 0x7f08002c;
  public static final int abc_ic_star_black_36dp = 0x7f08002d;
  public static final int abc_ic_star_black_48dp = 0x7f08002e;
  public static final int abc_ic_star_half_black_16dp = 0x7f08002f;
  public static final int abc_ic_star_half_black_36dp = 0x7f080030;
  public static final int abc_ic_star_half_black_48dp = 0x7f080031;
  public static final int abc_ic_voice_search_api_material = 0x7f080032;
  public static final int abc_item_background_holo_dark = 0x7f080033;
  public static final int abc_item_background_holo_light = 0x7f080034;
  public static final int abc_list_divider_material = 0x7f080035;
  public static final int abc_list_divider_mtrl_alpha;
  public static final int abc_list_focused_holo = 0x7f080037;
  public static final int abc_list_longpressed_holo = 0x7f080038;
  public static final int abc_list_pressed_holo_dark = 0x7f080039;
  public static final int abc_list_pressed_holo_light = 0x7f08003a;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f08003b;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f08003c;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f08003d;
  public static final int abc_list_selector_disabled_holo_light = 0x7f08003e;
  public static final int abc_list_selector_holo_dark = 0x7f08003f;
  public static final int abc_list_selector_holo_light = 0x7f080040;
  /**
   * Five blanks, 0x7f080041 through 0x7f080045, continue straight after
   * abc_list_selector_holo_light at 0x7f080040.
   */
  public static final int abc_menu_hardkey_panel_mtrl_mult;
  public static final int abc_popup_background_mtrl_mult;
  public static final int abc_ratingbar_indicator_material;
  public static final int abc_ratingbar_material;
  public static final int abc_ratingbar_small_material;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080046;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080047;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080048;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080049;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f08004a;
  /**
   * The eight blanks from here to abc_tab_indicator_material take 0x7f08004b to 0x7f080052.
   * abc_tab_indicator_mtrl_alpha interrupts with the literal 0x7f080053, and the twelve blanks
   * after it resume at 0x54.
   */
  public static final int abc_seekbar_thumb_material;
  public static final int abc_seekbar_tick_mark_material;
  public static final int abc_seekbar_track_material;
  public static final int abc_spinner_mtrl_am_alpha;
  public static final int abc_spinner_textfield_background_material;
  public static final int abc_switch_thumb_material;
  public static final int abc_switch_track_mtrl_alpha;
  public static final int abc_tab_indicator_material;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080053;
  public static final int abc_text_cursor_material;
  public static final int abc_text_select_handle_left_mtrl_dark;
  public static final int abc_text_select_handle_left_mtrl_light;
  public static final int abc_text_select_handle_middle_mtrl_dark;
  public static final int abc_text_select_handle_middle_mtrl_light;
  public static final int abc_text_select_handle_right_mtrl_dark;
  public static final int abc_text_select_handle_right_mtrl_light;
  public static final int abc_textfield_activated_mtrl_alpha;
  public static final int abc_textfield_default_mtrl_alpha;
  public static final int abc_textfield_search_activated_mtrl_alpha;
  public static final int abc_textfield_search_default_mtrl_alpha;
  public static final int abc_textfield_search_material;
  /**
   * The next value, 0x7f080069, skips 0x61 through 0x68, which no field here holds.
   */
  public static final int abc_vector_test = 0x7f080060;
  public static final int btn_checkbox_checked_mtrl = 0x7f080069;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08006a;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f08006b;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08006c;
  /**
   * A second gap: 0x6d through 0x70 are not used by any field in this class.
   */
  public static final int btn_radio_off_mtrl = 0x7f080071;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080072;
  public static final int btn_radio_on_mtrl = 0x7f080073;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080074;
  /**
   * The low half leaps from 0x74 to 0x223. Also, 0x224, between this field and notification_bg,
   * belongs to no field.
   */
  public static final int notification_action_background = 0x7f080223;
  public static final int notification_bg = 0x7f080225;
  public static final int notification_bg_low = 0x7f080226;
  public static final int notification_bg_low_normal = 0x7f080227;
  public static final int notification_bg_low_pressed = 0x7f080228;
  public static final int notification_bg_normal = 0x7f080229;
  public static final int notification_bg_normal_pressed = 0x7f08022a;
  public static final int notification_icon_background = 0x7f08022b;
  public static final int notification_template_icon_bg = 0x7f08022c;
  public static final int notification_template_icon_low_bg = 0x7f08022d;
  public static final int notification_tile_bg = 0x7f08022e;
  public static final int notify_panel_notification_icon_bg = 0x7f08022f;
  /**
   * The two tooltip frames, 0x242 and 0x243, are the highest identifiers in the class.
   */
  public static final int tooltip_frame_dark = 0x7f080242;
  public static final int tooltip_frame_light = 0x7f080243;

  static {
    // Runs once on class initialization, and Java requires each blank final to be assigned here
    // exactly once. Adding a field without an initializer therefore needs a matching line in this
    // block. The assignments read nothing, so their order is free; they follow the declaration
    // order.
    abc_ab_share_pack_mtrl_alpha = 0x7f08000b;
    abc_btn_borderless_material = 0x7f08000d;
    abc_btn_check_material = 0x7f08000e;
    abc_btn_check_material_anim = 0x7f08000f;
    abc_btn_colored_material = 0x7f080012;
    abc_btn_default_mtrl_shape = 0x7f080013;
    abc_btn_radio_material = 0x7f080014;
    abc_btn_radio_material_anim = 0x7f080015;
    abc_cab_background_internal_bg = 0x7f08001a;
    abc_cab_background_top_material = 0x7f08001b;
    abc_cab_background_top_mtrl_alpha = 0x7f08001c;
    abc_dialog_material_background = 0x7f08001e;
    abc_edit_text_material = 0x7f08001f;
    abc_ic_ab_back_material = 0x7f080020;
    abc_ic_commit_search_api_mtrl_alpha = 0x7f080023;
    abc_ic_menu_copy_mtrl_am_alpha = 0x7f080025;
    abc_ic_menu_cut_mtrl_alpha = 0x7f080026;
    abc_ic_menu_paste_mtrl_am_alpha = 0x7f080028;
    abc_ic_menu_selectall_mtrl_alpha = 0x7f080029;
    abc_ic_menu_share_mtrl_alpha = 0x7f08002a;
    abc_list_divider_mtrl_alpha = 0x7f080036;
    abc_menu_hardkey_panel_mtrl_mult = 0x7f080041;
    abc_popup_background_mtrl_mult = 0x7f080042;
    abc_ratingbar_indicator_material = 0x7f080043;
    abc_ratingbar_material = 0x7f080044;
    abc_ratingbar_small_material = 0x7f080045;
    abc_seekbar_thumb_material = 0x7f08004b;
    abc_seekbar_tick_mark_material = 0x7f08004c;
    abc_seekbar_track_material = 0x7f08004d;
    abc_spinner_mtrl_am_alpha = 0x7f08004e;
    abc_spinner_textfield_background_material = 0x7f08004f;
    abc_switch_thumb_material = 0x7f080050;
    abc_switch_track_mtrl_alpha = 0x7f080051;
    abc_tab_indicator_material = 0x7f080052;
    abc_text_cursor_material = 0x7f080054;
    abc_text_select_handle_left_mtrl_dark = 0x7f080055;
    abc_text_select_handle_left_mtrl_light = 0x7f080056;
    abc_text_select_handle_middle_mtrl_dark = 0x7f080057;
    abc_text_select_handle_middle_mtrl_light = 0x7f080058;
    abc_text_select_handle_right_mtrl_dark = 0x7f080059;
    abc_text_select_handle_right_mtrl_light = 0x7f08005a;
    abc_textfield_activated_mtrl_alpha = 0x7f08005b;
    abc_textfield_default_mtrl_alpha = 0x7f08005c;
    abc_textfield_search_activated_mtrl_alpha = 0x7f08005d;
    abc_textfield_search_default_mtrl_alpha = 0x7f08005e;
    abc_textfield_search_material = 0x7f08005f;
  }
}
