package com.example.ussclient;

public final class R {
    public static final class attr {
        public static final int tr_color = 0x7f030114;
        public static final int tr_direction = 0x7f030115;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f0700e5;
    }
    public static final class id {
        public static final int down = 0x7f080095;
        public static final int left = 0x7f0800c5;
        public static final int right = 0x7f080111;
        public static final int up = 0x7f08015d;
    }
    public static final class string {
        public static final int app_name = 0x7f0e0047;
    }
    public static final class style {
        public static final int AppTheme = 0x7f0f0005;
    }
    public static final class styleable {
        public static final int[] TriangleView = { 0x7f030114, 0x7f030115 };
        public static final int TriangleView_tr_color = 0;
        public static final int TriangleView_tr_direction = 1;
    }
}
