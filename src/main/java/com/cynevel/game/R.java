package com.cynevel.game;

public final class R {
  public static final class string {
    public static final int support_email_unavailable = 0x7f020000;
    public static final int update_failed = 0x7f020001;
    public static final int update_open_settings = 0x7f020002;
    public static final int update_permission = 0x7f020003;
    public static final int update_title = 0x7f020004;
  }

  public static final class style {
    public static final int BattleTheme = 0x7f030000;
  }

  public static final class drawable {
    public static final int ic_battle = 0x7f010000;
  }
}
