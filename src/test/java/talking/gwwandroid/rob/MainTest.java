/*
 * Drives the whole main activity under Robolectric. Each test starts with a silent microphone and
 * a WAV-reading player from Host, launches main through launch(), then moves the main looper's
 * clock by hand with idleFor and checks the result. The mouse animation is read as one pixel of
 * the surface view's bitmap and compared with the placeholder frames' centre colours. Sounds,
 * dialogs, started activities, preferences and log lines are read through Robolectric shadows.
 * Waits are in looper time, except in talkBack, which also sleeps in real time so the recording
 * thread can read the microphone at its own pace.
 */
package talking.gwwandroid.rob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.MASTAdView.MASTAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	// the centre colour of each placeholder frame
	static final int MOUSE = 0xffb08858, LISTEN_2 = 0xff4080f0, LISTEN_4 = 0xff60a0ff, PREP_SPEAK_3 = 0xff108030;
	static final int SPEAK_1 = 0xffe04020, SPEAK_2 = 0xfff06030, SPEAK_3 = 0xffc03010, SPEAK_4 = 0xffff8040;

	/**
	 * Set by launch() and read by tearDown; each launch replaces both.
	 */
	ActivityController<main> controller;
	main activity;

	@Before
	public void setUp() {
		// An empty voice makes every read return silence, so no recording starts unless a test
		// sets its own voice before launch().
		Host.microphone(new byte[0]);
		// The player takes each duration from the WAV header of audio.wav, so playback lengths
		// follow what the recorder wrote.
		Host.player();
	}

	@After
	public void tearDown() {
		// Pauses the last launched activity so its recorder and timers stop before the next test;
		// skipped when the test launched none.
		if (controller != null && activity.surfaceView != null) {
			controller.pause();
		}
	}

	main launch() {
		controller = Robolectric.buildActivity(main.class).setup();
		activity = controller.get();
		// Runs the main-looper tasks already due at launch without moving the clock.
		idleFor(0);
		return activity;
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	int frame() {
		// One pixel near the middle of the drawn frame, where each placeholder frame has the
		// distinct colour named by the constants above.
		return activity.surfaceView.bitMap.getPixel(240, 430);
	}

	static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
	}

	ShadowSoundPool sounds() {
		return shadowOf(activity.surfaceView.sp);
	}

	@Test
	public void launchShowsTheMouseAndListens() {
		launch();
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(((LinearLayout) activity.findViewById(R.id.ll_mainLayout)).getChildAt(0) instanceof MASTAdView);
		assertSame(activity.surfaceView, ((LinearLayout) activity.findViewById(R.id.linLayFill)).getChildAt(0));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.llb).getVisibility());
		assertEquals(15, activity.surfaceView.soundPoolMap.size());
		assertEquals(MOUSE, frame());
		// The session start is the first FlurryAgent line; leavingStopsEverythingAndEndsTheSession
		// expects the end as the second.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.startsWith("session started"));
		assertEquals(State.MONITORING, activity.mVoiceRecorder.getState());
		assertEquals(Host.wav().getPath(), activity.mFileName);
	}

	@Test
	public void talkBack() throws Exception {
		// Each 250 ms block is 22050 bytes, from 88200 bytes per second × 0.25. The quiet block
		// stays under the trigger and the loud one starts a recording.
		byte[] quiet = Host.tone(500, 250), loud = Host.tone(20000, 250);
		ByteArrayOutputStream voice = new ByteArrayOutputStream();
		voice.write(quiet);
		voice.write(loud);
		Host.microphone(voice.toByteArray());
		launch();
		VoiceRecorder recorder = activity.mVoiceRecorder;
		boolean listened = false;
		// Waits up to 10 s of real time. Each pass also advances the main looper by 1 ms so that
		// posted UI work runs.
		for (long end = System.currentTimeMillis() + 10000; !logged("zzz", "tempFile was deleted") && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idleFor(1);
			// The listening frame is sampled on every poll because it can change again before the
			// loop ends.
			listened |= frame() == LISTEN_4 && recorder.getState() == State.RECORDING;
		}
		assertTrue(listened);

		// the quiet block before the trigger, the loud one, and three of the four quiet blocks
		byte[] wav = Files.readAllBytes(Host.wav().toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4) + new String(wav, 8, 8) + new String(wav, 36, 4));
		// The sample-rate field holds 66150. With 2-byte frames, Host.durationOf turns the 110250
		// data bytes into 110250 × 1000 / 132300 = 833 ms, the length that is logged below.
		assertEquals(66150, header.getInt(24));
		assertEquals(5 * 22050, header.getInt(40));
		// The RIFF size is the data size plus the 36 header bytes after the size field, and the
		// data runs to the end of the file.
		assertEquals(header.getInt(40) + 36, header.getInt(4));
		assertEquals(wav.length - 44, header.getInt(40));
		assertArrayEquals(voice.toByteArray(), Arrays.copyOfRange(wav, 44, 44 + 2 * 22050));

		idleFor(400);
		assertEquals(PREP_SPEAK_3, frame());
		assertNull(activity.mediaPlayer);
		boolean moved = false;
		// Ten 80 ms ticks. In one of them the progress must pass 19000, from the loud block's
		// peaks near 20000, while the frame has left PREP_SPEAK_3.
		for (int i = 0; i < 10; i++) {
			idleFor(80);
			moved |= activity.progressBar.getProgress() > 19000 && frame() != PREP_SPEAK_3;
		}
		assertTrue(moved);
		assertEquals("15", ShadowLog.getLogsForTag("1 array lenght").get(0).msg);
		assertEquals("833", ShadowLog.getLogsForTag("1 recording length").get(0).msg);
		// After 400 + 800 ms the 833 ms of playback are over and the progress is back to 0.
		assertEquals(0, activity.progressBar.getProgress());
		idleFor(1000);
		assertEquals(MOUSE, frame());
		assertEquals(State.MONITORING, recorder.getState());
	}

	@Test
	public void playFollowsTheAmplitudeBands() {
		launch();
		// Each tick puts its peak on the progress bar unchanged. The frame follows the band of the
		// peak: 1000 gives PREP_SPEAK_3, 12000 SPEAK_1, 17000 SPEAK_2, 27000 SPEAK_3 and 31000
		// SPEAK_4.
		int[] peaks = {1000, 12000, 17000, 27000, 31000, 22000, 0, 0};
		int[] frames = {PREP_SPEAK_3, SPEAK_1, SPEAK_2, SPEAK_3, SPEAK_4, SPEAK_4};
		activity.play(peaks, 80, 2000);
		for (int i = 0; i < frames.length; i++) {
			// the second frame of each pair: 22000 falls in a gap and leaves the frame
			activity.surfaceView.plusFrame = false;
			idleFor(i == 0 ? 0 : 80);
			assertEquals("tick " + i, frames[i], frame());
			assertEquals(peaks[i], activity.progressBar.getProgress());
		}
		// the pair of frame 3 in turn, then 9, out of range, keeps the pair
		activity.surfaceView.plusFrame = true;
		activity.surfaceView.playTalk(3);
		assertEquals(SPEAK_2, frame());
		activity.surfaceView.playTalk(9);
		assertEquals(SPEAK_3, frame());
	}

	@Test
	public void hitPlaysAnAnimationAndListensAgainAfterTwoAndAHalfSeconds() {
		launch();
		VoiceRecorder recorder = activity.mVoiceRecorder;
		activity.findViewById(R.id.imageView1).performClick();
		assertEquals(State.STOPPED, recorder.getState());
		idleFor(100);
		assertTrue(Arrays.asList(0xff00a0a0, 0xff00b0b0, 0xffff60a0, 0xffa00000, 0xffc02020).contains(frame()));
		assertTrue(sounds().wasResourcePlayed(R.raw.eyehit) || sounds().wasResourcePlayed(R.raw.beee) || sounds().wasResourcePlayed(R.raw.hitnfall));
		// Still stopped at 2400 ms and listening by 2600 ms, which brackets the two and a half
		// seconds.
		idleFor(2300);
		assertEquals(State.STOPPED, recorder.getState());
		idleFor(200);
		assertEquals(State.MONITORING, recorder.getState());
	}

	@Test
	public void idleTimerPlaysYawnOrIdleAndListensAgain() {
		launch();
		VoiceRecorder recorder = activity.mVoiceRecorder;
		int waited = 0;
		// Steps 100 ms at a time until the yawn or idle sound plays, giving up at 30 s; the timer
		// must fire between 15 s and 30 s.
		while (!sounds().wasResourcePlayed(R.raw.yanw) && !sounds().wasResourcePlayed(R.raw.idle) && waited < 30000) {
			idleFor(100);
			waited += 100;
		}
		assertTrue(waited >= 15000 && waited < 30000);
		// the first frame follows the sound by 10 ms
		idleFor(20);
		assertTrue(Arrays.asList(0xff9060c0, 0xffa070d0, 0xffc0a0a0).contains(frame()));
		assertEquals(State.STOPPED, recorder.getState());
		idleFor(1000);
		assertEquals(State.MONITORING, recorder.getState());
	}

	@Test
	public void foodButtonsAskToUnlockAndYesOpensTheMarket() {
		launch();
		VoiceRecorder recorder = activity.mVoiceRecorder;
		// Only the last button, ponch, is answered Yes, so the loop ends on the purchase path
		// checked after it.
		int[] buttons = {R.id.iv_btn_trap, R.id.iv_btn_cookie, R.id.iv_btn_cake, R.id.iv_btn_sup, R.id.iv_btn_ponch};
		for (int button : buttons) {
			// Cleared on each pass, so the checks after the loop see only the last button's
			// sounds.
			sounds().clearPlayed();
			activity.findViewById(button).performClick();
			assertEquals(State.STOPPED, recorder.getState());
			assertTrue(sounds().wasResourcePlayed(R.raw.dollar_ask));
			idleFor(1900);
			assertEquals(0xfff0d020, frame());
			idleFor(100);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Unlock Animations", shadowOf(dialog).getTitle());
			// A second click while the dialog is open must not answer it.
			activity.findViewById(button).performClick();
			assertFalse(sounds().wasResourcePlayed(R.raw.dollar_yes) || sounds().wasResourcePlayed(R.raw.dollar_no));
			dialog.getButton(button == R.id.iv_btn_ponch ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			idleFor(100);
			assertFalse(activity.surfaceView.isPlaying);
		}
		assertTrue(sounds().wasResourcePlayed(R.raw.dollar_yes));
		assertEquals(0xff00c080, frame());
		// The market opens only 1400 ms after the Yes animation starts.
		assertNull(shadowOf(activity).getNextStartedActivity());
		idleFor(1400);
		assertEquals("market://details?id=talking.mouse.rob", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratingPromptOnTheThirdLaunchAndLaterBringsItBackOnTheEighth() {
		for (int run = 1; run <= 8; run++) {
			// getLatestAlertDialog returns the same object when a launch shows no dialog, so
			// dialog != before detects a new prompt.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			launch();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("run " + run, run == 3 || run == 8, dialog != before);
			if (run == 3) {
				assertEquals("Talking mouse", shadowOf(dialog).getTitle());
				// A No on the third launch must still let the prompt return on the eighth.
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				idleFor(0);
			} else if (run == 8) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idleFor(0);
				assertEquals("market://details?id=talking.gwwandroid.rob", shadowOf(activity).getNextStartedActivity().getDataString());
			}
			controller.pause();
		}
		assertEquals(9, PreferenceManager.getDefaultSharedPreferences(activity).getInt("runTime", 0));
	}

	@Test
	public void cookieOfTheDay() {
		launch();
		assertEquals(R.drawable.btn_cookie, shadowOf(((ImageView) activity.findViewById(R.id.iv_btn_cookie)).getDrawable()).getCreatedFromResId());
		controller.pause();
		// Stores today's date in yyyy-MM-dd form under ld1, and the next launch then shows the
		// second cookie drawable.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ld1", today).commit();
		launch();
		assertEquals(R.drawable.btn_cookie2, shadowOf(((ImageView) activity.findViewById(R.id.iv_btn_cookie)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void touchOnTheMouseHidesTheBubble() {
		launch();
		View bubble = activity.findViewById(R.id.llb);
		bubble.setVisibility(View.VISIBLE);
		activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.INVISIBLE, bubble.getVisibility());
	}

	@Test
	public void mouseViewShowsTheMouseAgainWhenResumedAfterAPause() {
		launch();
		activity.surfaceView.onPauseMySurfaceView();
		activity.surfaceView.onResumeMySurfaceView();
		assertEquals(MOUSE, frame());
	}

	@Test
	public void leavingStopsEverythingAndEndsTheSession() {
		launch();
		VoiceRecorder recorder = activity.mVoiceRecorder;
		ShadowSoundPool sounds = sounds();
		controller.pause();
		assertEquals(State.STOPPED, recorder.getState());
		assertTrue(activity.isFinishing());
		// A minute of looper time, twice the idle timer's upper bound, with no yawn or idle sound
		// shows that the pause ended the timer.
		idleFor(60000);
		assertFalse(sounds.wasResourcePlayed(R.raw.yanw) || sounds.wasResourcePlayed(R.raw.idle));
		controller.stop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(1).msg.startsWith("session ended"));
		controller.destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
