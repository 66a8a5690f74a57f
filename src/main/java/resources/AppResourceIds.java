/*
 * Holds a single mutable static integer resource identifier.
 */
package resources;

public abstract class AppResourceIds {
    public static int resourceId = 2131034112;
}
