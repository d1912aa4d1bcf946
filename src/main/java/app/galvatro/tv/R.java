package app.galvatro.tv;

public final class R {

    private R() {}

    public static final class color {
        public static int accent       = 2131034137;
        public static int accent_dim   = 2131034138;
        public static int amber        = 2131034141;
        public static int bg           = 2131034148;
        public static int card         = 2131034159;
        public static int cyan         = 2131034164;
        public static int outline      = 2131034869;
        public static int panel        = 2131034870;
        public static int red          = 2131034879;
        public static int surface2     = 2131034886;
        public static int text         = 2131034893;
        public static int text_dim     = 2131034894;
        public static int text_faint   = 2131034895;

        private color() {}
    }

    public static final class drawable {
        public static int card_bg = 2131165313;
        public static int ic_launcher_bg = 2131165329;
        public static int ic_launcher_fg = 2131165330;
        public static int pill_bg = 2131165412;
        public static int tv_banner = 2131165416;

        private drawable() {}
    }

    public static final class id {
        public static int address = 2131296324;
        public static int bestLabel = 2131296342;
        public static int bestValue = 2131296343;
        public static int cue = 2131296375;
        public static int dashboard = 2131296379;
        public static int demo = 2131296386;
        public static int exerciseChip = 2131296419;
        public static int goodValue = 2131296442;
        public static int howCard = 2131296453;
        public static int howLabel = 2131296454;
        public static int howName = 2131296455;
        public static int howText = 2131296456;
        public static int liveLabel = 2131296481;
        public static int liveValue = 2131296482;
        public static int nowCard = 2131296556;
        public static int nowDetail = 2131296557;
        public static int nowLabel = 2131296558;
        public static int nowName = 2131296559;
        public static int nowNext = 2131296560;
        public static int phase = 2131296590;
        public static int phoneBadge = 2131296591;
        public static int qr = 2131296598;
        public static int repBars = 2131296602;
        public static int restBadge = 2131296604;
        public static int ring = 2131296610;
        public static int signalChart = 2131296640;
        public static int stage = 2131296658;
        public static int statsCard = 2131296666;
        public static int stepBar = 2131296667;
        public static int subtitle = 2131296672;
        public static int summary = 2131296673;
        public static int summaryFooter = 2131296674;
        public static int summarySub = 2131296675;
        public static int summaryTiles = 2131296676;
        public static int summaryTitle = 2131296677;
        public static int tallies = 2131296692;
        public static int tempoValue = 2131296693;
        public static int timer = 2131296711;
        public static int title = 2131296712;
        public static int waiting = 2131296742;
        public static int waitingSteps = 2131296743;
        public static int waitingTitle = 2131296744;

        private id() {}
    }

    public static final class layout {
        public static int activity_tv = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class raw {
        public static int demo_calf_raise = 2131755008;
        public static int demo_squat = 2131755009;

        private raw() {}
    }

    public static final class string {
        public static int good = 2131820595;
        public static int pairing_qr = 2131820699;
        public static int resting = 2131820705;
        public static int tempo = 2131820713;

        private string() {}
    }

    public static final class style {
        public static int Theme_GalvaTroTv = 2131886647;
        public static int TvBadge = 2131886839;
        public static int TvBigCount = 2131886840;
        public static int TvChip = 2131886841;
        public static int TvGoal = 2131886842;
        public static int TvProgress = 2131886843;
        public static int TvStat = 2131886844;
        public static int TvStatCell = 2131886845;
        public static int TvStatLabel = 2131886846;
        public static int TvStatValue = 2131886847;
        public static int TvTallies = 2131886848;
        public static int TvTimer = 2131886849;

        private style() {}
    }

}
