package com.fx.download;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7f060058;
        private drawable() {}
    }
    public static final class xml {
        public static final int network_security_config = 0x7f0e0000;
        private xml() {}
    }
    public static final class string {
        public static final int channelName = 0x7f0b003e;
        public static final int content_title = 0x7f0b003f;
        public static final int content_title_fail = 0x7f0b0040;
        public static final int content_title_succeed = 0x7f0b0041;
        public static final int download_service_notification_alert_message = 0x7f0b0044;
        public static final int download_service_notification_alert_no = 0x7f0b0045;
        public static final int download_service_notification_alert_ok = 0x7f0b0046;
        public static final int download_service_notification_alert_title = 0x7f0b0047;
        public static final int long_time_tip = 0x7f0b004c;
        public static final int minute = 0x7f0b004d;
        public static final int rest_time = 0x7f0b004f;
        public static final int second = 0x7f0b0051;
        private string() {}
    }
    private R() {}
}
