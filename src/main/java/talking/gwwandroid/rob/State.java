/*
 * States a recorder can be in, from initializing through stopped or error.
 */
package talking.gwwandroid.rob;

public enum State {
    INITIALIZING,
    READY,
    MONITORING,
    RECORDING,
    ERROR,
    STOPPED
}
