package com.gartavio.common;

public class R {
	public static class layout {
		public static final int share = 	0x7f030000;
		public static final int share_button = 	0x7f030001;
		public static final int share_edit = 	0x7f030002;
		public static final int share_label = 	0x7f030003;
		public static final int share_label_small = 0x7f030004;
		public static final int share_space = 	0x7f030005;
		public static final int share_twitter = 0x7f030006;
	}
	
	public static class drawable {
		public static final int blank = 0x7f020000;
		public static final int twitter = 0x7f020005;
	}
	
	public static class xml {
		public static final int file_paths = 0x7f040000;
	}
}
