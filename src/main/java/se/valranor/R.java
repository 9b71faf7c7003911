package se.valranor;

public final class R {
    public static final class style {
        public static final int Fade=0x7f070000;
        public static final int OverlayDialog=0x7f070001;
        public static final int highlighted=0x7f070002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int pinball_activity=0x7f060001;
        public static final int submit_text=0x7f060002;
        public static final int submitted_text=0x7f060003;
    }
    public static final class layout {
        public static final int leaderboard=0x7f030000;
        public static final int leaderboard_item=0x7f030001;
        public static final int main=0x7f030002;
        public static final int settings=0x7f030003;
        public static final int submit_score=0x7f030004;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int nena_logo=0x7f020001;
        public static final int nena_monster=0x7f020002;
    }
    public static final class id {
        public static final int finished_Bg=0x7f080000;
        public static final int finished_ButtonBack=0x7f080027;
        public static final int finished_ButtonSubmit=0x7f080028;
        public static final int finished_place=0x7f080022;
        public static final int finished_place_label=0x7f080021;
        public static final int finished_score=0x7f080024;
        public static final int finished_score_label=0x7f080023;
        public static final int finished_subtitle=0x7f080020;
        public static final int leaderboard_item_name=0x7f080005;
        public static final int leaderboard_item_rank=0x7f080004;
        public static final int leaderboard_item_score=0x7f080006;
        public static final int nameField=0x7f080025;
        public static final int nameLabel=0x7f080026;
        public static final int relativeLayout1=0x7f080014;
        public static final int scrollView1=0x7f08000d;
        public static final int settings_defaults=0x7f08001f;
        public static final int settings_heading=0x7f08000a;
        public static final int settings_light_bar=0x7f080012;
        public static final int settings_light_table=0x7f08000e;
        public static final int settings_ok=0x7f08001e;
        public static final int settings_premium_ball=0x7f08001a;
        public static final int settings_reflections=0x7f080018;
        public static final int tableLayout1=0x7f08001c;
        public static final int tableLayout2=0x7f080008;
        public static final int tableRow1=0x7f080011;
        public static final int tableRow2=0x7f08000f;
        public static final int tableRow3=0x7f080017;
        public static final int tableRow4=0x7f080019;
        public static final int tableRow5=0x7f080013;
        public static final int tableRow6=0x7f08001b;
        public static final int tableRow7=0x7f08001d;
        public static final int tableRow8=0x7f080009;
        public static final int tableRow9=0x7f08000c;
        public static final int textView1=0x7f080010;
        public static final int textView2=0x7f080016;
        public static final int textView3=0x7f08000b;
        public static final int textView4=0x7f080015;
        public static final int toplist=0x7f080002;
        public static final int toplist_ButtonDismiss=0x7f080003;
        public static final int toplist_title=0x7f080001;
        public static final int view1=0x7f080007;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
    public static final class color {
        public static final int transparent=0x7f050001;
        public static final int white=0x7f050000;
    }
    public static final class attr {
    }
}
