/*
 * Holds one recording's output path, its length in bytes and in milliseconds, and volume values
 * taken every stepInMilliseconds, exposed through getters only.
 */
package talking.gwwandroid.rob;

public class RecordData {

    private int[] volume;
    private int stepInMilliseconds;
    private long recordLengthInMilliseconds;
    private long recordLengthInBytes;
    private String outputFilePath;

    /**
     * Arguments run path, byte length, millisecond length, step, volume; the array is stored as
     * given.
     */
    public RecordData(String outPath, long totalAudioLen, long linms, int stepInMs, int[] vol) {
        outputFilePath = outPath;
        recordLengthInBytes = totalAudioLen;
        recordLengthInMilliseconds = linms;
        stepInMilliseconds = stepInMs;
        volume = vol;
    }

    public int[] getVolume() {
        return volume;
    }

    public int getStepInMilliseconds() {
        return stepInMilliseconds;
    }

    public long getRecordLengthInMilliseconds() {
        return recordLengthInMilliseconds;
    }

    public long getRecordLengthInBytes() {
        return recordLengthInBytes;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }
}
