package ru.dormelin.app;

/** Ресурсы приложения (аналог сгенерированного R.java). */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int item_row = 2131427360;
    }

    public static final class id {
        private id() {}
        public static int tabbar = 2131230886;
        public static int tabCatalog = 2131230882;
        public static int tabFav = 2131230883;
        public static int tabNews = 2131230885;
        public static int search = 2131230858;
        public static int list = 2131230826;
        public static int empty = 2131230808;
        public static int playerBar = 2131230843;
        public static int rowTitle = 2131230853;
        public static int rowSub = 2131230852;
        public static int rowAction = 2131230851;
        public static int chipPopular = 2131230792;
        public static int chipRu = 2131230795;
        public static int chipRock = 2131230794;
        public static int chipJazz = 2131230790;
        public static int chipClassic = 2131230789;
        public static int chipNews = 2131230791;
        public static int chipRelax = 2131230793;
        public static int pt = 2131230847;
        public static int ps = 2131230846;
        public static int pPlay = 2131230840;
        public static int pStop = 2131230841;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int tab_catalog = 2131558460;
        public static int tab_fav = 2131558461;
        public static int tab_news = 2131558462;
        public static int hint_bg = 2131558454;
        public static int search_hint = 2131558457;
        public static int empty_fav = 2131558443;
        public static int empty_catalog = 2131558442;
        public static int empty_news = 2131558444;
        public static int btn_play = 2131558432;
        public static int btn_pause = 2131558431;
        public static int btn_stop = 2131558433;
        public static int loading = 2131558455;
        public static int no_net = 2131558456;
        public static int brand = 2131558429;
        public static int brand_sub = 2131558430;
        public static int tagline = 2131558463;
        public static int disclaimer = 2131558441;
    }

    public static final class color {
        private color() {}
        public static int darkBg = 2131034158;
        public static int cardBg = 2131034155;
        public static int iconBg = 2131034171;
        public static int gold = 2131034167;
        public static int goldDark = 2131034168;
        public static int redLive = 2131034194;
        public static int textPrimary = 2131034208;
        public static int textSecondary = 2131034209;
        public static int textMuted = 2131034207;
        public static int choiceOn = 2131034157;
        public static int choiceOff = 2131034156;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_gradient = 2131165264;
        public static int bg_badge = 2131165263;
        public static int pill_on = 2131165300;
        public static int pill_off = 2131165299;
        public static int pill_stop = 2131165301;
        public static int card_row = 2131165273;
        public static int circle_play = 2131165274;
        public static int ring_outer = 2131165304;
        public static int ring_inner = 2131165303;
        public static int dot_red = 2131165275;
        public static int player_bar_bg = 2131165302;
        public static int search_bg = 2131165305;
        public static int tabbar_bg = 2131165306;
        public static int ic_launcher_foreground = 2131165282;
        public static int ic_play = 2131165284;
        public static int ic_pause = 2131165283;
        public static int ic_stat_radio = 2131165285;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int Tab = 2131624126;
        public static int Chip = 2131624098;
    }
}
