package fr.obdelor.widgets;

public final class R {
    public static final class attr {
        public static final int headerLayout = 0x7f01005e;
    }
    public static final class drawable {
        public static final int pull_to_refresh_arrow = 0x7f0200c6;
    }
    public static final class id {
        public static final int image = 0x7f0a0030;
        public static final int progress = 0x7f0a00a1;
        public static final int text = 0x7f0a006a;
    }
    public static final class layout {
        public static final int pull_to_refresh_list_header = 0x7f03003e;
    }
    public static final class string {
        public static final int pull_to_refresh_pull = 0x7f0d00ad;
        public static final int pull_to_refresh_refreshing = 0x7f0d00ae;
        public static final int pull_to_refresh_release = 0x7f0d00af;
        public static final int pull_to_refresh_tap = 0x7f0d00b0;
    }
    public static final class styleable {
        public static final int[] PullToRefreshListView = {
            0x7f01005e
        };
        public static final int PullToRefreshListView_headerLayout = 0;
    }
}
