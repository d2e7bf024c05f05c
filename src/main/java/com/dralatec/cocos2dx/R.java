package com.dralatec.cocos2dx;

public final class R {
    public static final class string {
        public static final int help_url = 2131099725;
        public static final int billing_not_supported_title = 2131099726;
        public static final int billing_not_supported_message = 2131099727;
        public static final int learn_more = 2131099724;
        public static final int alert_dialog_ok = 2131099722;
        public static final int alert_dialog_cancel = 2131099723;
        public static final int app_name = 2131099648;
        public static final int subscriptions_not_supported_message = 2131099729;
        public static final int subscriptions_not_supported_title = 2131099728;
        public static final int cannot_connect_title = 2131099730;
        public static final int cannot_connect_message = 2131099731;
    }
}
