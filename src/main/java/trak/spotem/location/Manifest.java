/*
 * Holds the map-receive permission name as a string constant.
 */
package trak.spotem.location;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="net.learn2develop.googlemaps.permission.MAPS_RECEIVE";
    }
}
