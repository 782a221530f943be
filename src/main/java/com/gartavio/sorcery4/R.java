package com.gartavio.sorcery4;

public class R {

  public static class mipmap {
	public static final int background 	= 0x7f030000;
	public static final int foreground 	= 0x7f030001;
  }

  public static class drawable {
	public static final int icon 		= 0x7f020001;
	public static final int icon_small 	= 0x7f020002;
	public static final int logo 		= 0x7f020003;
  }

}
