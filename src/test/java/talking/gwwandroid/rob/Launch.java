package talking.gwwandroid.rob;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The start: mvn test -Dtest=Launch -Dvoice=voice.wav -Dseconds=10. Robolectric is the host: it
 * starts main, the microphone hears the voice (16-bit mono PCM at 44100 Hz) and then silence, and
 * the main looper runs in real time for the given seconds while the app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String voice = System.getProperty("voice", "");
		Host.microphone(voice.isEmpty() ? new byte[0] : pcm(new File(voice)));
		Host.player();
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		main activity = controller.get();
		VoiceRecorder recorder = activity.mVoiceRecorder;
		long last = System.currentTimeMillis(), end = last + 1000L * Integer.getInteger("seconds", 10);
		while (last < end) {
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
		File wav = Host.wav();
		System.out.println("---");
		System.out.println("heard a voice: " + ShadowLog.getLogsForTag("zzz").stream().anyMatch(item -> item.msg.equals("RECORDING !!!")));
		System.out.println("wrote " + wav + ": " + (wav.exists() ? wav.length() + " bytes" : "no"));
		ShadowLog.getLogsForTag("1 recording length").forEach(item -> System.out.println("RecordData length: " + item.msg + " ms"));
		System.out.println("played back: " + ShadowLog.getLogsForTag("2 rec len").size() + " time(s)");
		System.out.println("recorder: " + recorder.getState() + (recorder.getState() == State.MONITORING ? ", listening again" : ""));
		controller.pause();
	}

	static byte[] pcm(File file) throws Exception {
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		try (AudioInputStream in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file))) {
			return in.readAllBytes();
		}
	}
}
