/*
 * Holds a single mutable static integer resource identifier.
 */
package app.viewmodel;

public abstract class ViewResourceIds {
    public static int resourceId = 2131165344;
}
