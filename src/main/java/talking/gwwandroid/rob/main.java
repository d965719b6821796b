/*
 * Runs a talking-character screen that listens through VoiceRecorder, plays each recording back,
 * and moves the character's mouth from the recorded volume samples. The listening loop is a cycle:
 * srartMonitoring starts the recorder, the recorder's finish callback goes through
 * recordingIsFinished to play, and the end of play's amplitude timer calls srartMonitoring again.
 * tickStart's repeating 500 ms timer restarts monitoring once hold is cleared and the recorder is
 * idle. A random idle timer and the tap handlers stop the recorder, run an animation on
 * surfaceView and restart ticking. Every timer checks the shared flags quitting and
 * surfaceView.isPlaying, and the stop lifecycle methods set quitting and finish the activity.
 */
package talking.gwwandroid.rob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MASTAdView.MASTAdView;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class main extends Activity {
	
	int duration =0;
	
	MediaPlayer mediaPlayer;
	SharedPreferences preferences;
	
	/**
	 * Set once in srartMonitoring and read back by play as the URI of the file to replay, so play
	 * depends on monitoring having started first.
	 */
	String mFileName = null;
	MySurfaceView surfaceView;
	/**
	 * tickTimer re-arms itself from its own onFinish; idleTimer shares its name with the method
	 * that creates it.
	 */
	CountDownTimer idleTimer,tickTimer,ampTimer,durTimer;
	ProgressBar progressBar;
	/**
	 * Position of the next volume sample that the amplitude timer shows; play's finish handler
	 * resets it to 0 for the next recording.
	 */
	int ampIndex=0;
	/**
	 * Once true, every repeating timer stops re-arming and skips its work; it is set by the
	 * lifecycle methods and just before leaving for the market page.
	 */
	boolean quitting=false;
	/**
	 * While true, tickTimer's ticks do not restart monitoring; the second timer in tickStart
	 * clears it after the requested delay.
	 */
	boolean hold =true;
	ArrayList<Integer> arlInt;
	Vibrator vibrator;
	VoiceRecorder mVoiceRecorder;
	getfc arrayFiller;
	/**
	 * Both hold yyyy-MM-dd strings. lastDate comes from the "ld1" preference with "000" as its
	 * default, so a date is needed in "ld1" before the two can match.
	 */
	String curDate,lastDate;
	int sfInt;
	/**
	 * Creates an ad view limited to 480 by 50 pixels and appends it to the main layout; it needs
	 * setContentView to have run so the layout can be found.
	 */
	private void startBanner() {
		LinearLayout rl_mainLayout = (LinearLayout) findViewById(R.id.ll_mainLayout);		
		int siteId = 0;
		int zoneId = 0;
		MASTAdView adserverView = new MASTAdView(this, siteId, zoneId);
		adserverView.setMaxSizeX(480);
		adserverView.setMaxSizeY(50);
		adserverView.requestLayout();
		adserverView.update();		  	
		rl_mainLayout.addView(adserverView);
	}
	@Override	
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because the framework throws once
		// the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		setContentView(R.layout.main);
		startBanner();	
		final LinearLayout  LinLay = (LinearLayout) findViewById(R.id.linLayFill);
		surfaceView = new MySurfaceView(this);
		surfaceView.llFc=(RelativeLayout) findViewById(R.id.llb);
		surfaceView.tvFc=(TextView) findViewById(R.id.tvFc);
		surfaceView.llFc.setVisibility(View.INVISIBLE);
		surfaceView.assetManager=getAssets();
		surfaceView.cnt=this;
		// The integer keys 1 to 15 are the ids later passed to soundPoolMap.get. For example, the
		// purchase dialog plays 6, 7 and 8 for asking, refusing and agreeing.
		surfaceView.soundPoolMap.put(1, surfaceView.sp.load(this, R.raw.beee, 1));
		surfaceView.soundPoolMap.put(2, surfaceView.sp.load(this, R.raw.cake, 1));		 
		surfaceView.soundPoolMap.put(3, surfaceView.sp.load(this, R.raw.cookie_aga, 1));
		surfaceView.soundPoolMap.put(4, surfaceView.sp.load(this, R.raw.cookie_hihi, 1));
		surfaceView.soundPoolMap.put(5, surfaceView.sp.load(this, R.raw.cookie_oioi, 1));
		surfaceView.soundPoolMap.put(6, surfaceView.sp.load(this, R.raw.dollar_ask, 1));
		surfaceView.soundPoolMap.put(7, surfaceView.sp.load(this, R.raw.dollar_no, 1));
		surfaceView.soundPoolMap.put(8, surfaceView.sp.load(this, R.raw.dollar_yes, 1));
		surfaceView.soundPoolMap.put(9, surfaceView.sp.load(this, R.raw.eyehit, 1));
		surfaceView.soundPoolMap.put(10, surfaceView.sp.load(this, R.raw.hitnfall, 1));
		surfaceView.soundPoolMap.put(11, surfaceView.sp.load(this, R.raw.idle, 1));
		surfaceView.soundPoolMap.put(12, surfaceView.sp.load(this, R.raw.ponchik, 1));
		surfaceView.soundPoolMap.put(13, surfaceView.sp.load(this, R.raw.soup, 1));
		surfaceView.soundPoolMap.put(14, surfaceView.sp.load(this, R.raw.trap, 1));
		surfaceView.soundPoolMap.put(15, surfaceView.sp.load(this, R.raw.yanw, 1));
		idleTimer();
		// Posting waits until the layout has been measured, so the width and height are real. If
		// the width is still 0 at that moment, the drawing view is not added at all.
		LinLay.post(new Runnable() {			
			public void run() {
				if (LinLay.getWidth()!=0){
					LinLay.addView(surfaceView);
					surfaceView.h=LinLay.getHeight();
					surfaceView.w=LinLay.getWidth();
				}				
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar1); 
		arlInt = new ArrayList<Integer>();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		arrayFiller= new getfc();
		arrayFiller.fillArs(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor= preferences.edit();
		ImageView ivSup = (ImageView) findViewById(R.id.iv_btn_sup);
		ImageView ivTrap = (ImageView) findViewById(R.id.iv_btn_trap);
		ImageView ivPon = (ImageView) findViewById(R.id.iv_btn_ponch);
		ImageView ivCake = (ImageView) findViewById(R.id.iv_btn_cake);
		ImageView ivFc = (ImageView) findViewById(R.id.iv_btn_cookie);
		final Date cDate= new Date();         
		curDate= new SimpleDateFormat("yyyy-MM-dd").format(cDate);
		lastDate= preferences.getString("ld1", "000");
		// If today's date equals the stored one, the cookie button gets its alternate image.
		if (curDate.equals(lastDate)){
			ivFc.setImageResource(R.drawable.btn_cookie2);
		}
		// checking run time
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// runTime counts launches. On a first launch it reads 1 and stores 2, the second launch
		// reads 2 and stores 3, and the third reads 3, which matches the default callTime of 3, so
		// the rating dialog appears.
		int runTime = 	preferences.getInt("runTime",1);
		int callTime =  preferences.getInt("callTime",3);
		Log.e("runTime :"+String.valueOf(runTime), "callTime :"+String.valueOf(callTime));
		if (runTime==callTime){
			showRatingDialog();
		}
		editor = preferences.edit();
		editor.putInt("runTime", runTime+1);
		editor.commit();
		srartMonitoring();
		// All five buttons do the same thing: while no animation is playing, they stop an active
		// recorder so it cannot hear the sounds, then run the purchase prompt.
		ivCake.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (!surfaceView.isPlaying){
					if (mVoiceRecorder!=null)
						if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
							mVoiceRecorder.stop();
					showDi ();
				}
			}
		});
		ivTrap.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (!surfaceView.isPlaying){
					if (mVoiceRecorder!=null)
						if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
							mVoiceRecorder.stop();
					showDi ();
				}
			}
		});
		ivPon.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (!surfaceView.isPlaying){
					if (mVoiceRecorder!=null)
						if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
							mVoiceRecorder.stop();
					showDi ();
				}
			}
		});
		ivSup.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (!surfaceView.isPlaying){
					if (mVoiceRecorder!=null)
						if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
							mVoiceRecorder.stop();
					showDi ();
				}
			}
		});
		ivFc.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// cDate is fixed when the activity is created, so curDate is recomputed here but
				// keeps that day's value. It is only logged before the same prompt as the other
				// buttons.
				curDate= new SimpleDateFormat("yyyy-MM-dd").format(cDate);
				lastDate= preferences.getString("ld1", "000");
				Log.e("curDate", String.valueOf(curDate));
				Log.e("lastDate", String.valueOf(lastDate));
				if (!surfaceView.isPlaying){
					if (mVoiceRecorder!=null)
						if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
							mVoiceRecorder.stop();
					showDi ();
				}
			}
		});
	}
	/**
	 * Plays the asking sound and animation at once, and opens the dialog 2 seconds later so the
	 * animation can run first.
	 */
	public void showDi (){	 
		new CountDownTimer(2000, 2000) {
			public void onTick(long millisUntilFinished) {			
			}
			public void onFinish() {
				showDi2();
			}
		}.start();
		surfaceView.sp.play(surfaceView.soundPoolMap.get(6), 100, 100, 1, 0, 1f);
		surfaceView.playAnim("dollar_ask", "", "");
	}
	public void showDi2 (){
		// Keeping isPlaying true while the dialog is open blocks taps, idle animations and
		// monitoring restarts; each button clears it again.
		surfaceView.isPlaying=true;			
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);		 
		alertDialog.setTitle("Unlock Animations");			 
		alertDialog.setMessage("Would you like to unlock all animations for 1 dollar?");			 
		alertDialog.setIcon(R.drawable.ic_launcher);
		ImageView iv = new ImageView(this);
		Bitmap bitDi = BitmapFactory.decodeResource(getResources(), R.drawable.dialog);
		iv.setImageBitmap(bitDi);
		alertDialog.setView(iv);
		alertDialog.setPositiveButton("YES, please.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				surfaceView.sp.play(surfaceView.soundPoolMap.get(8), 100, 100, 1, 0, 1f);
				surfaceView.playAnim("dollar_yes", "", "");
				// The 1.5 second delay lets the agreeing animation play before the market page
				// opens and this activity finishes. Setting quitting stops the repeating timers.
				new CountDownTimer(1500, 1500) {
					public void onTick(long millisUntilFinished) {		}
					public void onFinish() {
						quitting =true;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=talking.mouse.rob"));
						startActivity(intent);
						finish();
					}
				}.start();	
				dialog.cancel();
				surfaceView.isPlaying=false;
			}
		});		
		alertDialog.setNegativeButton("NO, thanks.",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {		
				surfaceView.sp.play(surfaceView.soundPoolMap.get(7), 100, 100, 1, 0, 1f);
				surfaceView.playAnim("dollar_no", "", "");
				dialog.cancel();
				surfaceView.isPlaying=false;				
			}
		});			
		alertDialog.show();
	}
	public void t(String msg){
		Toast toast = Toast.makeText(this, msg, 2500); 
		toast.show();	 
	}
	/**
	 * Takes a View so it matches the signature of a layout onClick handler. After the hit
	 * animation, tickStart(2500) keeps monitoring off for 2.5 seconds.
	 */
	public void mouseHit(View v){
		if (!surfaceView.isPlaying){
			if (mVoiceRecorder!=null)
				if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
					mVoiceRecorder.stop();
			surfaceView.hit();
			tickStart(2500);
		}
	}
	public void idleTimer (){
		// nextInt(15000) gives 0 to 14999, so each idle wait is between 15000 and 29999 ms.
		int ranTime = new Random().nextInt(15000) + 15000;
		idleTimer = new CountDownTimer(ranTime,ranTime) {
			public void onTick(long millisUntilFinished) {				
			}
			public void onFinish() {
				if (!quitting){
					// The next idle timer is armed before the isPlaying check, so the chain keeps
					// going even when this round is skipped.
					idleTimer();	
					if (!surfaceView.isPlaying){
						if (mVoiceRecorder!=null)
							if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)
								mVoiceRecorder.stop();
						surfaceView.idle();
						// A delay of 0 clears hold almost at once, so monitoring can resume on the
						// next 500 ms tick.
						tickStart(0);
					}
				}				
			}
		}.start();
	}
	/**
	 * The recorder is created and given its listeners only when the field is null, which happens
	 * on first use and after the lifecycle methods clear it. While an animation is playing, it
	 * starts ticking instead, so the restart is retried later.
	 */
	public void srartMonitoring(){
		if (!surfaceView.isPlaying){
			if (mVoiceRecorder==null){
				mFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio.wav"; /* recording output file */
				mVoiceRecorder = VoiceRecorder.getInstanse();
				mVoiceRecorder.setOutputFile(mFileName);
				mVoiceRecorder.setOnRecordingStartingListener(new OnRecordingStartingListener() {	
					public void onEvent() {
						recordingIsStarted();
					}
				});
				mVoiceRecorder.setOnRecordingFinishListener(new OnRecordingFinishListener() {				
					public void onEvent(final RecordData mRecordData) {
						recordingIsFinished(mRecordData);			
					}
				});
			}
			mVoiceRecorder.start();
		}else{
			tickStart(0);
		}
	}
	/**
	 * Each call makes a new tickTimer. Because the re-arm calls tickTimer.start() through the
	 * field, every running chain restarts whichever timer the field holds at that moment.
	 */
	public void tickStart(int tint){
		hold=true;
		tickTimer = new CountDownTimer(500, 500) {
			public void onTick(long millisUntilFinished) {			
			}
			public void onFinish() {
				if (!quitting){
					tickTimer.start();
					if (!surfaceView.isPlaying){
						if (!hold){
							// Monitoring restarts only when the recorder is in none of
							// INITIALIZING, MONITORING or RECORDING, for example after stop.
							if (mVoiceRecorder.getState()!=State.INITIALIZING){
								if (mVoiceRecorder.getState()!=State.MONITORING){
									if (mVoiceRecorder.getState()!=State.RECORDING){
										srartMonitoring();
									}
								}
							}
						}
					}
				}
			}
		}.start();
		new CountDownTimer(tint, tint) {
			public void onTick(long millisUntilFinished) {			
			}
			public void onFinish() {
				hold=false;
			}
		}.start();		
	}
	
	public void recordingIsStarted(){
		// runOnUiThread makes the view animation run on the main thread, whichever thread the
		// recorder callback arrives on.
		runOnUiThread(new Runnable() {
			public void run() {
				surfaceView.playListenStart();
			}
		});		
	}
	public void recordingIsFinished(final RecordData mRecordData){		
		runOnUiThread(new Runnable() {
			public void run() {	
				surfaceView.playListenStop();
				// A 500 ms pause separates the listen-stop animation from the playback.
				new CountDownTimer(500, 500) {
					public void onTick(long millisUntilFinished) {			
					}
					public void onFinish() {
						// The recording length arrives as a long and is cast to int for play.
						play (mRecordData.getVolume(),mRecordData.getStepInMilliseconds(),(int) mRecordData.getRecordLengthInMilliseconds());
						Log.e("1 speed", String.valueOf(mRecordData.getStepInMilliseconds()));
						Log.e("1 array lenght", String.valueOf(mRecordData.getVolume().length));
						Log.e("1 recording length", String.valueOf(mRecordData.getRecordLengthInMilliseconds()));
					}
				}.start();
			}
		});		
	}
	public void play(final int [] arr, final int steps, final int duration){
		// The amplitude timer runs 500 ms shorter than the recording; a 3000 ms recording drives
		// mouth frames for 2500 ms.
		final int dur=duration-500;
		mediaPlayer = MediaPlayer.create(this, Uri.parse(mFileName));
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				Log.e("2 rec len", String.valueOf(mediaPlayer.getDuration()));					
				mediaPlayer.start();	
				// Each tick, every steps milliseconds, shows one volume sample, so the samples
				// advance at the rate they were recorded.
				ampTimer = new CountDownTimer(dur, steps) {
					public void onTick(long millisUntilFinished) {
						if (!quitting){
							// Samples stop two short of the end of the array; later ticks only
							// wait for onFinish.
							if (ampIndex<arr.length-2){
								int amax = arr[ampIndex];
								progressBar.setProgress(amax);
								// The sample is scaled to thousands before choosing a frame. For
								// example, 3000 becomes 3 and gives frame 0, 12000 gives frame 1,
								// and 40000 gives frame 4. Values such as 7000 or 15000 match no
								// branch and leave the current frame showing.
								amax=amax/1000;
								if (amax<5){
									surfaceView.playTalk(0);
								}else if (amax>10&&amax<15){
									surfaceView.playTalk(1);
								}else if (amax>15&&amax<20){
									surfaceView.playTalk(2);
								}else if (amax>25&&amax<30){
									surfaceView.playTalk(3);
								}else if (amax>30){
									surfaceView.playTalk(4);
								}
								ampIndex++;
							}
						}
					}
					// Resets the bar and the sample index, releases the player, and restarts
					// listening, which closes the listen and playback cycle.
					public void onFinish() {
						try{
							progressBar.setProgress(0);
							ampIndex=0;
							surfaceView.playTalkStop();						
							mediaPlayer.release();
							srartMonitoring();
						}catch (Exception e) {		};
						}
				}.start();	
			}
		});
	}
	@Override
	protected void onPause(){
		super.onPause();
		quitting=true;
		if (mVoiceRecorder!=null)
			if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)mVoiceRecorder.stop();
		mVoiceRecorder=null;
		if (surfaceView!=null){
			surfaceView=null;
		}
		finish();
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}
	@Override
	protected void onStop(){			
		super.onStop();
		// This does the same teardown as onPause, in case onStop is reached on its own.
		FlurryAgent.onEndSession(this);
		quitting=true;
		if (mVoiceRecorder!=null)
			if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)mVoiceRecorder.stop();
		mVoiceRecorder=null;
		if (surfaceView!=null){
			surfaceView=null;
		}
		finish();
	}
	@Override
	protected void onDestroy (){
		super.onDestroy();
		quitting=true;
		if (mVoiceRecorder!=null)
			if (mVoiceRecorder.getState()==State.MONITORING||mVoiceRecorder.getState()==State.RECORDING)mVoiceRecorder.stop();
		mVoiceRecorder=null;
		if (surfaceView!=null){
			surfaceView=null;
		}
		finish();
		// Killing the process after finish ends any timers or recorder threads that are still
		// running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * Shows a dialog asking the user to rate the application in the market.
	 * Choosing Later postpones the next prompt by five more runs.
	 */
	public void showRatingDialog() {	  
		  AlertDialog.Builder alert = new AlertDialog.Builder(this);
		  alert.setTitle("Talking mouse");
		  alert.setMessage("Please support our app by rating it 5 stars.");

		  alert.setPositiveButton("Rate App",new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				 Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=talking.gwwandroid.rob"));
				 // NO_HISTORY keeps the market page out of the back stack, and
				 // CLEAR_WHEN_TASK_RESET removes it when the task is reset from the launcher.
				 marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				 startActivity(marketIntent);
			 }
		  });
		  alert.setNegativeButton("Later",new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				 int callTime = preferences.getInt("callTime",3);
				 // show the rating dialog again five runs later
				 SharedPreferences.Editor editor = preferences.edit();
				 // With callTime 3, stored or by default, Later moves the next prompt to run 8.
				 editor.putInt("callTime", callTime+5);
				 editor.commit();
			 }
		  });
		  alert.show();
	}
}
