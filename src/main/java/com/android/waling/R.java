package com.android.waling;

public final class R {
   private R() {}

   public static final class anim {
      public static int fade_in = 2131623964;
      public static int fade_out = 2131623965;
      public static int keyboard_in = 2131623967;
      public static int keyboard_out = 2131623968;
      public static int scale_in = 2131623984;
      public static int scale_out = 2131623985;

      private anim() {
      }
   }

   public static final class color {
      public static int background_gray = 2131034143;
      public static int black = 2131034146;
      public static int chip_background_selector = 2131034161;
      public static int model_background = 2131034806;
      public static int on_surface = 2131034864;
      public static int outline_variant = 2131034865;
      public static int pink_highlight = 2131034866;
      public static int policy_link_color = 2131034867;
      public static int primary = 2131034868;
      public static int primary_text = 2131034873;
      public static int purple_200 = 2131034878;
      public static int purple_500 = 2131034879;
      public static int purple_700 = 2131034880;
      public static int secondary_text = 2131034883;
      public static int secondary_text_selector = 2131034888;
      public static int surface = 2131034889;
      public static int surface_container = 2131034890;
      public static int surface_variant = 2131034891;
      public static int teal_200 = 2131034898;
      public static int teal_700 = 2131034899;
      public static int white = 2131034904;
      public static int yellow = 2131034905;

      private color() {}
   }

   public static final class dimen {
      public static int activity_horizontal_margin = 2131099729;
      public static int activity_vertical_margin = 2131099730;
      public static int margin_large = 2131100189;
      public static int margin_medium = 2131100190;
      public static int margin_small = 2131100191;
      public static int next_button_margin = 2131100426;
      public static int next_button_size = 2131100427;
      public static int padding_large = 2131100443;
      public static int padding_medium = 2131100444;
      public static int padding_small = 2131100445;
      public static int secondary_tab_padding_horizontal = 2131100446;

      private dimen() {}
   }

   public static final class drawable {
      public static int brightness_seekbar_track = 2131165306;
      public static int color_wheel_button_background = 2131165315;
      public static int hue_seekbar_track = 2131165321;
      public static int ic_add = 2131165322;
      public static int ic_arrow_right = 2131165324;
      public static int ic_avatar_placeholder = 2131165325;
      public static int ic_back = 2131165326;
      public static int ic_back_write = 2131165327;
      public static int ic_cancel = 2131165334;
      public static int ic_close = 2131165337;
      public static int ic_color_wheel = 2131165338;
      public static int ic_edit = 2131165339;
      public static int ic_history = 2131165340;
      public static int ic_launcher_background = 2131165342;
      public static int ic_launcher_foreground = 2131165343;
      public static int ic_list = 2131165344;
      public static int ic_menu_moreoverflow_normal_holo_dark = 2131165348;
      public static int ic_park_down = 2131165353;
      public static int material_item_border_selector = 2131165376;
      public static int rounded_button_background = 2131165428;
      public static int rounded_button_qq = 2131165429;
      public static int rounded_button_wechat = 2131165430;
      public static int rounded_dialog_background = 2131165431;
      public static int rounded_edit_text = 2131165432;
      public static int rounded_square_background = 2131165433;
      public static int rounded_text_display = 2131165434;
      public static int saturation_seekbar_track = 2131165435;
      public static int seekbar_thumb = 2131165436;

      private drawable() {}
   }

   public static final class id {
      public static int activity_attach = 2131230789;
      public static int activity_create = 2131230791;
      public static int avatarImage = 2131230807;
      public static int backButton = 2131230808;
      public static int back_button = 2131230809;
      public static int brightness_current_value = 2131230817;
      public static int brightness_slider = 2131230818;
      public static int btnQQLogin = 2131230819;
      public static int btnTopBack = 2131230820;
      public static int btnWeChatLogin = 2131230821;
      public static int cancelButton = 2131230823;
      public static int chatRecyclerView = 2131230832;
      public static int chat_content = 2131230833;
      public static int chat_input = 2131230834;
      public static int chat_input_layout = 2131230835;
      public static int close_slider_button = 2131230844;
      public static int color_adjustment_panel = 2131230846;
      public static int color_wheel_button = 2131230847;
      public static int confirmButton = 2131230850;
      public static int deleteConfirmationText = 2131230869;
      public static int descriptionCharCount = 2131230871;
      public static int descriptionEditText = 2131230872;
      public static int descriptionTextView = 2131230873;
      public static int divider = 2131230886;
      public static int editButton = 2131230898;
      public static int edit_layout = 2131230899;
      public static int fragment_attach_chat = 2131230925;
      public static int fragment_create_model = 2131230927;
      public static int fragment_create_select_fragment = 2131230928;
      public static int gl_surface_view = 2131230932;
      public static int gl_surface_view_attach = 2131230933;
      public static int guideline_middle = 2131230940;
      public static int guideline_top_third = 2131230941;
      public static int header_layout = 2131230942;
      public static int history_button = 2131230947;
      public static int history_recycler_view = 2131230948;
      public static int hue_current_value = 2131230952;
      public static int hue_slider = 2131230953;
      public static int loading_animation = 2131230980;
      public static int materialImageCardView = 2131230985;
      public static int materialImageView = 2131230986;
      public static int material_recycler = 2131231000;
      public static int menu_button = 2131231009;
      public static int nameCharCount = 2131231044;
      public static int nameEditText = 2131231045;
      public static int nameTextView = 2131231046;
      public static int newChatButton = 2131231055;
      public static int newRoleButton = 2131231056;
      public static int next_step_button = 2131231057;
      public static int previewText = 2131231098;
      public static int primary_tab_container = 2131231099;
      public static int publishButton = 2131231102;
      public static int role_arrow_icon = 2131231112;
      public static int role_name = 2131231113;
      public static int role_name_text = 2131231114;
      public static int saturation_current_value = 2131231117;
      public static int saturation_slider = 2131231118;
      public static int saveButton = 2131231119;
      public static int scrollView = 2131231128;
      public static int secondary_tab_container = 2131231140;
      public static int secondary_tab_scroll = 2131231141;
      public static int send_button = 2131231145;
      public static int sliders_container = 2131231153;
      public static int tab_clothes = 2131231180;
      public static int tab_face = 2131231181;
      public static int tab_hair = 2131231182;
      public static int text_display = 2131231203;
      public static int titleText = 2131231216;
      public static int tvAutoRegister = 2131231230;
      public static int tvDisclaimer = 2131231231;
      public static int tvPolicyContent = 2131231232;
      public static int tvSlogan = 2131231233;
      public static int tvTitle = 2131231234;

      private id() {}
   }

   public static final class layout {
      public static int activity_attach = 2131427357;
      public static int activity_create = 2131427358;
      public static int activity_login = 2131427359;
      public static int activity_policy = 2131427360;
      public static int dialog_delete_confirmation = 2131427377;
      public static int fragment_attach_chat = 2131427378;
      public static int fragment_attach_history = 2131427379;
      public static int fragment_attach_list = 2131427380;
      public static int fragment_attach_text = 2131427381;
      public static int fragment_chat_list = 2131427382;
      public static int fragment_create_model = 2131427383;
      public static int fragment_create_select_fragment = 2131427384;
      public static int fragment_create_text = 2131427385;
      public static int item_chat = 2131427388;
      public static int item_history_chat = 2131427389;
      public static int material_item_image = 2131427402;

      private layout() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_round = 2131558401;

      private mipmap() {}
   }

   public static final class string {
      public static int app_name = 2131755041;
      public static int image = 2131755072;
      public static int next_step = 2131755233;
      public static int primary_tab_example = 2131755242;
      public static int secondary_tab_example = 2131755249;
      public static int swipe_prompt = 2131755254;

      private string() {}
   }

   public static final class style {
      public static int AppTheme = 2131820555;
      public static int NarrowDialog = 2131820858;
      public static int Theme_Walingclient = 2131821174;

      private style() {}
   }

   public static final class xml {
      public static int backup_rules = 2131951616;
      public static int data_extraction_rules = 2131951617;
      public static int network_security_config = 2131951618;

      private xml() {}
   }
}
