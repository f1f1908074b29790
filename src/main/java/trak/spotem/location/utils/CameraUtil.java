/*
 * Declares an empty class with no fields or methods.
 */
package trak.spotem.location.utils;

public class CameraUtil {
}
