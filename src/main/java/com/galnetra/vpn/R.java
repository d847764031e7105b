package com.galnetra.vpn;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0b0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f080001;
    public static int core_not_configured = 0x7f08000b;
    public static int core_unavailable = 0x7f08000c;
    public static int notif_action_disconnect = 0x7f08004d;
    public static int notif_channel_desc = 0x7f08004e;
    public static int notif_channel_name = 0x7f08004f;
    public static int notif_title_connected = 0x7f080050;
    public static int notif_title_connecting = 0x7f080051;
  }
}
