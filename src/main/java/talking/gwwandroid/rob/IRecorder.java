/*
 * Recorder contract: start, stop, and set the output file path.
 */
package talking.gwwandroid.rob;

public interface IRecorder {

    public void start();

    public void stop();

    public void setOutputFile(String outputFilePath);

}
