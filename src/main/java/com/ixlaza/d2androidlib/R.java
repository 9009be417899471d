package com.ixlaza.d2androidlib;

/**
 * Auto generated file
 */
public final class R {

    private R() {
    }

    /**
     * Auto generated file
     */
    public static final class color {
        public static final int default_notification_color = 2131034189;

        private color() {
        }
    }

    /**
     * Auto generated file
     */
    public static final class drawable {
        public static final int ic_notification = 2131165315;

        private drawable() {
        }
    }
}
