package com.ralvonex.ballyplay;

public final class R {
    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;
        public static int ic_cincodemayo = 2131558402;
        public static int ic_cincodemayo_background = 2131558403;
        public static int ic_cincodemayo_foreground = 2131558404;
        public static int ic_cincodemayo_round = 2131558405;
        public static int ic_holiday = 2131558406;
        public static int ic_holiday_background = 2131558407;
        public static int ic_holiday_foreground = 2131558408;
        public static int ic_holiday_round = 2131558409;
        public static int ic_julyfourth = 2131558410;
        public static int ic_julyfourth_background = 2131558411;
        public static int ic_julyfourth_foreground = 2131558412;
        public static int ic_julyfourth_round = 2131558413;
        public static int ic_launcher_background = 2131558414;
        public static int ic_launcher_foreground = 2131558415;
        public static int ic_stpatrick = 2131558416;
        public static int ic_stpatrick_background = 2131558417;
        public static int ic_stpatrick_foreground = 2131558418;
        public static int ic_stpatrick_round = 2131558419;
        public static int ic_thanksgiving = 2131558420;
        public static int ic_thanksgiving_background = 2131558421;
        public static int ic_thanksgiving_foreground = 2131558422;
        public static int ic_thanksgiving_round = 2131558423;
        public static int ic_valentine = 2131558424;
        public static int ic_valentine_background = 2131558425;
        public static int ic_valentine_foreground = 2131558426;
        public static int ic_valentine_round = 2131558427;
        public static int ic_winter = 2131558428;
        public static int ic_winter_background = 2131558429;
        public static int ic_winter_foreground = 2131558430;
        public static int ic_winter_round = 2131558431;
        private mipmap() {
        }
    }
    public static final class string {
        public static int app_name = 2131689505;
        private string() {
        }
    }
    private R() {
    }
}
