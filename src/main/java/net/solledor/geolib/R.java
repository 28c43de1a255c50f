package net.solledor.geolib;

public final class R {
	public static final class integer {
		public static final int google_play_services_version = 0x7f0e0008;
	}

	public static final class id {
		public static final int adjust_height = 0x7f0d001d;
		public static final int adjust_width = 0x7f0d001e;
		public static final int auto = 0x7f0d002a;
		public static final int dark = 0x7f0d002b;
		public static final int icon_only = 0x7f0d0027;
		public static final int light = 0x7f0d002c;
		public static final int none = 0x7f0d000e;
		public static final int standard = 0x7f0d0028;
		public static final int wide = 0x7f0d0029;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f020092;
		public static final int common_google_signin_btn_icon_dark = 0x7f020093;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f020095;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f020096;
		public static final int common_google_signin_btn_icon_light = 0x7f020098;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f02009a;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f02009b;
		public static final int common_google_signin_btn_text_dark = 0x7f02009d;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f02009f;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f0200a0;
		public static final int common_google_signin_btn_text_light = 0x7f0200a2;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0200a4;
		public static final int common_google_signin_btn_text_light_normal = 0x7f0200a5;
	}

	public static final class color {
		public static final int common_google_signin_btn_text_dark = 0x7f0c0072;
		public static final int common_google_signin_btn_text_dark_default = 0x7f0c0019;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f0c001a;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0c001b;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f0c001c;
		public static final int common_google_signin_btn_text_light = 0x7f0c0073;
		public static final int common_google_signin_btn_text_light_default = 0x7f0c001d;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f0c001e;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0c001f;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f0c0020;
	}

	public static final class styleable {
		public static final int[] LoadingImageView = { 0x7f0100ab, 0x7f0100ac, 0x7f0100ad };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int[] SignInButton = { 0x7f0100da, 0x7f0100db, 0x7f0100dc };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}

	public static final class attr {
		public static final int buttonSize = 0x7f0100da;
		public static final int circleCrop = 0x7f0100ad;
		public static final int colorScheme = 0x7f0100db;
		public static final int imageAspectRatio = 0x7f0100ac;
		public static final int imageAspectRatioAdjust = 0x7f0100ab;
		public static final int scopeUris = 0x7f0100dc;
	}

	public static final class string {
		public static final int app_name = 0x7f070029;
		public static final int base_server_scheme = 0x7f07003a;
		public static final int base_server_url = 0x7f07003b;
		public static final int common_google_play_services_enable_button = 0x7f070013;
		public static final int common_google_play_services_enable_text = 0x7f070014;
		public static final int common_google_play_services_enable_title = 0x7f070015;
		public static final int common_google_play_services_install_button = 0x7f070016;
		public static final int common_google_play_services_install_title = 0x7f070019;
		public static final int common_google_play_services_notification_ticker = 0x7f07001a;
		public static final int common_google_play_services_unknown_issue = 0x7f07001b;
		public static final int common_google_play_services_unsupported_text = 0x7f07001c;
		public static final int common_google_play_services_update_button = 0x7f07001e;
		public static final int common_google_play_services_update_text = 0x7f07001f;
		public static final int common_google_play_services_update_title = 0x7f070020;
		public static final int common_google_play_services_updating_text = 0x7f070021;
		public static final int common_google_play_services_wear_update_text = 0x7f070023;
		public static final int common_open_on_phone = 0x7f070024;
		public static final int common_signin_button_text = 0x7f070025;
		public static final int common_signin_button_text_long = 0x7f070026;
		public static final int dev_server_luka_url = 0x7f07004b;
		public static final int dev_server_matej_url = 0x7f07004c;
		public static final int dev_server_url = 0x7f07004d;
		public static final int get_activities = 0x7f070062;
		public static final int in_vehicle = 0x7f070063;
		public static final int on_bicycle = 0x7f070073;
		public static final int on_foot = 0x7f070074;
		public static final int param_from = 0x7f070075;
		public static final int param_location_id = 0x7f070076;
		public static final int param_locations = 0x7f070077;
		public static final int param_to = 0x7f070078;
		public static final int push_loc = 0x7f070086;
		public static final int running = 0x7f07008c;
		public static final int still = 0x7f070090;
		public static final int tilting = 0x7f0700a4;
		public static final int unidentifiable_activity = 0x7f0700ae;
		public static final int unknown = 0x7f0700af;
		public static final int walking = 0x7f0700b1;
	}

}
