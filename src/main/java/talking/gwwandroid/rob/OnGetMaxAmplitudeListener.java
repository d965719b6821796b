/*
 * Callback that receives a single int value through onEvent.
 */
package talking.gwwandroid.rob;

public interface OnGetMaxAmplitudeListener {
    public void onEvent(int per);
}
