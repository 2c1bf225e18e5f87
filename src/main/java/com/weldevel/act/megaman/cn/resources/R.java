package com.weldevel.act.megaman.cn.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int small_1 = 2131099750;
        public static final int small_2 = 2131099751;

        private drawable() {}
    }

    public static final class xml {
        public static final int network_security_config = 2131623936;

        private xml() {}
    }
}
