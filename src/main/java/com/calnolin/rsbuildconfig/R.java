package com.calnolin.rsbuildconfig;

public final class R {
    public static final class string {
        public static int app_name = 2131689505;
        public static int appsflyer_dev_key = 2131689506;
        public static int clevertap_account_id = 2131689507;
        public static int clevertap_token = 2131689508;
        public static int default_web_client_id = 2131689560;
        public static int facebook_app_id = 2131689561;
        public static int facebook_client_token = 2131689562;
        public static int fb_login_protocol_scheme = 2131689563;
        public static int game_services_project_id = 2131689572;
        public static int game_view_content_description = 2131689573;
        public static int play_games_credential = 2131689585;
        private string() {
        }
    }
    private R() {
    }
}
