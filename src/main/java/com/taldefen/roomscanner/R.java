package com.taldefen.roomscanner;

public final class R {
  private R() {}

  public static final class color {

    private color() {}

    public static int colorAccent = 0x7f050029;

    public static int colorPrimary = 0x7f05002a;

    public static int colorPrimaryDark = 0x7f05002b;

    public static int ic_launcher_background = 0x7f050036;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070057;
  }

  public static final class id {

    private id() {}

    public static int anchor_size_edit = 0x7f080040;

    public static int anchor_spinner = 0x7f080041;

    public static int ar_gl_view = 0x7f080042;

    public static int ar_hint = 0x7f080043;

    public static int ar_readout = 0x7f080044;

    public static int ar_status = 0x7f080045;

    public static int btn_add_bed = 0x7f08004a;

    public static int btn_add_custom = 0x7f08004b;

    public static int btn_add_sofa = 0x7f08004c;

    public static int btn_add_table = 0x7f08004d;

    public static int btn_add_toilet = 0x7f08004e;

    public static int btn_add_tub = 0x7f08004f;

    public static int btn_add_vanity = 0x7f080050;

    public static int btn_anchor_set = 0x7f080051;

    public static int btn_ar_clear = 0x7f080052;

    public static int btn_ar_mode = 0x7f080053;

    public static int btn_ar_save = 0x7f080054;

    public static int btn_ar_undo = 0x7f080055;

    public static int btn_design_apply_size = 0x7f080056;

    public static int btn_design_delete = 0x7f080057;

    public static int btn_design_duplicate = 0x7f080058;

    public static int btn_design_load = 0x7f080059;

    public static int btn_design_new = 0x7f08005a;

    public static int btn_design_rotate = 0x7f08005b;

    public static int btn_design_save = 0x7f08005c;

    public static int btn_pano_mode = 0x7f08005d;

    public static int btn_pano_next = 0x7f08005e;

    public static int btn_pano_prev = 0x7f08005f;

    public static int btn_pano_reload = 0x7f080060;

    public static int btn_photo_calibrate = 0x7f080061;

    public static int btn_photo_clear = 0x7f080062;

    public static int btn_photo_lasso = 0x7f080063;

    public static int btn_photo_measure = 0x7f080064;

    public static int btn_photo_new_walk = 0x7f080065;

    public static int btn_photo_outline = 0x7f080066;

    public static int btn_photo_pick = 0x7f080067;

    public static int btn_photo_save = 0x7f080068;

    public static int btn_photo_take = 0x7f080069;

    public static int btn_photo_undo = 0x7f08006a;

    public static int btn_saved_delete = 0x7f08006b;

    public static int btn_saved_design = 0x7f08006c;

    public static int design_edit_panel = 0x7f080079;

    public static int design_length_edit = 0x7f08007a;

    public static int design_plan = 0x7f08007b;

    public static int design_room_name = 0x7f08007c;

    public static int design_status = 0x7f08007d;

    public static int design_swatches = 0x7f08007e;

    public static int design_width_edit = 0x7f08007f;

    public static int fragment_container = 0x7f080087;

    public static int pano_frame_label = 0x7f0800a1;

    public static int pano_hint = 0x7f0800a2;

    public static int pano_hint_bottom = 0x7f0800a3;

    public static int pano_room_spinner = 0x7f0800a4;

    public static int pano_shot_view = 0x7f0800a5;

    public static int pano_status = 0x7f0800a6;

    public static int pano_view = 0x7f0800a7;

    public static int photo_overlay = 0x7f0800a9;

    public static int photo_readout = 0x7f0800aa;

    public static int photo_walk_status = 0x7f0800ab;

    public static int room_type_spinner = 0x7f0800b1;

    public static int saved_empty = 0x7f0800b2;

    public static int saved_list = 0x7f0800b3;

    public static int saved_summary = 0x7f0800b4;

    public static int tab_design = 0x7f0800d1;

    public static int tab_pano = 0x7f0800d2;

    public static int tab_photo = 0x7f0800d3;

    public static int tab_saved = 0x7f0800d4;

    public static int tab_scan = 0x7f0800d5;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 0x7f0b001d;

    public static int fragment_ar = 0x7f0b001f;

    public static int fragment_design = 0x7f0b0020;

    public static int fragment_pano = 0x7f0b0021;

    public static int fragment_photo = 0x7f0b0022;

    public static int fragment_saved = 0x7f0b0023;

    public static int item_saved = 0x7f0b0024;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {

    private string() {}

    public static int add_bed = 0x7f0e0020;

    public static int add_custom = 0x7f0e0021;

    public static int add_sofa = 0x7f0e0022;

    public static int add_table = 0x7f0e0023;

    public static int add_toilet = 0x7f0e0024;

    public static int add_tub = 0x7f0e0025;

    public static int add_vanity = 0x7f0e0026;

    public static int anchor_size_hint = 0x7f0e0027;

    public static int app_name = 0x7f0e0029;

    public static int ar_hint_distance = 0x7f0e002a;

    public static int ar_hint_room = 0x7f0e002b;

    public static int ar_mode_distance = 0x7f0e002c;

    public static int ar_mode_room = 0x7f0e002d;

    public static int ar_no_camera = 0x7f0e002e;

    public static int ar_no_surface = 0x7f0e002f;

    public static int ar_readout_area = 0x7f0e0030;

    public static int ar_readout_corners = 0x7f0e0031;

    public static int ar_readout_distance = 0x7f0e0032;

    public static int ar_readout_empty = 0x7f0e0033;

    public static int ar_readout_one_point = 0x7f0e0034;

    public static int ar_readout_perimeter = 0x7f0e0035;

    public static int ar_ready = 0x7f0e0036;

    public static int ar_save_too_few = 0x7f0e0037;

    public static int ar_searching = 0x7f0e0038;

    public static int ar_unavailable = 0x7f0e0039;

    public static int ar_unavailable_hint = 0x7f0e003a;

    public static int ar_unsupported = 0x7f0e003b;

    public static int btn_apply_size = 0x7f0e003c;

    public static int btn_calibrate = 0x7f0e003d;

    public static int btn_clear = 0x7f0e003e;

    public static int btn_delete = 0x7f0e003f;

    public static int btn_design = 0x7f0e0040;

    public static int btn_duplicate = 0x7f0e0041;

    public static int btn_lasso = 0x7f0e0042;

    public static int btn_load_room = 0x7f0e0043;

    public static int btn_measure = 0x7f0e0044;

    public static int btn_new_room = 0x7f0e0045;

    public static int btn_new_walk = 0x7f0e0046;

    public static int btn_outline = 0x7f0e0047;

    public static int btn_pick_photo = 0x7f0e0048;

    public static int btn_rotate = 0x7f0e0049;

    public static int btn_save = 0x7f0e004a;

    public static int btn_save_design = 0x7f0e004b;

    public static int btn_set = 0x7f0e004c;

    public static int btn_take_photo = 0x7f0e004d;

    public static int btn_undo = 0x7f0e004e;

    public static int design_bad_size = 0x7f0e004f;

    public static int design_hint = 0x7f0e0050;

    public static int design_length_hint = 0x7f0e0051;

    public static int design_load_title = 0x7f0e0052;

    public static int design_loaded = 0x7f0e0053;

    public static int design_new_hint = 0x7f0e0054;

    public static int design_no_room = 0x7f0e0055;

    public static int design_no_rooms = 0x7f0e0056;

    public static int design_saved = 0x7f0e0057;

    public static int design_selected = 0x7f0e0058;

    public static int design_width_hint = 0x7f0e0059;

    public static int ok = 0x7f0e005a;

    public static int pano_frame = 0x7f0e005b;

    public static int pano_free = 0x7f0e005c;

    public static int pano_hint = 0x7f0e005d;

    public static int pano_mode_model = 0x7f0e005e;

    public static int pano_mode_photos = 0x7f0e005f;

    public static int pano_next = 0x7f0e0060;

    public static int pano_no_room = 0x7f0e0061;

    public static int pano_photo_frame = 0x7f0e0062;

    public static int pano_photo_hint = 0x7f0e0063;

    public static int pano_photo_objects = 0x7f0e0064;

    public static int pano_prev = 0x7f0e0065;

    public static int pano_reload = 0x7f0e0066;

    public static int pano_room = 0x7f0e0067;

    public static int pano_status = 0x7f0e0068;

    public static int photo_anchor_candidate = 0x7f0e0069;

    public static int photo_anchor_found = 0x7f0e006a;

    public static int photo_anchor_not_found = 0x7f0e006b;

    public static int photo_capture_fail = 0x7f0e006c;

    public static int photo_chain_no_match = 0x7f0e006d;

    public static int photo_chain_tap = 0x7f0e006e;

    public static int photo_chained = 0x7f0e006f;

    public static int photo_detecting = 0x7f0e0070;

    public static int photo_lasso_done = 0x7f0e0071;

    public static int photo_lasso_need_cal = 0x7f0e0072;

    public static int photo_load_fail = 0x7f0e0073;

    public static int photo_measure_line = 0x7f0e0074;

    public static int photo_need_camera_perm = 0x7f0e0075;

    public static int photo_new_room = 0x7f0e0076;

    public static int photo_new_walk_started = 0x7f0e0077;

    public static int photo_no_cal = 0x7f0e0078;

    public static int photo_no_camera_app = 0x7f0e0079;

    public static int photo_no_photo = 0x7f0e007a;

    public static int photo_note = 0x7f0e007b;

    public static int photo_objects_stored = 0x7f0e007c;

    public static int photo_outline_area = 0x7f0e007d;

    public static int photo_outline_perimeter = 0x7f0e007e;

    public static int photo_restored = 0x7f0e007f;

    public static int photo_room_type = 0x7f0e0080;

    public static int photo_save_need = 0x7f0e0081;

    public static int photo_save_need_points = 0x7f0e0082;

    public static int photo_save_where = 0x7f0e0083;

    public static int photo_scale_simple = 0x7f0e0084;

    public static int photo_tap_one_more = 0x7f0e0085;

    public static int photo_walk_status = 0x7f0e0086;

    public static int photo_walk_status_new = 0x7f0e0087;

    public static int roll_confirm_msg = 0x7f0e0088;

    public static int roll_confirm_title = 0x7f0e0089;

    public static int roll_invalid = 0x7f0e008a;

    public static int roll_saved = 0x7f0e008b;

    public static int saved_area = 0x7f0e008c;

    public static int saved_deleted = 0x7f0e008d;

    public static int saved_empty = 0x7f0e008e;

    public static int saved_items = 0x7f0e008f;

    public static int saved_measurements = 0x7f0e0090;

    public static int saved_perimeter = 0x7f0e0091;

    public static int saved_room = 0x7f0e0092;

    public static int tab_design = 0x7f0e0095;

    public static int tab_pano = 0x7f0e0096;

    public static int tab_photo = 0x7f0e0097;

    public static int tab_saved = 0x7f0e0098;

    public static int tab_scan = 0x7f0e0099;

    public static int use_default = 0x7f0e009a;
  }

  public static final class style {

    private style() {}

    public static int Theme_RoomScanner = 0x7f0f010a;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
