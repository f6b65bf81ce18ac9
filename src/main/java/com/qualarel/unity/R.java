package com.qualarel.unity;

public final class R {
	private R() {}

    public static final class id {
    	private id() {}

    	public static int native_share_app_icon = 2131362450;
        public static int native_share_app_name = 2131362451;
        public static int native_share_grid_view_holder = 2131362452;
    }

    public static final class layout {
    	private layout() {}

	public static int native_share_custom_dialog_holder = 2131558596;
        public static int native_share_grid_element = 2131558597;
        public static int native_share_grid_view = 2131558598;
    }

    public static final class style {
    	private style() {}

        public static int Theme_NativeShareTransparent = 2132017829;
    }
}
