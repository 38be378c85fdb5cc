package com.norsaro.ATracker;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cdv_splashscreen_background = 0x7f050029;
        public static int colorAccent = 0x7f05002a;
        public static int colorPrimary = 0x7f05002b;
        public static int colorPrimaryDark = 0x7f05002c;
        public static int ic_launcher_background = 0x7f050042;
    }

    public static final class drawable {
        private drawable() {}

        public static int atrackerwidget = 0x7f07004f;
        public static int editicon = 0x7f07006d;
        public static int example_appwidget_preview = 0x7f07006e;
        public static int ic_action_next_item = 0x7f070071;
        public static int ic_action_previous_item = 0x7f070072;
        public static int ic_action_remove = 0x7f070073;
        public static int ic_cdv_splashscreen = 0x7f070074;
        public static int ic_filter_1 = 0x7f070075;
        public static int ic_filter_2 = 0x7f070076;
        public static int ic_filter_3 = 0x7f070077;
        public static int ic_filter_4 = 0x7f070078;
        public static int ic_launcher_background = 0x7f070079;
        public static int rounded_button = 0x7f070087;
        public static int rounded_corner = 0x7f070088;
        public static int stopicon = 0x7f070089;
    }

    public static final class font {
        private font() {}

        public static int atrackericon = 0x7f080000;
    }

    public static final class id {
        private id() {}

        public static int ATDatetimes = 0x7f090001;
        public static int ATNoteButton = 0x7f090002;
        public static int ATSessionDuration = 0x7f090003;
        public static int ATStopButton = 0x7f090004;
        public static int ATTaskIcon = 0x7f090005;
        public static int ATTaskName = 0x7f090006;
        public static int ATTotalDuration = 0x7f090007;
        public static int ATopenAppClickArea = 0x7f090008;
        public static int NOTaskRunningText = 0x7f09000c;
        public static int openAppButton = 0x7f090089;
    }

    public static final class layout {
        private layout() {}

        public static int my_app_widget = 0x7f0c001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static int activity_name = 0x7f0f001b;
        public static int add_widget = 0x7f0f001c;
        public static int app_name = 0x7f0f001e;
        public static int appwidget_text = 0x7f0f001f;
        public static int launcher_name = 0x7f0f0032;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 0x7f110100;
    }

    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths = 0x7f120000;
        public static int config = 0x7f120002;
        public static int localnotification_provider_paths = 0x7f120003;
        public static int my_app_widget_info = 0x7f120004;
        public static int network_security_config = 0x7f120005;
        public static int provider_paths = 0x7f120006;
        public static int sharing_paths = 0x7f120007;
    }
}
