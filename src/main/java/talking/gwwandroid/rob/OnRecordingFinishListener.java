/*
 * Callback that receives a RecordData instance through onEvent.
 */
package talking.gwwandroid.rob;

public interface OnRecordingFinishListener {
    public void onEvent(RecordData recordData);
}
