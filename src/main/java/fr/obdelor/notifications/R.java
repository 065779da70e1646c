package fr.obdelor.notifications;

public final class R {
    public static final class array {
        public static final int entries_server=0x7f06000a;
    }
}
