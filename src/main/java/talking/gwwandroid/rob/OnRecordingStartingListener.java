/*
 * Callback with a no-argument onEvent, signalling that recording is starting.
 */
package talking.gwwandroid.rob;

public interface OnRecordingStartingListener {
    public void onEvent();
}
