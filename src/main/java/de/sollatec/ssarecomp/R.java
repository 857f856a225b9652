package de.sollatec.ssarecomp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
        public static int setup_intro = 0x7f03000a;
        public static int setup_play = 0x7f030014;
        public static int setup_done = 0x7f030004;
        public static int setup_installed = 0x7f030009;
        public static int setup_pick_iso = 0x7f030013;
        public static int setup_repick_iso = 0x7f030017;
        public static int setup_pick_dll = 0x7f030011;
        public static int setup_repick_dll = 0x7f030016;
        public static int setup_checking = 0x7f030001;
        public static int setup_copying = 0x7f030002;
        public static int setup_reading = 0x7f030015;
        public static int setup_wrong_disc = 0x7f030018;
        public static int setup_wrong_version = 0x7f030019;
        public static int setup_not_a_disc = 0x7f03000e;
        public static int setup_not_dll = 0x7f03000f;
        public static int setup_dll_done = 0x7f030003;
        public static int setup_failed = 0x7f030008;
        public static int setup_no_space = 0x7f03000d;
        public static int setup_no_picker = 0x7f03000c;
        public static int setup_licenses = 0x7f03000b;
        public static int setup_pick_driver = 0x7f030012;
        public static int setup_not_driver = 0x7f030010;
        public static int setup_driver_done = 0x7f030005;
        public static int setup_driver_note = 0x7f030006;
        public static int setup_driver_note_imported = 0x7f030007;
        public static int shortcut_setup = 0x7f03001a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f010000;
        public static int ic_launcher_fg = 0x7f010001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f040000;
    }
}
