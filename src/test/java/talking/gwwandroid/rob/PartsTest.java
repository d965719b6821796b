/*
 * Checks two small helpers under Robolectric: getfc's phrase lists, which are filled from the
 * application's resources, and TimeDetector's log lines under the tag "time", which gap parses.
 */
package talking.gwwandroid.rob;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	@Test
	public void phrasesOfEachKindComeFromTheirOwnFile() {
		// fillArs fills the static lists that getCast reads, so it must run first.
		new getfc().fillArs(RuntimeEnvironment.getApplication());
		assertTrue(getfc.posArr.contains("Ты молодец!"));
		assertTrue(Arrays.asList("Ты молодец!", "Какой хороший день!", "Мне нравится с тобой говорить.").contains(getfc.getCast(0)));
		assertTrue(Arrays.asList("Хорошо.", "Понятно.", "Я тебя слушаю.").contains(getfc.getCast(1)));
		assertTrue(Arrays.asList("Мне грустно.", "Не трогай меня!", "Это плохая идея.").contains(getfc.getCast(2)));
	}

	@Test
	public void timeDetectorLogsTheElapsedTimeAndTheRunningAverage() throws Exception {
		TimeDetector detector = new TimeDetector("t");
		detector.setStart();
		Thread.sleep(30);
		detector.setStop();
		// The test expects the first tickAvg after setStop, and the first after stopAvg, to only
		// mark a start. Five ticks give three lines, four in all with setStop's.
		detector.tickAvg();
		Thread.sleep(20);
		detector.tickAvg();
		Thread.sleep(40);
		detector.tickAvg();
		detector.stopAvg();
		detector.tickAvg();
		Thread.sleep(10);
		detector.tickAvg();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("time");
		assertEquals(4, logs.size());
		assertTrue(Long.parseLong(logs.get(0).msg.substring(3)) >= 30);
		long[] first = gap(logs.get(1).msg), second = gap(logs.get(2).msg), afterStop = gap(logs.get(3).msg);
		assertTrue(first[0] >= 20 && second[0] >= 40 && afterStop[0] >= 10);
		assertEquals(first[0], first[1]);
		// The average is an integer mean, so gaps of 20 and 40 ms give 30. After stopAvg it
		// restarts and equals the single gap.
		assertEquals((first[0] + second[0]) / 2, second[1]);
		assertEquals(afterStop[0], afterStop[1]);
	}

	static long[] gap(String msg) {
		Matcher m = Pattern.compile("t: dif = (\\d+) avg = (\\d+)").matcher(msg);
		assertTrue(msg, m.matches());
		return new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
	}
}
