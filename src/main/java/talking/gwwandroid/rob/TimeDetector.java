/*
 * Logs timings under a name. setStart and setStop log one elapsed interval and then reset both
 * stamps. Repeated tickAvg calls log the gap since the previous tick along with a running average,
 * until stopAvg resets it.
 */
package talking.gwwandroid.rob;

import android.util.Log;

public class TimeDetector {

	private final String LOG_TAG = "time";
	
	private long last = 0;
	private long dif = 0;
	private long now = 0;
	private long avg = 0;
	private long sum = 0;
	private int count = 0;
		
	private long start = 0;
	private long stop = 0;
	
	private String name;
	
	
	public TimeDetector(String name) {
		this.name = name;
	}
	
	public void setStart() {
		start = System.currentTimeMillis();
	}
	
	public void setStop() {
		stop = System.currentTimeMillis();
		out(String.valueOf(stop - start));
		
		start = 0;
		stop = 0;
	}
	
	/**
	 * avg divides sum by count before count is incremented, so ticks at 0, 100 and 300 ms log dif
	 * 100 avg 100, then dif 200 avg 150.
	 */
	public void tickAvg() {
		if(count == 0) {
			last = System.currentTimeMillis();
			count++;
		}
		else {
			now = System.currentTimeMillis();
			dif = now - last;
			last = now;
			sum = sum+dif;
			avg = sum/count++;			
			
			out("dif = "+String.valueOf(dif)+" avg = "+String.valueOf(avg));
		}		
	}
	
	/**
	 * The next tickAvg only records a fresh timestamp, and the average starts over.
	 */
	public void stopAvg() {
		count = 0;
		sum = 0;
	}
	
	private void out(String s) {
		Log.i(LOG_TAG, name+": "+s);
	}
	
}
