/*
 * Draws a character on a SurfaceView from a background thread while timer callbacks swap the
 * bitmap it draws. run repaints bitMap, scaled when w is not 480, plus a fading overlay in a loop.
 * The play methods decode frame bytes into bitMap one at a time on CountDownTimer expiries; the
 * bytes are preloaded from resources or read from an asset folder. The shared tim field holds the
 * active timer, and each play method cancels it first, so a new animation cuts off the previous
 * one. isPlaying gates idle, clicked and fortune so they only start when nothing else is running.
 */
package talking.gwwandroid.rob;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

class MySurfaceView extends SurfaceView implements Runnable {
	CountDownTimer tim;
	/**
	 * Mixes up to 5 streams at once on the music stream; idle, hit, clicked and fortune play
	 * sounds looked up in soundPoolMap by key.
	 */
	SoundPool sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);

	HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();
	Context cnt;
	int w = 480;
	int h = 800;

	Thread thread = null;
	volatile boolean running = false;
	Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.mouse);
	Bitmap bitTaps = BitmapFactory.decodeResource(getResources(), R.drawable.taps);
	/**
	 * Countdown for the overlay: run subtracts 2 per frame, drawing it opaque above 255 and with
	 * the value as alpha below that. From 555 this gives 149 opaque frames, then 128 fading ones;
	 * setting it to 0 hides it at once.
	 */
	int tapsColor = 555;
	Paint pTaps = new Paint();

	/**
	 * Encoded frames for each fixed sequence, loaded in the constructor and decoded into bitMap
	 * only when shown.
	 */
	ArrayList<byte[]> byeArrListenSrart = new ArrayList<byte[]>();
	ArrayList<byte[]> byeArrListenStop = new ArrayList<byte[]>();
	ArrayList<byte[]> byeArrSpeakStop = new ArrayList<byte[]>();
	ArrayList<byte[]> byeArrSpeakFrames = new ArrayList<byte[]>();
	/**
	 * Frames of the current asset animation, refilled by playAnim and cleared once all have been
	 * shown.
	 */
	ArrayList<byte[]> byeArr = new ArrayList<byte[]>();
	ArrayList<Bitmap> bitArray = new ArrayList<Bitmap>();
	

	int speakFrame1 = 0;
	int speakFrame2 = 0;
	boolean okToSpeak = false;
	boolean plusFrame = true;
	/**
	 * True from playListenStart or playAnim until playTalkStop finishes or an asset chain ends.
	 */
	boolean isPlaying = false;
	String txt = "";

	/**
	 * Must be set before playAnim, which lists and opens asset folders through it.
	 */
	AssetManager assetManager;

	/**
	 * Milliseconds between frames of the preloaded sequences; playAnim uses a fixed 10 instead.
	 */
	int speed = 1;

	SurfaceHolder surfaceHolder = getHolder();

	TextView tvFc;
	/**
	 * Must be set before any touch, hit, clicked or fortune call, since each of them hides it.
	 */
	RelativeLayout llFc;
	ImageView ivDialog;
	/**
	 * Reads every frame resource into memory up front and starts the render thread immediately.
	 */
	public MySurfaceView(Context context) {
		super(context);

		// Replaces the bitmap from the field initializer with the decoded start frame.
		bitMap = BitmapFactory.decodeByteArray(getBytesFromResource(R.drawable.mousejpg), 0, getBytesFromResource(R.drawable.mousejpg).length);

		byeArrListenSrart.add(getBytesFromResource(R.drawable.listen_2));
		byeArrListenSrart.add(getBytesFromResource(R.drawable.listen_4));

		byeArrListenStop.add(getBytesFromResource(R.drawable.listen_3));
		byeArrListenStop.add(getBytesFromResource(R.drawable.listen_2));
		byeArrListenStop.add(getBytesFromResource(R.drawable.prep_speak_2));
		byeArrListenStop.add(getBytesFromResource(R.drawable.prep_speak_3));

		byeArrSpeakStop.add(getBytesFromResource(R.drawable.prep_speak_3));
		byeArrSpeakStop.add(getBytesFromResource(R.drawable.prep_speak_1));
		byeArrSpeakStop.add(getBytesFromResource(R.drawable.mousejpg));

		byeArrSpeakFrames.add(getBytesFromResource(R.drawable.prep_speak_3));
		byeArrSpeakFrames.add(getBytesFromResource(R.drawable.speak_1));
		byeArrSpeakFrames.add(getBytesFromResource(R.drawable.speak_2));
		byeArrSpeakFrames.add(getBytesFromResource(R.drawable.speak_3));
		byeArrSpeakFrames.add(getBytesFromResource(R.drawable.speak_4));

		running = true;
		thread = new Thread(this);
		thread.start();

	}

	@Override
	public void run() {
		while (running) {
			// While the surface is not valid, the loop spins without drawing until it becomes
			// valid or running turns false.
			if (surfaceHolder.getSurface().isValid()) {
				Canvas canvas = surfaceHolder.lockCanvas();
				// lockCanvas can return null; the frame is skipped and tried again on the next
				// pass.
				if (canvas == null) {
					Log.e("null", "n");
					continue;
				}
				canvas.drawColor(Color.GRAY);
				// At width 480 the bitmap is drawn unscaled; otherwise it is stretched by w/480
				// and h/800, so 720 by 1200 gives 1.5 in both directions.
				if (w == 480) {
					canvas.drawBitmap(bitMap, 0, 0, null);
				} else {
					float scaleWidth = ((float) w) / 480;
					float scaleHeight = ((float) h) / 800;

					Paint px = new Paint();
					px.setFilterBitmap(true);

					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					canvas.drawBitmap(bitMap, matrix, px);

				}
				if (tapsColor > 0) {
					tapsColor -= 2;
				}
				if (tapsColor > 255) {
					pTaps.setAlpha(255);
					canvas.drawBitmap(bitTaps, canvas.getWidth() / 2 - bitTaps.getWidth() / 2, canvas.getHeight() / 2 - bitTaps.getHeight() / 2, pTaps);
				} else if (tapsColor > 0) {
					pTaps.setAlpha(tapsColor);
					canvas.drawBitmap(bitTaps, canvas.getWidth() / 2 - bitTaps.getWidth() / 2, canvas.getHeight() / 2 - bitTaps.getHeight() / 2, pTaps);
				}
				// Posting releases the canvas; without it the surface would stay locked.
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Any touch-down hides llFc.
			llFc.setVisibility(View.INVISIBLE);
		}

		// Returning true consumes the gesture, so its later events are delivered here too.
		return true;

	}

	/**
	 * Re-decodes the start frame if pause recycled it, then starts a fresh render thread.
	 */
	public void onResumeMySurfaceView() {
		if (bitMap == null) {
			bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.mousejpg);
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the timer chain, then waits for the render thread to exit before recycling bitMap,
	 * because a recycled bitmap cannot be drawn.
	 */
	public void onPauseMySurfaceView() {
		if (tim != null) {
			tim.cancel();
		}
		boolean retry = true;
		running = false;
		// join is retried after an interrupt, so the thread has surely ended before recycling.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				Log.e("error 6", e.toString());
			}
		}
		bitMap.recycle();
		bitMap = null;
	}

	/**
	 * Shows the listen-start frames in order, one per timer expiry. After the last one the timer
	 * is not restarted, so that frame stays up and isPlaying stays true.
	 */
	public void playListenStart() {

		isPlaying = true;
		tapsColor = 0;

		if (tim != null) {
			tim.cancel();
		}
		// onFinish restarts the timer held in tim and advances i, so each frame lasts about speed
		// milliseconds; the bound on i ends the chain.
		tim = new CountDownTimer(speed, speed) {
			int i = 0;

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (i < byeArrListenSrart.size() && i >= 0) {
					bitMap = BitmapFactory.decodeByteArray(byeArrListenSrart.get(i), 0, byeArrListenSrart.get(i).length);
					tim.start();
					i++;
				}
			}
		}.start();

	}

	/**
	 * Chains frames the same way as playListenStart, over byeArrListenStop, and leaves isPlaying
	 * unchanged.
	 */
	public void playListenStop() {

		if (tim != null) {
			tim.cancel();
		}
		tim = new CountDownTimer(speed, speed) {
			int i = 0;

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (i < byeArrListenStop.size() && i >= 0) {
					bitMap = BitmapFactory.decodeByteArray(byeArrListenStop.get(i), 0, byeArrListenStop.get(i).length);
					tim.start();
					i++;
				}
			}
		}.start();

	}

	/**
	 * Unlike the listen sequences, finishing this one clears okToSpeak and isPlaying, which lets
	 * idle and the click handlers run again.
	 */
	public void playTalkStop() {
		if (tim != null) {
			tim.cancel();
		}
		tim = new CountDownTimer(speed, speed) {
			int i = 0;

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (i < byeArrSpeakStop.size() && i >= 0) {
					bitMap = BitmapFactory.decodeByteArray(byeArrSpeakStop.get(i), 0, byeArrSpeakStop.get(i).length);
					tim.start();
					i++;
				} else {
					okToSpeak = false;
					isPlaying = false;
				}
			}
		}.start();

	}

	/**
	 * Maps frame 0 to 4 to a pair of adjacent byeArrSpeakFrames indexes and shows one of them,
	 * alternating on each call through plusFrame. Repeated calls with 2 show index 1, then 2, then
	 * 1. Any other value keeps the previous pair.
	 */
	public void playTalk(int frame) {

		if (frame == 0) {
			speakFrame1 = 0;
			speakFrame2 = 0;
		}
		if (frame == 1) {
			speakFrame1 = 0;
			speakFrame2 = 1;
		}
		if (frame == 2) {
			speakFrame1 = 1;
			speakFrame2 = 2;

		}
		if (frame == 3) {
			speakFrame1 = 2;
			speakFrame2 = 3;

		}
		if (frame == 4) {
			speakFrame1 = 3;
			speakFrame2 = 4;

		}

		if (plusFrame) {
			bitMap = BitmapFactory.decodeByteArray(byeArrSpeakFrames.get(speakFrame1), 0, byeArrSpeakFrames.get(speakFrame1).length);
		} else {
			bitMap = BitmapFactory.decodeByteArray(byeArrSpeakFrames.get(speakFrame2), 0, byeArrSpeakFrames.get(speakFrame2).length);
		}

		plusFrame = !plusFrame;
	}

	/**
	 * Reads every file in an asset folder into byeArr, in the order list returns them, then shows
	 * one per 10 ms timer expiry. A file that cannot be read fully becomes a null entry.
	 */
	public void playAnim(final String folder, final String text, final String nextFolder) {
		tapsColor = 0;
		isPlaying = true;
		String[] files = null;
		try {
			files = assetManager.list(folder);
		} catch (IOException e) {
		}

		// Cleared before refilling so frames from an earlier folder are not mixed in.
		byeArr.clear();
		for (String filename : files) {
			InputStream is = null;
			byte[] buffer = null;
			try {
				is = assetManager.open(folder + "/" + filename);
				// available is taken as the whole asset length; a shorter read sets the buffer to
				// null.
				int size = is.available();
				buffer = new byte[size];
				int res = is.read(buffer, 0, buffer.length);
				if (res != buffer.length)
					buffer = null;
			} catch (IOException e) {
				buffer = null;
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						;
					}
			}
			byeArr.add(buffer);
		}

		if (tim != null) {
			tim.cancel();
		}
		tim = new CountDownTimer(10, 10) {
			int i = 0;

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (i < byeArr.size()) {
					bitMap = BitmapFactory.decodeByteArray(byeArr.get(i), 0, byeArr.get(i).length);
					tim.start();
					i++;
				} else {
					byeArr.clear();
					// When text is given and the folder is not dollar_ask, the text panel is shown
					// and nextFolder plays with empty text, so that second run ends by clearing
					// isPlaying.
					if (text != "" && !folder.contains("dollar_ask")) {
						llFc.setVisibility(View.VISIBLE);
						tvFc.setText(text);

						playAnim(nextFolder, "", "");

					} else {
						isPlaying = false;
					}

				}
			}
		}.start();

	}

	/**
	 * Reads a raw resource whole into a byte array sized by available; it returns null on an IO
	 * error or a short read.
	 */
	byte[] getBytesFromResource(int res) {
		InputStream is = null;
		byte[] buffer = null;

		try {
			is = getResources().openRawResource(res);
			int size = is.available();

			buffer = new byte[size];
			int readen = is.read(buffer, 0, buffer.length);
			if (readen != buffer.length)
				buffer = null;
		} catch (IOException e) {
			buffer = null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				;
			}

		}
		return buffer;
	}

	/**
	 * Only starts when nothing is playing: picks yawn or idle with even odds and plays the sound
	 * stored under key 15 or 11.
	 */
	public void idle() {
		Random r = new Random();
		if (!isPlaying) {
			if (r.nextBoolean()) {
				playAnim("yawn", "", "");
				sp.play(soundPoolMap.get(15), 100, 100, 1, 0, 1f);
			} else {
				playAnim("idle", "", "");
				sp.play(soundPoolMap.get(11), 100, 100, 1, 0, 1f);
			}
		}
	}
	
	/**
	 * Ignores isPlaying, so it cuts off any running animation. Two of the four random values play
	 * hit, so hit occurs half the time and eye and tongue a quarter each.
	 */
	public void hit(){
		llFc.setVisibility(View.INVISIBLE);
		Random r = new Random();
		int rint = r.nextInt(4);
		Log.e("rint", String.valueOf(rint));
		if(rint==0){
			playAnim("eye", "", "");
			sp.play(soundPoolMap.get(9), 100, 100, 1, 0, 1f);
		}else if (rint==1){
			playAnim("tongue", "", "");
			sp.play(soundPoolMap.get(1), 100, 100, 1, 0, 1f);
		}else if (rint==2){
			playAnim("hit", "", "");
			sp.play(soundPoolMap.get(10), 100, 100, 1, 0, 1f);
		}else if (rint==3){
			playAnim("hit", "", "");
			sp.play(soundPoolMap.get(10), 100, 100, 1, 0, 1f);
		}
	}
	
	/**
	 * When idle, plays the sound under key 6 together with the dollar_ask animation.
	 */
	public void clicked(int rint){
		llFc.setVisibility(View.INVISIBLE);
		if (!isPlaying) {
				sp.play(soundPoolMap.get(6), 100, 100, 1, 0, 1f);
				playAnim("dollar_ask", "", "");
		}
	}
	
	public void fortune(){
		llFc.setVisibility(View.INVISIBLE);
		if (!isPlaying) {
				sp.play(soundPoolMap.get(6), 100, 100, 1, 0, 1f);
				playAnim("dollar_ask", "", "");
		}
	}
}
