package com.altaria.vip;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_source = 2131165349;

        private drawable() {
        }
    }

    public static final class id {
        public static int appTitle = 2131230796;
        public static int backButton = 2131230804;
        public static int cardAction = 2131230814;
        public static int categoriesList = 2131230815;
        public static int dashboard = 2131230846;
        public static int level = 2131230937;
        public static int loading = 2131230944;
        public static int login = 2131230945;
        public static int loginPanel = 2131230946;
        public static int logout = 2131230947;
        public static int member = 2131230973;
        public static int memberOut = 2131230974;
        public static int name = 2131231009;
        public static int notificationsAction = 2131231024;
        public static int offersAction = 2131231026;
        public static int partnerCategory = 2131231050;
        public static int partnerDiscount = 2131231051;
        public static int partnerInfo = 2131231052;
        public static int partnerLogo = 2131231053;
        public static int partnerName = 2131231054;
        public static int partnersAction = 2131231055;
        public static int partnersList = 2131231056;
        public static int phone = 2131231062;
        public static int phoneButton = 2131231063;
        public static int points = 2131231065;
        public static int status = 2131231133;
        public static int vipProfileClose = 2131231197;
        public static int vipProfileLevel = 2131231198;
        public static int vipProfileMember = 2131231199;
        public static int vipProfileName = 2131231200;
        public static int vipProfilePoints = 2131231201;
        public static int vipProfileStatus = 2131231202;
        public static int vipQrCode = 2131231203;
        public static int vipWalletButton = 2131231204;
        public static int websiteButton = 2131231207;
        public static int welcome = 2131231208;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_partner_profile = 2131427357;
        public static int activity_partners = 2131427358;
        public static int activity_vip_profile = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131755078;
        public static int google_api_key = 2131755079;
        public static int google_app_id = 2131755080;
        public static int google_crash_reporting_api_key = 2131755081;
        public static int google_storage_bucket = 2131755082;
        public static int project_id = 2131755191;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Material3_DayNight_NoActionBar = 2131821109;

        private style() {
        }
    }
}
