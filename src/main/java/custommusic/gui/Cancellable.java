/*
 * Declares a cancel operation and three run states: stopped, cancelled and started.
 */
package custommusic.gui;

public interface Cancellable {
     enum Status {STOPPED, CANCELLED, STARTED}
    void cancel();
}
