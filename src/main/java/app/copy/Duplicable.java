/*
 * Declares a single copy() method that returns another Duplicable instance.
 */
package app.copy;

public interface Duplicable {

    Duplicable copy();
}
