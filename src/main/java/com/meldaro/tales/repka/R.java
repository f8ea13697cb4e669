package com.meldaro.tales.repka;

public final class R {
	public static final class anim {
		public static final int slow_zoom_animation=0x7f040000;
	}
	public static final class attr {
		public static final int enableDebugMode=0x7f010000;
		public static final int curlSpeed=0x7f010001;
		public static final int updateRate=0x7f010002;
		public static final int initialEdgeOffset=0x7f010003;
		public static final int curlMode=0x7f010004;
	}
	public static final class dimen {
		public static final int text_size=0x7f060000;
		public static final int max_text_height=0x7f060001;
	}
	public static final class drawable {
		public static final int button=0x7f020000;
		public static final int button_pressed=0x7f020001;
		public static final int icon=0x7f020002;
		public static final int icon_large=0x7f020003;
		public static final int my_border=0x7f020004;
		public static final int navigation_right=0x7f020005;
	}
	public static final class id {
		public static final int Dynamic=0x7f050001;
		public static final int Simple=0x7f050000;
		public static final int arrow_next=0x7f050008;
		public static final int button=0x7f050005;
		public static final int checkbox=0x7f050004;
		public static final int description=0x7f050002;
		public static final int parent_layout=0x7f050006;
		public static final int text=0x7f050003;
		public static final int view_pager=0x7f050007;
	}
	public static final class layout {
		public static final int launcher=0x7f030000;
		public static final int showtale=0x7f030001;
	}
	public static final class string {
		public static final int app_name=0x7f070000;
		public static final int install_viewer=0x7f070002;
		public static final int launch_tale=0x7f070005;
		public static final int tale_name=0x7f070001;
		public static final int update_viewer=0x7f070003;
		public static final int viewer_installed=0x7f070004;
	}
	public static final class styleable {
		public static final int[] PageCurlView = {
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004
		};
		public static final int PageCurlView_enableDebugMode = 0;
		public static final int PageCurlView_curlSpeed = 1;
		public static final int PageCurlView_updateRate = 2;
		public static final int PageCurlView_initialEdgeOffset = 3;
		public static final int PageCurlView_curlMode = 4;
	};
}
