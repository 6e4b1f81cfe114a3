package com.norteto.dask.callmanager;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034886;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
    }

    public static final class id {
        private id() {}
        public static int btnAddTestCall = 2131230821;
        public static int btnDeleteAll = 2131230822;
        public static int btnPermitions = 2131230823;
        public static int buttonSave = 2131230825;
        public static int checkboxEnableAccessibility = 2131230839;
        public static int checkboxEnableSip = 2131230840;
        public static int editManualIp = 2131230900;
        public static int editSipDomain = 2131230901;
        public static int editSipPass = 2131230902;
        public static int editSipUser = 2131230903;
        public static int hioposEmail = 2131230944;
        public static int hioposPassword = 2131230945;
        public static int listViewCalls = 2131230976;
        public static int radioClient = 2131231094;
        public static int radioGroupRole = 2131231095;
        public static int radioServer = 2131231096;
        public static int textServerIp = 2131231185;
        public static int title = 2131231200;
        public static int txtCustomerInfo = 2131231218;
        public static int txtNumber = 2131231219;
        public static int txtTimestamp = 2131231220;
    }

    public static final class layout {
        private layout() {}
        public static int activity_caller_list = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_setup = 2131427358;
        public static int item_call_entry = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_CallManager = 2131755097;
        public static int Theme_CallManager = 2131755554;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 2131886080;
        public static int backup_rules = 2131886081;
        public static int data_extraction_rules = 2131886082;
    }

}
