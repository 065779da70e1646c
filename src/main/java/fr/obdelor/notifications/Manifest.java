/*
 * Declares the permission name string used for cloud-to-device messages.
 */
package fr.obdelor.notifications;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fr.obdelor.notifications.permission.C2D_MESSAGE";
    }
}
