package com.shop.doorlock;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2131034145;

    public static int purple_200 = 2131034188;

    public static int purple_500 = 2131034189;

    public static int purple_700 = 2131034190;

    public static int teal_200 = 2131034203;

    public static int teal_700 = 2131034204;

    public static int white = 2131034209;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165278;

    public static int ic_launcher_foreground = 2131165279;

    private drawable() {
    }
  }

  public static final class id {
    public static int btnCheckUpdate = 2131230786;

    public static int btnClearLog = 2131230787;

    public static int btnEnterVoice = 2131230788;

    public static int btnGetDoorStatus = 2131230789;

    public static int btnInductiveVoice = 2131230790;

    public static int btnLeaveVoice = 2131230791;

    public static int btnLock = 2131230792;

    public static int btnRestart = 2131230793;

    public static int btnRestartSystem = 2131230794;

    public static int btnUnlock = 2131230795;

    public static int btnViewSerial = 2131230796;

    public static int tvDoorStatus = 2131230910;

    public static int tvInductionStatus = 2131230911;

    public static int tvLog = 2131230912;

    public static int tvModeSwitching = 2131230913;

    public static int tvPasswordStatus = 2131230914;

    public static int tvUnlockingMode = 2131230915;

    public static int tvVersion = 2131230916;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_DoorLock = 2131689743;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int network_security_config = 2131820546;

    private xml() {
    }
  }
}
