package app.galvatro.core;

public final class R {

    private R() {}

    public static final class font {
        public static int persian = 2131230720;
        public static int persian_bold = 2131230721;
        public static int persian_regular = 2131230722;

        private font() {}
    }

    public static final class style {
        public static int GalvaTro_Lang = 2131886370;
        public static int TextAppearance_Persian_BodyLarge = 2131886601;
        public static int TextAppearance_Persian_BodyMedium = 2131886602;
        public static int TextAppearance_Persian_BodySmall = 2131886603;
        public static int TextAppearance_Persian_DisplayLarge = 2131886604;
        public static int TextAppearance_Persian_DisplayMedium = 2131886605;
        public static int TextAppearance_Persian_DisplaySmall = 2131886606;
        public static int TextAppearance_Persian_HeadlineLarge = 2131886607;
        public static int TextAppearance_Persian_HeadlineMedium = 2131886608;
        public static int TextAppearance_Persian_HeadlineSmall = 2131886609;
        public static int TextAppearance_Persian_LabelLarge = 2131886610;
        public static int TextAppearance_Persian_LabelMedium = 2131886611;
        public static int TextAppearance_Persian_LabelSmall = 2131886612;
        public static int TextAppearance_Persian_TitleLarge = 2131886613;
        public static int TextAppearance_Persian_TitleMedium = 2131886614;
        public static int TextAppearance_Persian_TitleSmall = 2131886615;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 2132017152;

        private xml() {}
    }

}
