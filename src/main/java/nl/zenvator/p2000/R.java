package nl.zenvator.p2000;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background=0x7f050043;
        public static int p2000_accent=0x7f050052;
        public static int p2000_achtergrond=0x7f050053;
        public static int p2000_vlak=0x7f050054;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_icon=0x7f07007c;
        public static int splash=0x7f070083;
        public static int splash_icon=0x7f070084;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main=0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_background=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_monochrome=0x7f0c0003;
        public static int ic_launcher_round=0x7f0c0004;
    }

    public static final class raw {
        private raw() {}

        public static int alarmzoemer=0x7f0d0000;
        public static int ambulance=0x7f0d0001;
        public static int atc_alarm=0x7f0d0002;
        public static int brandweer=0x7f0d0003;
        public static int default_sound=0x7f0d0004;
        public static int ding_dong=0x7f0d0005;
        public static int druppel=0x7f0d0006;
        public static int heli=0x7f0d0008;
        public static int hersteld=0x7f0d0009;
        public static int kazernegong=0x7f0d000a;
        public static int knrm=0x7f0d000b;
        public static int kort_tik=0x7f0d000c;
        public static int lifeliner=0x7f0d000d;
        public static int luchtalarm=0x7f0d000e;
        public static int noodalarm=0x7f0d000f;
        public static int omroepgong=0x7f0d0010;
        public static int pager_bos=0x7f0d0011;
        public static int pager_drie=0x7f0d0012;
        public static int pager_kort=0x7f0d0013;
        public static int pager_melodie2=0x7f0d0014;
        public static int pager_oplopend=0x7f0d0015;
        public static int pager_prio1=0x7f0d0016;
        public static int pager_wissel=0x7f0d0017;
        public static int politie=0x7f0d0018;
        public static int radio_piep=0x7f0d0019;
        public static int rotor=0x7f0d001a;
        public static int scheepshoorn=0x7f0d001b;
        public static int semafoon_lang=0x7f0d001c;
        public static int semafoon_numeriek=0x7f0d001d;
        public static int sonar=0x7f0d001e;
        public static int storing=0x7f0d001f;
        public static int tril_en_piep=0x7f0d0020;
        public static int turbine_start=0x7f0d0021;
        public static int tweetoon=0x7f0d0022;
        public static int uitrukbel=0x7f0d0023;
        public static int wail=0x7f0d0024;
        public static int wupwup=0x7f0d0025;
        public static int yelp=0x7f0d0026;
        public static int zacht_belletje=0x7f0d0027;
    }

    public static final class string {
        private string() {}

        public static int app_name=0x7f0e001c;
        public static int custom_url_scheme=0x7f0e0036;
        public static int firebase_database_url=0x7f0e0038;
        public static int gcm_defaultSenderId=0x7f0e0039;
        public static int google_api_key=0x7f0e003a;
        public static int google_app_id=0x7f0e003b;
        public static int google_crash_reporting_api_key=0x7f0e003c;
        public static int google_storage_bucket=0x7f0e003d;
        public static int instellingen_titel=0x7f0e003e;
        public static int package_name=0x7f0e0040;
        public static int project_id=0x7f0e0041;
        public static int snel_geluiden=0x7f0e0043;
        public static int snel_geluiden_lang=0x7f0e0044;
        public static int title_activity_main=0x7f0e0046;
    }

    public static final class style {
        private style() {}

        public static int AppTheme=0x7f0f0005;
        public static int AppTheme_NoActionBar=0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch=0x7f0f0007;
        public static int P2000Instellingen=0x7f0f00ab;
    }

    public static final class xml {
        private xml() {}

        public static int config=0x7f110000;
        public static int file_paths=0x7f110001;
        public static int snelkoppelingen=0x7f110002;
    }
}
