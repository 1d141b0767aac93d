/*
 * Declares a single run method with no arguments and no result, for callers to implement.
 */
package co.mellevel.lib.callback;

public interface Callback {
    void run();
}
