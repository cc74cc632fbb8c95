package com.game.woodscrew;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int badge_star = 2131034115;
        public static int bg_menu = 2131034116;
        public static int bg_select = 2131034117;
        public static int bg_splash = 2131034118;
        public static int bg_wood = 2131034119;
        public static int btn_blue = 2131034120;
        public static int btn_close = 2131034121;
        public static int btn_green = 2131034122;
        public static int btn_play = 2131034123;
        public static int btn_red = 2131034124;
        public static int btn_wood = 2131034125;
        public static int confetti_pile = 2131034145;
        public static int hole_base = 2131034148;
        public static int ico_coin = 2131034149;
        public static int ico_hint = 2131034150;
        public static int ico_home = 2131034151;
        public static int ico_music_btn = 2131034152;
        public static int ico_restart = 2131034153;
        public static int ico_restart_btn = 2131034154;
        public static int ico_settings = 2131034155;
        public static int ico_sound = 2131034156;
        public static int ico_sound_btn = 2131034157;
        public static int ico_trophy = 2131034158;
        public static int ico_undo = 2131034159;
        public static int ico_vib_btn = 2131034160;
        public static int logo = 2131034161;
        public static int plank_base = 2131034176;
        public static int plank_broken_l = 2131034177;
        public static int plank_broken_r = 2131034178;
        public static int rib_gold = 2131034179;
        public static int rib_red = 2131034180;
        public static int screw_base = 2131034181;
        public static int slider_knob = 2131034182;
        public static int slider_track = 2131034183;
        public static int star_empty = 2131034184;
        public static int star_full = 2131034185;
        public static int tile_done = 2131034186;
        public static int tile_locked = 2131034187;
        public static int tile_open = 2131034188;
        public static int tog_off = 2131034189;
        public static int tog_on = 2131034190;
        public static int ui_frame = 2131034191;
        public static int ui_header = 2131034192;
        public static int ui_lock = 2131034193;
        public static int ui_panel = 2131034194;
        public static int ui_panel_dark = 2131034195;
        public static int ui_pill = 2131034196;
        public static int ui_strip = 2131034197;
        public static int ui_tray = 2131034198;
        public static int win_star = 2131034199;
        public static int win_star_off = 2131034200;
        public static int win_trophy = 2131034201;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_adaptive_back = 2131296257;
        public static int ic_launcher_adaptive_fore = 2131296258;

        private mipmap() {
        }
    }

    public static final class string {
        public static int ads_double_coins = 2131361792;
        public static int ads_doubled = 2131361793;
        public static int ads_free_booster = 2131361794;
        public static int ads_free_booster_got = 2131361795;
        public static int ads_free_booster_wait = 2131361796;
        public static int ads_remove = 2131361797;
        public static int ads_removed_already = 2131361798;
        public static int ads_removed_test = 2131361799;
        public static int ads_soon = 2131361800;
        public static int ads_unavailable = 2131361801;
        public static int ads_watch_continue = 2131361802;
        public static int app_name = 2131361804;
        public static int app_subtitle = 2131361805;
        public static int btn_back = 2131361806;
        public static int btn_back_to_menu = 2131361807;
        public static int btn_close = 2131361808;
        public static int btn_hint = 2131361809;
        public static int btn_hint_calculating = 2131361810;
        public static int btn_menu = 2131361811;
        public static int btn_next_level = 2131361812;
        public static int btn_play = 2131361813;
        public static int btn_restart = 2131361814;
        public static int btn_retry = 2131361815;
        public static int bx_boss_banner = 2131361816;
        public static int bx_chest = 2131361817;
        public static int bx_chest_continue = 2131361818;
        public static int bx_chest_skip = 2131361819;
        public static int bx_chest_tap = 2131361820;
        public static int bx_chest_tap_big = 2131361821;
        public static int bx_colorblind = 2131361822;
        public static int bx_confirm_body = 2131361823;
        public static int bx_confirm_title = 2131361824;
        public static int bx_continue = 2131361825;
        public static int bx_continue_slot = 2131361826;
        public static int bx_drill = 2131361827;
        public static int bx_exit = 2131361828;
        public static int bx_hammer = 2131361829;
        public static int bx_howto = 2131361830;
        public static int bx_item_coins = 2131361831;
        public static int bx_leave = 2131361832;
        public static int bx_locked = 2131361833;
        public static int bx_lost_bomb = 2131361834;
        public static int bx_lost_reserve = 2131361835;
        public static int bx_mode_new = 2131361836;
        public static int bx_near_boost2 = 2131361837;
        public static int bx_near_booster = 2131361838;
        public static int bx_near_peak2 = 2131361839;
        public static int bx_near_peak3 = 2131361840;
        public static int bx_need_coins = 2131361841;
        public static int bx_no_levels = 2131361842;
        public static int bx_peak = 2131361843;
        public static int bx_pick_drill = 2131361844;
        public static int bx_pick_hammer = 2131361845;
        public static int bx_praise1 = 2131361846;
        public static int bx_praise2 = 2131361847;
        public static int bx_praise3 = 2131361848;
        public static int bx_reserve = 2131361849;
        public static int bx_retry_stars = 2131361850;
        public static int bx_reward_coins = 2131361851;
        public static int bx_select_title = 2131361852;
        public static int bx_slot = 2131361853;
        public static int bx_stay = 2131361854;
        public static int bx_streak = 2131361855;
        public static int bx_tip_bomb = 2131361856;
        public static int bx_tip_bomb1 = 2131361857;
        public static int bx_tip_boost = 2131361858;
        public static int bx_tip_box = 2131361859;
        public static int bx_tip_cover = 2131361860;
        public static int bx_tip_hang1 = 2131361861;
        public static int bx_tip_hint = 2131361862;
        public static int bx_tip_ice = 2131361863;
        public static int bx_tip_ice1 = 2131361864;
        public static int bx_tip_key1 = 2131361865;
        public static int bx_tip_lock = 2131361866;
        public static int bx_tip_lock1 = 2131361867;
        public static int bx_tip_res = 2131361868;
        public static int bx_tip_resfull = 2131361869;
        public static int bx_tip_tap = 2131361870;
        public static int bx_tut_box = 2131361871;
        public static int bx_tut_cover = 2131361872;
        public static int bx_tut_done = 2131361873;
        public static int bx_tut_only = 2131361874;
        public static int bx_tut_plank = 2131361875;
        public static int bx_tut_res = 2131361876;
        public static int bx_tut_skip = 2131361877;
        public static int bx_tut_three = 2131361878;
        public static int bx_tut_undo = 2131361879;
        public static int bx_undo = 2131361880;
        public static int bx_warn_res = 2131361881;
        public static int bx_wins_to_chest = 2131361882;
        public static int bx_world_0 = 2131361883;
        public static int bx_world_1 = 2131361884;
        public static int bx_world_2 = 2131361885;
        public static int bx_world_3 = 2131361886;
        public static int bx_world_n = 2131361887;
        public static int color_blue = 2131361888;
        public static int color_cyan = 2131361889;
        public static int color_green = 2131361890;
        public static int color_orange = 2131361891;
        public static int color_pink = 2131361892;
        public static int color_purple = 2131361893;
        public static int color_red = 2131361894;
        public static int color_yellow = 2131361895;
        public static int diff_easy = 2131361915;
        public static int diff_expert = 2131361916;
        public static int diff_hard = 2131361917;
        public static int diff_medium = 2131361918;
        public static int diff_tutorial = 2131361919;
        public static int label_game_over = 2131361923;
        public static int label_level = 2131361924;
        public static int label_level_complete = 2131361925;
        public static int label_level_n = 2131361926;
        public static int label_levels_done = 2131361927;
        public static int label_levels_short = 2131361928;
        public static int label_loading = 2131361929;
        public static int label_min_possible = 2131361930;
        public static int label_moves = 2131361931;
        public static int label_music = 2131361932;
        public static int label_new_record = 2131361933;
        public static int label_select_level = 2131361934;
        public static int label_settings = 2131361935;
        public static int label_sfx = 2131361936;
        public static int label_solved_in = 2131361937;
        public static int label_stars = 2131361938;
        public static int label_toggle_off = 2131361939;
        public static int label_toggle_on = 2131361940;
        public static int label_total_stars = 2131361941;
        public static int label_tray = 2131361942;
        public static int label_vibration = 2131361943;
        public static int lost_no_exit = 2131361944;
        public static int lost_no_moves = 2131361945;
        public static int theme_fire = 2131361968;
        public static int theme_forest = 2131361969;
        public static int theme_gold = 2131361970;
        public static int theme_night = 2131361971;
        public static int theme_ocean = 2131361972;
        public static int tut_intro_body = 2131361973;
        public static int tut_intro_title = 2131361974;
        public static int tut_step1_body = 2131361975;
        public static int tut_step1_title = 2131361976;
        public static int tut_step2_body = 2131361977;
        public static int tut_step2_title = 2131361978;
        public static int tut_step3_body = 2131361979;
        public static int tut_step3_title = 2131361980;

        private string() {
        }
    }
}
