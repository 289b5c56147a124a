/*
 * Holds two cookie key strings shared as app-wide constants.
 */
package valmeMex.valmeMex.constants;

public class Constants {
    public static final String AUTH_COOKIE_KEY = ".JEENEEATH";
    public static final String BUDDY_BUILD_COOKIE_KEY = "JEENEEMANIFEST";
}
