package com.mellelia.utapri.shininglive.global.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int app_icon = 0x7f070058;
        public static final int notification_icon = 0x7f070095;
    }
}
