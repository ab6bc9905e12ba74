package fr.gardevex;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131886080;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {
        }

        public static int headerBrand = 2131230919;
        public static int tvVersionBadge = 2131231195;
        public static int tvServiceStatus = 2131231194;
        public static int tvActiveRolePill = 2131231188;
        public static int radioGroupRole = 2131231071;
        public static int radioCaller = 2131231070;
        public static int radioReceiver = 2131231072;
        public static int layoutPhoneNumber = 2131230946;
        public static int etPhoneNumber = 2131230888;
        public static int layoutContactName = 2131230944;
        public static int etContactName = 2131230886;
        public static int layoutCallerParams = 2131230942;
        public static int tvConfigTitle = 2131231189;
        public static int layoutInterval = 2131230945;
        public static int etInterval = 2131230887;
        public static int layoutRingDuration = 2131230948;
        public static int etRingDuration = 2131230889;
        public static int switchEmissionEnabled = 2131231140;
        public static int tvEmissionHelp = 2131231191;
        public static int switchSchedule = 2131231141;
        public static int layoutScheduleHours = 2131230950;
        public static int layoutScheduleStart = 2131230951;
        public static int etScheduleStart = 2131230891;
        public static int layoutScheduleEnd = 2131230949;
        public static int etScheduleEnd = 2131230890;
        public static int layoutCallerSchedule = 2131230943;
        public static int layoutReceiverParams = 2131230947;
        public static int layoutWebhookUrl = 2131230952;
        public static int etWebhookUrl = 2131230892;
        public static int btnToggleService = 2131230817;
        public static int btnTestCall = 2131230815;
        public static int btnTestWebhook = 2131230816;
        public static int btnClearLogs = 2131230810;
        public static int tvLogs = 2131231193;
        public static int scrollLogs = 2131231091;
        public static int btnBatteryOptim = 2131230808;
        public static int btnRestrictedSettingsHelp = 2131230814;
        public static int btnOverlayPermission = 2131230813;
        public static int switchDismissNotifs = 2131231139;
        public static int tvDismissNotifsHelp = 2131231190;
        public static int btnNotificationAccess = 2131230812;
        public static int btnCheckUpdate = 2131230809;
        public static int btnCopyTraceId = 2131230811;
        public static int tvLastTraceId = 2131231192;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int mode_caller = 2131689569;
        public static int mode_receiver = 2131689570;
        public static int target_phone = 2131689648;
        public static int start_service = 2131689645;
        public static int stop_service = 2131689647;
        public static int test_call = 2131689649;
        public static int test_webhook = 2131689650;
        public static int logs_title = 2131689530;
        public static int clear_logs = 2131689519;
        public static int battery_optim = 2131689502;
        public static int ring_duration_seconds = 2131689638;
        public static int interval_minutes = 2131689528;
        public static int webhook_url = 2131689651;
    }

    public static final class color {
        private color() {
        }

        public static int primary = 2131034876;
        public static int primary_variant = 2131034887;
        public static int primary_light = 2131034880;
        public static int primary_dark = 2131034877;
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int surface = 2131034898;
        public static int surface_subtle = 2131034899;
        public static int border_subtle = 2131034148;
        public static int border_focus = 2131034147;
        public static int text_primary = 2131034907;
        public static int text_secondary = 2131034908;
        public static int text_tertiary = 2131034909;
        public static int text_inverted = 2131034906;
        public static int success = 2131034895;
        public static int success_light = 2131034897;
        public static int success_dark = 2131034896;
        public static int warning = 2131034912;
        public static int warning_light = 2131034913;
        public static int error = 2131034211;
        public static int error_light = 2131034214;
        public static int info = 2131034219;
        public static int info_light = 2131034220;
        public static int log_bg = 2131034221;
        public static int log_text = 2131034222;
        public static int console_bg = 2131034164;
        public static int console_header = 2131034166;
        public static int console_text = 2131034167;
        public static int console_accent = 2131034163;
        public static int console_timestamp = 2131034168;
        public static int console_border = 2131034165;
        public static int selector_segment_text = 2131034894;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165339;
        public static int ic_launcher_foreground = 2131165340;
        public static int bg_pill_trace = 2131165308;
        public static int bg_card_modern = 2131165307;
        public static int bg_terminal_header = 2131165312;
        public static int bg_terminal_body = 2131165311;
        public static int bg_badge_active = 2131165305;
        public static int bg_badge_inactive = 2131165306;
        public static int bg_segment_container = 2131165309;
        public static int ic_clock = 2131165335;
        public static int ic_bell_off = 2131165327;
        public static int ic_link = 2131165341;
        public static int ic_stop_circle = 2131165354;
        public static int ic_refresh = 2131165351;
        public static int ic_play_arrow = 2131165350;
        public static int ic_user = 2131165356;
        public static int ic_phone = 2131165349;
        public static int ic_gardevex_logo = 2131165355;
        public static int ic_copy = 2131165337;
        public static int ic_shield_check = 2131165353;

        public static int bg_segmented_radio = 2131165310;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AutoCaller = 2131755553;
    }
}
