/*
 * Drives the recorders directly on their own threads, with no activity. Host's microphone supplies
 * the voice in real time while the test thread polls. VoiceRecorder goes from INITIALIZING to
 * READY after setOutputFile and to MONITORING after start. It then records from a loud block and
 * stops by itself, reporting a RecordData. VoiceRepeater starts READY and records until stop().
 * Listener results go into thread-safe collections because the recording thread adds to them while
 * the test thread reads.
 */
package talking.gwwandroid.rob;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

	String path;

	@Before
	public void setUp() {
		path = Host.wav().getPath();
	}

	@Test
	public void recordsOnLoudBlocksAndAgainAfterAnAutomaticStop() throws Exception {
		ByteArrayOutputStream voice = new ByteArrayOutputStream();
		voice.write(Host.tone(500, 250));
		voice.write(Host.tone(20000, 250));
		// Four silent blocks, 1000 ms, let the first recording end by itself; the 1500 ms tone
		// after them starts the second.
		voice.write(new byte[4 * 22050]);
		voice.write(Host.tone(20000, 1500));
		Host.microphone(voice.toByteArray());
		final AtomicInteger started = new AtomicInteger();
		final List<RecordData> finished = new CopyOnWriteArrayList<RecordData>();
		IRecorder recorder = VoiceRecorder.getInstanse();
		VoiceRecorder voiceRecorder = (VoiceRecorder) recorder;
		assertEquals(State.INITIALIZING, voiceRecorder.getState());
		voiceRecorder.setOnRecordingStartingListener(started::incrementAndGet);
		voiceRecorder.setOnRecordingFinishListener(finished::add);
		recorder.setOutputFile(path);
		assertEquals(State.READY, voiceRecorder.getState());
		recorder.start();
		assertEquals(State.MONITORING, voiceRecorder.getState());
		// Blocks for up to 10 s of real time until the recording thread finishes on its own.
		waitFor(finished, 1);
		assertEquals(State.STOPPED, voiceRecorder.getState());

		// the quiet block before the trigger, the loud block and three quiet ones, 1250 ms
		RecordData first = finished.get(0);
		assertEquals(path, first.getOutputFilePath());
		// The five blocks come to 110250 bytes, 1250 ms at 88200 bytes per second. The 833 ms
		// matches the same bytes over the 66150 Hz × 2 rate that the written header declares.
		assertEquals(5 * 22050, first.getRecordLengthInBytes());
		assertEquals(833, first.getRecordLengthInMilliseconds());
		assertEquals(80, first.getStepInMilliseconds());
		int[] volume = first.getVolume();
		// 15 peaks over five blocks, three per block. Peaks 0 to 2 come from the 500 tone, whose
		// sampled peak may fall a little short of 500, peaks 3 to 5 are loud and the rest are
		// silent.
		assertEquals(15, volume.length);
		for (int i = 0; i < volume.length; i++) {
			assertTrue("peak " + i + ": " + volume[i], i < 3 ? volume[i] > 490 && volume[i] <= 500 : i < 6 ? volume[i] > 19900 : volume[i] == 0);
		}

		// as main does, start again once the recording thread that stopped itself has ended
		Thread.sleep(300);
		recorder.start();
		assertEquals(State.MONITORING, voiceRecorder.getState());
		waitFor(finished, 2);
		// a loud first block has no quiet block before it: six loud blocks and three quiet ones,
		// whose 28 peaks are read in whole samples, 7086 bytes each
		assertEquals(9 * 22050, finished.get(1).getRecordLengthInBytes());
		volume = finished.get(1).getVolume();
		// The 1500 ms tone is 132300 bytes, or 18.67 peaks of 7086 bytes. Peaks 0 to 17 are
		// therefore loud, and peak 18 straddles the end of the tone and is left unchecked.
		assertEquals(28, volume.length);
		for (int i = 0; i < volume.length; i++) {
			assertTrue("peak " + i + ": " + volume[i], i < 18 ? volume[i] > 19900 && volume[i] <= 20000 : i == 18 || volume[i] == 0);
		}
		assertEquals(2, started.get());
	}

	@Test
	public void repeaterRecordsFromTheFirstLoudBlockUntilStoppedAndAgainAfterAStop() throws Exception {
		VoiceRepeater repeater = VoiceRepeater.getInstanse();
		assertEquals(State.READY, repeater.getState());
		final AtomicInteger started = new AtomicInteger();
		final List<RecordData> finished = new CopyOnWriteArrayList<RecordData>();
		repeater.setOnRecordingStartingListener(started::incrementAndGet);
		repeater.setOnRecordingFinishListener(finished::add);
		byte[] loud = Host.tone(20000, 250);
		for (int take = 1; take <= 2; take++) {
			// Each take gets a fresh microphone that hands out one loud block, then silence.
			Host.microphone(loud);
			repeater.start();
			for (long end = System.currentTimeMillis() + 5000; started.get() < take && System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
			}
			assertEquals(State.RECORDING, repeater.getState());
			Thread.sleep(500);
			repeater.stop();
			assertEquals(State.STOPPED, repeater.getState());
			// The RecordData is checked right after stop(), so it must be delivered before stop()
			// returns.
			assertEquals(take, finished.size());
			byte[] wav = Files.readAllBytes(Host.wav().toPath());
			assertEquals(wav.length - 44, finished.get(take - 1).getRecordLengthInBytes());
			assertArrayEquals(loud, Arrays.copyOfRange(wav, 44, 44 + loud.length));
		}
	}

	@Test
	public void callsInTheWrongStateMoveToError() {
		Host.microphone(new byte[0]);
		// Each getInstanse call must give a recorder in its initial state; stoppedTwice reaching
		// STOPPED shows that none keeps an earlier ERROR.
		VoiceRecorder unprepared = VoiceRecorder.getInstanse();
		unprepared.start();
		assertEquals(State.ERROR, unprepared.getState());
		// Once a recorder is in ERROR, even a valid setOutputFile leaves it there.
		unprepared.setOutputFile(path);
		assertEquals(State.ERROR, unprepared.getState());

		VoiceRecorder notStarted = VoiceRecorder.getInstanse();
		notStarted.setOutputFile(path);
		notStarted.stop();
		assertEquals(State.ERROR, notStarted.getState());

		VoiceRecorder startedTwice = VoiceRecorder.getInstanse();
		startedTwice.setOutputFile(path);
		startedTwice.start();
		startedTwice.start();
		assertEquals(State.ERROR, startedTwice.getState());

		VoiceRecorder stoppedTwice = VoiceRecorder.getInstanse();
		stoppedTwice.setOutputFile(path);
		stoppedTwice.start();
		stoppedTwice.stop();
		assertEquals(State.STOPPED, stoppedTwice.getState());
		stoppedTwice.stop();
		assertEquals(State.ERROR, stoppedTwice.getState());
	}

	static void waitFor(List<RecordData> finished, int count) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, then asserts the exact count, so an extra recording
		// fails too.
		for (long end = System.currentTimeMillis() + 10000; finished.size() < count && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertEquals(count, finished.size());
	}
}
