package jp.privara.akiyuki.win32emu;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int frameLayoutScreen=0x7f060000;
        public static final int webkitWebView=0x7f060001;
    }
    public static final class layout {
        public static final int credit=0x7f030000;
        public static final int dialog=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class raw {
        public static final int btn_alt=0x7f040000;
        public static final int btn_alt2=0x7f040001;
        public static final int btn_alt2_p=0x7f040002;
        public static final int btn_rmouse=0x7f040003;
        public static final int btn_rmouse2=0x7f040004;
        public static final int btn_rmouse2_p=0x7f040005;
        public static final int btn_rmouse_p=0x7f040006;
        public static final int btn_screenmode=0x7f040007;
        public static final int btn_screenmode2=0x7f040008;
        public static final int btn_screenmode2_p=0x7f040009;
        public static final int btn_screenmode_p=0x7f04000a;
        public static final int btn_skip=0x7f04000b;
        public static final int btn_skip2=0x7f04000c;
        public static final int btn_skip2_p=0x7f04000d;
        public static final int btn_skip_p=0x7f04000e;
        public static final int btn_wait=0x7f04000f;
        public static final int menu_list=0x7f040010;
        public static final int menu_list_o=0x7f040011;
        public static final int menu_list_p=0x7f040012;
        public static final int rom=0x7f040013;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
