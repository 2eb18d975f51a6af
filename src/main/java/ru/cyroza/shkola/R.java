package ru.cyroza.shkola;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int bg = 0x7f030002;
    public static int blue = 0x7f030003;
    public static int ink = 0x7f030006;
    public static int mute = 0x7f030007;
    public static int soft = 0x7f03000a;
    public static int violet = 0x7f03000d;
    public static int violet_light = 0x7f03000e;
  }

  public static final class drawable {
    private drawable() {}
    public static int bring_bg = 0x7f050000;
    public static int hero_bg = 0x7f050001;
    public static int ic_launcher_bg = 0x7f050008;
    public static int ic_launcher_fg = 0x7f050009;
    public static int ic_notify = 0x7f05000a;
    public static int pill_idle = 0x7f050018;
    public static int pill_live = 0x7f050019;
    public static int pill_warn = 0x7f05001a;
    public static int prep_bg = 0x7f05001b;
    public static int row_current = 0x7f05001c;
    public static int widget_bg = 0x7f05001d;
  }

  public static final class id {
    private id() {}
    public static int r_num = 0x7f06003f;
    public static int r_room = 0x7f060040;
    public static int r_row = 0x7f060041;
    public static int r_subj = 0x7f060042;
    public static int r_time = 0x7f060043;

    public static int w_bring = 0x7f06005c;
    public static int w_bring_text = 0x7f06005d;
    public static int w_bring_title = 0x7f06005e;
    public static int w_date = 0x7f06005f;
    public static int w_dow = 0x7f060060;
    public static int w_footer = 0x7f060061;
    public static int w_hero = 0x7f060062;
    public static int w_hero_label = 0x7f060063;
    public static int w_list = 0x7f060064;
    public static int w_list_label = 0x7f060065;
    public static int w_next = 0x7f060066;
    public static int w_pill = 0x7f060067;
    public static int w_prep = 0x7f060068;
    public static int w_prep_text = 0x7f060069;
    public static int w_prep_title = 0x7f06006a;
    public static int w_room = 0x7f06006b;
    public static int w_room_kind = 0x7f06006c;
    public static int w_root = 0x7f06006d;
    public static int w_sub = 0x7f06006e;
    public static int w_subject = 0x7f06006f;
    public static int w_timer = 0x7f060070;
    public static int w_timer_label = 0x7f060071;
    public static int w_timer_row = 0x7f060072;
  }

  public static final class layout {
    private layout() {}
    public static int widget_day = 0x7f080009;
    public static int widget_row = 0x7f08000a;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}
    public static int widget_desc = 0x7f0a0056;
  }

  public static final class style {
    private style() {}
    public static int Theme_Shkola = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}
    public static int day_widget_info = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
  }
}
