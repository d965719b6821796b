package talking.gwwandroid.rob;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide singleton that records mono 16-bit PCM from the microphone at 44100 Hz, tracks the
 * peak level, and on stop writes the captured bytes out as a WAV file.
 */
public class VoiceRepeater implements IRecorder {
	private static VoiceRepeater instance;

	private final String LOG_TAG = "qqq";
	private AudioRecord mAudioRecord = null;
	private Thread recordingThread = null;
	private int audioSource;
	private int sampleRateInHz;
	private int channelConfig;
	private int audioFormat;
	private short numChannels;
	private short bitsPerSample;
	private int bufferSize;
	private int cAmplitude = 0;
	private String filePath = null;
	private String tempFilePath = null;
	private volatile State state;
	/**
	 * Byte count of the audio data. copyWaveFile sets it from the temp file length, and it feeds
	 * both the header and the duration.
	 */
	long subchunk2Size = 0;
	/**
	 * The RIFF size leaves out the 8-byte "RIFF" tag and size field, so it is the data length plus
	 * the remaining 36 header bytes.
	 */
	long chunkSize = subchunk2Size + 36;
	private long byteRate;
	private long blockAlign;
	private long maxAmplLastTime = 0;
	private int silentTimeToStop = 1500;
	private int threshold = 3000;
	OnRecordingStartingListener mStartingListener;
	OnRecordingFinishListener mFinishListener;
	OnGetMaxAmplitudeListener mMaxAmplitudeListener;

	public void setOnRecordingStartingListener(
			OnRecordingStartingListener eventListener) {
		mStartingListener = eventListener;
	}

	public void setOnRecordingFinishListener(
			OnRecordingFinishListener eventListener) {
		mFinishListener = eventListener;

	}

	public void setOnGetMaxAmplitudeListener(
			OnGetMaxAmplitudeListener eventListener) {
		mMaxAmplitudeListener = eventListener;
	}

	/**
	 * Any failure leaves state at ERROR instead of throwing, so callers must check getState before
	 * calling start.
	 */
	private VoiceRepeater() {
		try {
			audioSource = MediaRecorder.AudioSource.MIC;
			sampleRateInHz = 44100;
			channelConfig = AudioFormat.CHANNEL_IN_MONO;
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			numChannels = 1;
			bitsPerSample = 16;
			bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);
			mAudioRecord = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufferSize);
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new Exception("AudioRecord initialization failed");
			}

			cAmplitude = 0;
			filePath = null;
			tempFilePath = null;
			// State must be INITIALIZING before setOutputFile, which acts only in that state and
			// then moves it to READY.
			state = State.INITIALIZING;
			String filePatch = (Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			filePatch += "/audio.wav";
			setOutputFile(filePatch);
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, e.getMessage());
			} else {
				Log.e(LOG_TAG, "Unknown error occured while initializing recording");
			}
			state = State.ERROR;
			Log.i(LOG_TAG, "state = State.ERROR");
		}
	}

	public static VoiceRepeater getInstanse() {
		if (instance == null) {
			instance = new VoiceRepeater();
		}
		return instance;
	}

	public State getState() {
		return state;
	}

	@Override
	public void start() {
		// stop() released the previous AudioRecord, so a stopped recorder gets a new one.
		if (state == State.STOPPED)
			mAudioRecord = new AudioRecord(audioSource, sampleRateInHz,
					channelConfig, audioFormat, bufferSize);
		// The peak starts over, so only this take's sound starts a recording.
		cAmplitude = 0;
		// The device must be recording before the worker thread begins reading from it, and the
		// state set before it starts: its loop runs only while MONITORING or RECORDING.
		mAudioRecord.startRecording();
		state = State.MONITORING;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioDataToTempFile();
			}
		});
		recordingThread.start();
		Log.i(LOG_TAG, "state = State.MONITORING");
	}

	/**
	 * Runs on the worker thread. While MONITORING it only updates the peak, until a sample above
	 * threshold turns it to RECORDING; bytes reach the temp file only while RECORDING, from that
	 * block on. The loop ends once stop moves state away from both values.
	 */
	private void writeAudioDataToTempFile() {
		byte data[] = new byte[bufferSize];
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(tempFilePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		int read = 0;
		if (os != null) {
			while (state == State.RECORDING || state == State.MONITORING) {
				read = mAudioRecord.read(data, 0, bufferSize);
				// A read that returns ERROR_INVALID_OPERATION is dropped without touching the peak
				// or the file.
				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					updateAmplitude(data);
					if (state == State.MONITORING && cAmplitude > threshold) {
						state = State.RECORDING;
						Log.i(LOG_TAG, "state = State.RECORDING");
						if (mStartingListener != null)
							mStartingListener.onEvent();
					}
					try {
						if (state == State.RECORDING)
							os.write(data);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop() {
		if (state == State.MONITORING) {
			try {
				// State changes before the device stops so that the worker loop sees it and exits.
				state = State.STOPPED;
				mAudioRecord.stop();
				if (null != mAudioRecord) {
					mAudioRecord.release();
				}
				Log.i(LOG_TAG, "state = State.STOPPED");
				recordingThread = null;
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Unknown error occured in stop() while monitoring");
				state = State.ERROR;
				Log.i(LOG_TAG, "state = State.ERROR");
			}
		} else if (state == State.RECORDING) {
			try {
				state = State.STOPPED;
				mAudioRecord.stop();
				if (null != mAudioRecord) {
					mAudioRecord.release();
				}
				Log.i(LOG_TAG, "state = State.STOPPED");

				recordingThread.join();
				recordingThread = null;
				copyWaveFile(tempFilePath, filePath);
				// Milliseconds = 1000 * bytes / (channels * bits / 8 * rate). At 88200 bytes per
				// second, 176400 bytes gives 2.0 s, stored as 2000.
				double secondsD = (subchunk2Size * 1.0)
						/ (numChannels * bitsPerSample / 8 * sampleRateInHz);
				long seconds = Math.round(1000.0 * secondsD);
				RecordData mRecordData = new RecordData(filePath,
						subchunk2Size, seconds, 0, null);
				if (mFinishListener != null)
					mFinishListener.onEvent(mRecordData);
			} catch (Exception e) {
				Log.e(LOG_TAG,
						"Unknown error occured in stop() while recording");
				state = State.ERROR;
				Log.i(LOG_TAG, "state = State.ERROR");
			}
		} else {
			Log.e(LOG_TAG, "stop() called on illegal state");
			state = State.ERROR;
			Log.i(LOG_TAG, "state = State.ERROR");
		}

		// The temp file is removed only after a clean stop; after an error it stays on disk.
		if (state == State.STOPPED) {
			File file = new File(tempFilePath);
			file.delete();
			Log.i(LOG_TAG, "tempFile was deleted");
		}
	}

	@Override
	public void setOutputFile(String argPath) {
		try {
			// Existing output and temp files are deleted so that a new take starts empty.
			if (state == State.INITIALIZING) {
				filePath = argPath;
				// Raw PCM goes to "<path>.tmp" and gets a header only when it is copied to the
				// final path on stop.
				tempFilePath = filePath + ".tmp";
				File file = new File(filePath);
				File tempFile = new File(tempFilePath);
				if (file.exists())
					file.delete();
				if (tempFile.exists())
					tempFile.delete();

				state = State.READY;
				Log.i(LOG_TAG, "state = State.READY");
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, e.getMessage());
			} else {
				Log.e(LOG_TAG, "Unknown error occured while setting output path");
			}
			state = State.ERROR;
			Log.i(LOG_TAG, "state = State.ERROR");
		}
	}

	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;

		// For 44100 Hz mono 16-bit this is 44100 * 1 * 16 / 8 = 88200 bytes per second, and
		// blockAlign is 1 * 16 / 8 = 2 bytes per frame.
		byteRate = sampleRateInHz * numChannels * bitsPerSample / 8;

		blockAlign = numChannels * bitsPerSample / 8;
		byte[] data = new byte[bufferSize];

		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			// The sizes come from the temp file length before copying, so the header can be
			// written first and the body follows unchanged.
			subchunk2Size = in.getChannel().size();
			chunkSize = subchunk2Size + 36;

			Log.i(LOG_TAG, "File size: " + chunkSize);

			writeWaveFileHeader(out);

			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the fixed 44-byte canonical header. Multi-byte fields are little-endian, lowest byte
	 * first.
	 */
	private void writeWaveFileHeader(FileOutputStream out) throws IOException {
		/*
		 * WAVE PCM soundfile format (canonical / minimum): [0-3] "RIFF"
		 * (ascii characters) [4-7] total length of package, 4-byte integer
		 * (byte order: little-endian) [8-11] "WAVE" [12-15] "fmt " [16-19]
		 * length of the next block, (uint32): 16 [20-21] audio format, (uint16):
		 * 1 = PCM (Linear quantization) values > 1 indicate some form of
		 * compression [22-23] no. channels, (uint16): 1=mono, 2=stereo [24-27]
		 * samplerate, (uint32): 8000, 16000, 22050, 44100 ...
		 * [Hz=samples/second] [28-31] byte rate, (uint32): (samplerate * bits /
		 * 8 * channels) [32-33] block align, (uint16): (bits/sample * channels
		 * /8) [34-35] bits per sample (uint16): 8: 8-bit, 16: 16-bit, etc.
		 * [36-39] "data" [40-43] length of immediately following data block,
		 * (uint32) Followed by: [0-n] raw audio data (interleaved)
		 */
		byte[] header = new byte[] { 'R', 'I', 'F', 'F', // [0-3] RIFF
				(byte) (chunkSize & 0xff), (byte) ((chunkSize >> 8) & 0xff),
				(byte) ((chunkSize >> 16) & 0xff),
				(byte) ((chunkSize >> 24) & 0xff), 'W', 'A', 'V', 'E', // [8-11]
																// WAVE
				'f', 'm', 't', ' ', 16, 0, 0, 0, // [16-19] fmt block length
				1, 0, // [20-21] audio format
				(byte) numChannels, // [22-23] no. channels
				0,
				(byte) (sampleRateInHz & 0xff), (byte) ((sampleRateInHz >> 8) & 0xff),
				(byte) ((sampleRateInHz >> 16) & 0xff),
				(byte) ((sampleRateInHz >> 24) & 0xff), // [24-27] samplerate
				(byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff),
				(byte) ((byteRate >> 16) & 0xff),
				(byte) ((byteRate >> 24) & 0xff), // [28-31] byte rate
				(byte) blockAlign, (byte) 0, // [32-33] blockAlign
				(byte) bitsPerSample, (byte) 0, // [34-35] bits per sample
				'd', 'a', 't', 'a', (byte) (subchunk2Size & 0xff),
				(byte) ((subchunk2Size >> 8) & 0xff),
				(byte) ((subchunk2Size >> 16) & 0xff),
				(byte) ((subchunk2Size >> 24) & 0xff), // [40-43] data block
														// length
		};
		out.write(header, 0, 44);
	}

	/**
	 * Returns the peak since the previous call and resets it, so each call covers one interval.
	 * Outside MONITORING and RECORDING it returns 0 and skips the listener.
	 */
	private int getMaxAmplitude() {
		int maxAmplitude = 0;
		if (state == State.MONITORING || state == State.RECORDING) {
			maxAmplitude = cAmplitude;
			cAmplitude = 0;
			Log.i(LOG_TAG, "return maxAmplitude = " + maxAmplitude);
			if (mMaxAmplitudeListener != null) {
				mMaxAmplitudeListener.onEvent(maxAmplitude);
			}
		} else {
			Log.i(LOG_TAG, "return maxAmplitude = 0");
		}
		return maxAmplitude;
	}

	/**
	 * Keeps a running maximum of signed sample values; negative samples never raise it.
	 */
	private void updateAmplitude(byte data[]) {
		if (bitsPerSample == 16) {
			// little-endian sample: b1 = data[i*2], b2 = data[i*2+1]
			for (int i = 0; i < data.length / 2; i++) {
				short curSample = getShort(data[i * 2], data[i * 2 + 1]);
				if (curSample > cAmplitude) {
					cAmplitude = curSample;
				}
			}
		} else { // 8 bit
			for (int i = 0; i < data.length; i++) {
				if (data[i] > cAmplitude) {
					cAmplitude = data[i];
				}
			}
		}
	}

	private short getShort(byte argB1, byte argB2) {
		// The low byte is masked to stop sign extension, and the high byte keeps the sign. For
		// example, bytes 0x34, 0x12 give 0x1234 = 4660.
		return (short) ((0xff & argB1) | (argB2 << 8));
	}
}
