package talking.gwwandroid.rob;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * States run INITIALIZING, then READY after setOutputFile, MONITORING after start(), RECORDING
 * once a block is loud enough, and STOPPED after stop() or enough quiet blocks. A call in the
 * wrong state moves to ERROR, and no method leaves ERROR.
 */
public class VoiceRecorder implements IRecorder {
	    /**
	     * INITIALIZING : recorder is initializing;
	     * READY : recorder has been initialized, recorder not yet started
	     * MONITORING : monitoring
	     * RECORDING : recording
	     * ERROR : reconstruction needed
	     * STOPPED: reset needed
	     */
	    
		private final String LOG_TAG = "zzz";
		
		// constants of params for wave-file
	    private static final int RECORDER_SAMPLERATE = 44100;
	    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	    private static final int RECORDER_SOURCE = MediaRecorder.AudioSource.MIC;
	    
	    // bouds for trashhold of max amplitude of input audio data
	    private int thresholdForStart = 3000;
	    /**
	     * Percent values are shares of the samples in one block. countForSilence is the number of
	     * quiet blocks tolerated before the automatic stop.
	     */
	    private int percentForStart = 3;
	    private int thresholdForStop = 1000;
	    private int percentForStop = 3;
	    private int countForSilence = 3;
	    private long maxAmplLastTime = 0;
	    
	    // time interval for data to be shown on graph
	    private int VOLUME_STEP_IN_MS = 80;
	    
	    
    
	    // parameters of wave-file
	    private int audioSource;  
	    private int sampleRateInHz; 
	    private short numChannels; 
	    private int audioFormat; 
	    private int bufferSize;
	    private short bitsPerSample; 
	    /**
	     * With 4 periods, each block read holds a quarter second of audio.
	     */
	    private int period = 4; // number of time intervals where we split time interval of buffer
	    private int bitsPerSecond;
	    private int bytesPerSecond;
	    private int bitsPerPeriod;
	    private int bytesPerPeriod;
	    private long byteRate;
	    private long blockAlign;
	    long subchunk2Size = 0;
	    long chunkSize = subchunk2Size + 36;	    
	    
	    // params of recorder
		private int cAmplitude;
	    private volatile State state;
	    private Thread recordingThread = null;
	    private AudioRecord mAudioRecord = null;
	    private String filePath;
	    private String tempFilePath;
	    
	    // Events
	    OnRecordingStartingListener mStartingListener;
	    OnRecordingFinishListener mFinishListener;
	    OnGetMaxAmplitudeListener mMaxAmplitudeListener;
	    
	    // setters for Listeners
	    public void setOnRecordingStartingListener(OnRecordingStartingListener eventListener) {
	        mStartingListener = eventListener;
	    }

	    public void setOnRecordingFinishListener(OnRecordingFinishListener eventListener) {
	    	mFinishListener = eventListener;
	    }
	    
	    public void setOnGetMaxAmplitudeListener(OnGetMaxAmplitudeListener eventListener) {
	    	mMaxAmplitudeListener = eventListener;
	    }
	   
	    
	    private VoiceRecorder(int audioSource, int sampleRateInHz, 
	    		int channelConfig, int audioFormat) {
	        // The constructor never throws. Any failure, including a buffer smaller than the
	        // platform minimum, leaves the state ERROR, so callers must check getState() before
	        // use.
	        try {
	        	// Any encoding other than 16-bit PCM is treated as 8 bits per sample.
	        	if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
		            bitsPerSample = 16;
		        } else {
		            bitsPerSample = 8;
		        }
		 
		        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
		            numChannels = 1;
		        }else {
		            numChannels = 2;  // always 2
		        }
		        
                
	            this.audioSource = audioSource;
	            this.sampleRateInHz = sampleRateInHz; 
	            this.audioFormat = audioFormat;
  
	            bitsPerSecond = sampleRateInHz * bitsPerSample; // bits per sec without stereo
	            bytesPerSecond = bitsPerSecond / 8;
	            // time interval of 1 sec will be splitted into 4 intervals - for graph
	            bitsPerPeriod = bitsPerSecond / period; // how much bits in one period
	            bytesPerPeriod = bytesPerSecond / period;
	            // This is one second of audio, 88200 bytes. It serves as both the AudioRecord
	            // buffer and the copy buffer in copyWaveFile.
	            bufferSize = bitsPerSecond / 8;  
	            
	            int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
	                    channelConfig, audioFormat);     
	            
	            if (bufferSize < minBufferSize) {
	                // This exception has no message, so the catch logs the unknown-error text.
	                throw new Exception();
	            }

	           
	            mAudioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize);

	            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
	                throw new Exception("AudioRecord initialization failed");
	            }
	            cAmplitude = 0;
	            
	            filePath = null;
	            tempFilePath = null;
	            
	            state = State.INITIALIZING;
	            Log.i(LOG_TAG, "state = State.INITIALIZING");
	            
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
	    
        public State getState() {
        	return state;
        }
        
	    public static VoiceRecorder getInstanse() {
	        VoiceRecorder result = new VoiceRecorder(RECORDER_SOURCE, RECORDER_SAMPLERATE,
	        		AudioFormat.CHANNEL_IN_MONO, RECORDER_AUDIO_ENCODING);
	        
	        return result; 
	    }

	    /**
	     * Currently has no effect.
	     * @param threshold
	     */
	    public void setThreshold(int threshold) {
	    }
	    
	    /**
	     * Currently has no effect.
	     * @param silentTime
	     */
	    public void setSilentTimeToStop(int silentTime) {
	    }

	    /**
	     * getMaxAmplitude
	     * Gets the maximum absolute amplitude that was sampled since the last call to this method.
	     * @return returns Returns the maximum absolute amplitude measured since the last call, or 0 when called for the first time.
	     */
	    
	    private int getMaxAmplitude() {
	    	int lResult = 0;
	    	// Outside MONITORING and RECORDING this returns 0 without notifying the listener.
	    	// Otherwise the stored peak is reset to 0 once read.
	    	if ((state == State.MONITORING) || (state == State.RECORDING)) {
	    		lResult = cAmplitude;
	    		cAmplitude = 0;// once maxAmpl was called - it must be zeroing
	    		
	    		if (mMaxAmplitudeListener != null) {
	            	mMaxAmplitudeListener.onEvent(lResult);
	            }
	        }
	        
	        return lResult;
	    }

	    /**
	     * start
	     * Starts or resumes the audio data tracking and recording.
	     */
	    @Override
	    public void start() {
	    	if (state == State.STOPPED) {
	    		// stop() released the previous AudioRecord, so a stopped recorder gets a new one
	    		// and passes through READY before starting again. The output path from
	    		// setOutputFile is kept.
	    		mAudioRecord = new AudioRecord(audioSource, sampleRateInHz, numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO, audioFormat, bufferSize);
	            state = State.READY;
	        }

	        if (state == State.READY) {
	        	mAudioRecord.startRecording();
	        	// Set before the thread starts: its loop runs only while MONITORING or RECORDING.
	            state = State.MONITORING; 
	        	recordingThread = new Thread(new Runnable() {
	    			@Override
	    			public void run() {
	    				writeAudioDataToTempFile();
	    			}
	    		});
	    		recordingThread.start();
	            Log.i(LOG_TAG, "state = State.MONITORING");
	        } else {
	        	// Any call outside READY or STOPPED, including a second start() while running,
	        	// moves to ERROR.
	        	Log.e(LOG_TAG, "start() called on illegal state");
	        	state = State.ERROR;
	        	Log.i(LOG_TAG, "state = State.ERROR");
	        }
	    }
	    
	    private void writeAudioDataToTempFile() {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(tempFilePath);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}

			byte[] data = new byte[bytesPerPeriod]; // buffer to write
			byte[] preData = new byte[bytesPerPeriod]; // data over max ampl to write later if max ampl was exited
			boolean preDataFilled = false; // data over max ampl started first time or is already rewrited
			
			int previousSilent = 0;

			// If the temp file cannot be opened, the thread ends at once while the state stays
			// MONITORING.
			if (null != os) {

				while (state == State.RECORDING || state == State.MONITORING) {
					int read = mAudioRecord.read(data, 0, data.length);
					// skip reads failing because the object isn't properly initialized
					if (AudioRecord.ERROR_INVALID_OPERATION != read) {
						int countOverThreshold = 0;
						
						// check amplitudes for getting steps for graphs
						int over1k = 0, over2k = 0, over3k = 0, over4k = 0, over5k = 0, over7k = 0, over10k = 0, over15k = 0;
						for (int i = 0; i < (data.length/2); i++) {
							 short s = getShort(data[i*2], data[i*2+1]);
							 if (state == State.MONITORING) {
								 // s is signed, so only positive samples above the threshold are
								 // counted. Negative half-waves never raise the count.
								 if (s > thresholdForStart) { 
									 countOverThreshold++; 
								 }
							 } else {
								 if (s > thresholdForStop) {
									 countOverThreshold++; 
								 }
							 }		
							 if (s >= 1000 && s < 2000) {
								 over1k++;
							 } else if (s >= 2000 && s < 3000) {
								 over2k++;
							 } else if (s >= 3000 && s < 4000) {
								 over3k++;
							 } else if (s >= 4000 && s < 5000) {
								 over4k++;
							 } else if (s >= 5000 && s < 7000) {
								 over5k++;
							 } else if (s >= 7000 && s < 10000) {
								 over7k++;
							 } else if (s >= 10000 && s < 15000) {
								 over10k++;
							 } else if (s >= 15000) {
								 over15k++;
							 }
						}
						int summOfLevels = over1k + over2k + over3k + over4k + over5k + over7k + over10k + over15k;
						// These thresholds are sample counts per block. With 22050-byte blocks:
						// 22050 / 2 = 11025 samples, / 100 = 110 after integer division, * 3 = 330
						// samples. The division happens before the multiply, so blocks under 200
						// bytes get a threshold of 0.
						int thresholdInPercentForStart = (data.length / 2 / 100) * percentForStart;
						int thresholdInPercentForStop  = (data.length / 2 / 100) * percentForStop;
						if (state == State.MONITORING) {
							Log.i(LOG_TAG, "countOverThreshold = " + countOverThreshold + " / " + thresholdInPercentForStart);
						} else {
							Log.i(LOG_TAG, "countOverThreshold = " + countOverThreshold + " / " + thresholdInPercentForStop);
						}
						if (state == State.RECORDING) {
							if (countOverThreshold < thresholdInPercentForStop) {
								// Silence is counted per quiet block, and stop() fires on the next
								// quiet block once the count already equals countForSilence. With
								// 3, that takes four quiet blocks in a row, about one second at
								// four blocks per second. Any loud block resets the count.
								if (previousSilent == countForSilence) {
									previousSilent = 0;
									// Here stop() runs on the recording thread, not the thread
									// that called start(), so the finish listener is invoked on
									// this thread. Setting STOPPED also ends this loop.
									stop();
								} else {
									previousSilent++;
									Log.i(LOG_TAG, "previousSilent = " + previousSilent);
								}
							} else {
								previousSilent = 0;
							}
						}
						if (state == State.MONITORING) {
							if (countOverThreshold > thresholdInPercentForStart) {
								maxAmplLastTime = System.currentTimeMillis();
								state = State.RECORDING;
								Log.i(LOG_TAG, "RECORDING !!!");
								if (mStartingListener != null) {
				                        mStartingListener.onEvent();
								}
							} else {
								// While monitoring, the latest quiet block is kept so it can be
								// written ahead of the first loud block, keeping the quarter
								// second before the trigger. Only one block is held; each quiet
								// block overwrites the previous one.
								for(int i = 0; i < data.length; i++) {
									preData[i] = data[i];
									preDataFilled = true;
								}
							}
						}
						try {
							
							// The block that switched the state to RECORDING is written in the
							// same pass, right after preData. Blocks read after stop() has changed
							// the state are not written.
							if (state == State.RECORDING) {
								if (preDataFilled) {
									os.write(preData);
									preDataFilled = false;
								}
								os.write(data);
							}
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

	    /**
	     * stop
	     * Stops the recording, and sets the state to STOPPED.
	     * In case of further usage, a reset is needed.
	     * Also finalizes the wave file when stopped while recording.
	     */
	    @Override
	    public void stop() {
	    	if (state == State.MONITORING) { // for monitoring
	   	        try {
	   	            // Setting STOPPED before stopping the hardware makes the recording thread's
	   	            // loop condition false, so the thread exits.
	   	            state = State.STOPPED;
	   	            mAudioRecord.stop();
					if(mAudioRecord != null){
						mAudioRecord.release();
					}
					Log.i(LOG_TAG, "state = State.STOPPED");
					recordingThread = null;

	            } catch(Exception e) {
	                Log.e(LOG_TAG, "Unknown error occured in stop() while monitoring");
	                state = State.ERROR;
	                Log.i(LOG_TAG, "state = State.ERROR");
	            }
	        } else if (state == State.RECORDING) { // for recording
	        	try {
	                state = State.STOPPED;
	                mAudioRecord.stop();
					if(mAudioRecord != null){
						mAudioRecord.release();
					}
					Log.i(LOG_TAG, "state = State.STOPPED");
					// A stop from another thread waits until the recording thread has written its
					// last block; the automatic stop runs on that thread itself.
					if (Thread.currentThread() != recordingThread) {
						recordingThread.join();
					}
					recordingThread = null;
					
					copyWaveFile(tempFilePath, filePath);
					// This must come after copyWaveFile, which sets subchunk2Size from the temp
					// file length. Despite its name, seconds holds milliseconds: 88200 bytes / (1
					// * 2 * 44100) = 1.0 s, rounded to 1000.
					double secondsD = 1.0*(subchunk2Size)/(numChannels*(bitsPerSample/8)*sampleRateInHz);
					long seconds = Math.round(secondsD * 1000);
					// should be for each second of volume array
					int[] volume = fillVolumeArray(tempFilePath, seconds);
					
					// the header declares a 1.5x sample rate, so playback is shorter
					long millisPlayed = (long) (seconds / 1.5);
					
					RecordData mRecordData = new RecordData(filePath, subchunk2Size, millisPlayed, VOLUME_STEP_IN_MS, volume);
			           
		            if (mFinishListener != null) {
		                mFinishListener.onEvent(mRecordData);
		            }
	            } catch(Exception e) {
		            Log.e(LOG_TAG, "Unknown error occured in stop() while recording");
		            state = State.ERROR;
		            Log.i(LOG_TAG, "state = State.ERROR");
	            }
	        } else {
	        	// A call outside MONITORING or RECORDING, including a second stop() after an
	        	// automatic stop, moves to ERROR and leaves the temp file in place.
	        	Log.e(LOG_TAG, "stop() called on illegal state");
	        	state = State.ERROR;
	        	Log.i(LOG_TAG, "state = State.ERROR");
	        }
	        
	     // delete temp file
			if (state == State.STOPPED) {   
				File file = new File(tempFilePath);
				file.delete();
				Log.i(LOG_TAG, "tempFile was deleted");
			}
	    }
	    
	    /*
	     * @param inFilename - path to temp pcm file from which read amplitude values
	     * @param recordTime - time of record, milliseconds
	     * @return int[] - max amplitude of each VOLUME_STEP_IN_MS interval
	     */
	    private int[] fillVolumeArray(String inFilename, long recordTime) {	
	    	// One value per VOLUME_STEP_IN_MS: 1000 ms / 80 = 12 blocks of 88200 / 12 = 7350
	    	// bytes, rounded down to whole samples (blockAlign) so that every block starts on one.
	    	// Recordings under 80 ms give an empty array. Bytes left over by the division are never
	    	// read, and blocks past the end of the file stay 0.
	    	int loopsCount = (int)(recordTime / VOLUME_STEP_IN_MS);
	    	int readBlockSize = loopsCount == 0 ? 0 : (int)(subchunk2Size/loopsCount/blockAlign*blockAlign); 
	    	int[] valueArray = readBlockSize == 0 ? new int[0] : new int[loopsCount];
	    	
	    	if (valueArray.length > 0) {
		    	FileInputStream in = null;

		    	try {
		    		in = new FileInputStream(inFilename);
		    		
		    		byte[] data = new byte[readBlockSize];
		    		
		    		short s;
		    		for (int i = 0; i < valueArray.length; i++) {
		    			if (in.read(data) != -1) {
		    				// Peaks start at 0, so a block holding only negative samples yields 0.
		    				short maxValue = 0;
		    				if (bitsPerSample == 16) {
			    				for (int j = 0; j < data.length/2; j++) {
									 s = getShort(data[j*2], data[j*2+1]);
									 if (s > maxValue) maxValue = s;
								}	
		    				} else {
		    					for (int j = 0; j < data.length; j++) {
									 if (data[j] > maxValue) maxValue = data[j];
								}
		    				}
		    				valueArray[i] = maxValue;
			    		}
		    		}
	               	in.close();
		        } catch (FileNotFoundException e) {
		    		e.printStackTrace();
		        } catch (IOException e) {
		    		e.printStackTrace();
		    	}
		
		    }
	    	return valueArray;
	    }

	    

	    private void copyWaveFile(String inFilename, String outFilename) {
	    	// Input stream
	    	FileInputStream in = null;
	    	FileOutputStream out = null;
	        
	    	// WAV file params
	    	// at the declared 1.5x sample rate, as the header's
	    	byteRate = (long)(sampleRateInHz * 1.5)*numChannels*bitsPerSample/8;
	    	blockAlign = numChannels*bitsPerSample/8; //number of bytes of one shot
         
	        try {
	            in = new FileInputStream(inFilename);
	            out = new FileOutputStream(outFilename);
	            
	            // set var values
	            subchunk2Size = in.getChannel().size(); 
	            chunkSize = subchunk2Size + 36; // 44 - 8 = 36
	            Log.i(LOG_TAG, "File size: " + chunkSize);
	            writeWaveFileHeader(out);
	 
	            byte[] cache = new byte[bufferSize];
	            int read;
	            while ((read = in.read(cache)) != -1) {
	            	out.write(cache, 0, read);
	            }
	            in.close();
	            out.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	 
	    private void writeWaveFileHeader(FileOutputStream out) throws IOException {
	        byte[] header = new byte[44];		 
	        header[0] = 'R'; // RIFF/WAVE header
	        header[1] = 'I';
	        header[2] = 'F';
	        header[3] = 'F';

	        // Sizes are written little-endian in four bytes, so only the low 32 bits of chunkSize
	        // and subchunk2Size are kept.
	        header[4] = (byte) (chunkSize & 0xff);
	        header[5] = (byte) ((chunkSize >> 8) & 0xff);
	        header[6] = (byte) ((chunkSize >> 16) & 0xff);
	        header[7] = (byte) ((chunkSize >> 24) & 0xff);
	        
	        header[8] = 'W';
	        header[9] = 'A';
	        header[10] = 'V';
	        header[11] = 'E';
	        header[12] = 'f'; // 'fmt ' chunk
	        header[13] = 'm';
	        header[14] = 't';
	        header[15] = ' ';
	        header[16] = (byte)(bitsPerSample);// 4 bytes: size of 'fmt ' chunk
	        header[17] = 0;
	        header[18] = 0;
	        header[19] = 0;
	        // The value 1 marks uncompressed PCM.
	        header[20] = 1; // format = 1
	        header[21] = 0;
	        header[22] = (byte) numChannels;
	        header[23] = 0;
	        // declared sample rate is 1.5x the recorded one to speed up playback
	        int FastSampleRate = (int)(sampleRateInHz * 1.5);
	        // For 44100 Hz input, 66150 is written here, little-endian.
	        header[24] = (byte) (FastSampleRate & 0xff);
	        header[25] = (byte) ((FastSampleRate >> 8) & 0xff);
	        header[26] = (byte) ((FastSampleRate >> 16) & 0xff);
	        header[27] = (byte) ((FastSampleRate >> 24) & 0xff);
	        header[28] = (byte) (byteRate & 0xff);
	        header[29] = (byte) ((byteRate >> 8) & 0xff);
	        header[30] = (byte) ((byteRate >> 16) & 0xff);
	        header[31] = (byte) ((byteRate >> 24) & 0xff);
	        header[32] = (byte) blockAlign; // block align
	        header[33] = 0;
	        header[34] = (byte) bitsPerSample; // bits per sample
	        header[35] = 0;
	        header[36] = 'd';
	        header[37] = 'a';
	        header[38] = 't';
	        header[39] = 'a';
	        header[40] = (byte) (subchunk2Size & 0xff);
	        header[41] = (byte) ((subchunk2Size >> 8) & 0xff);
	        header[42] = (byte) ((subchunk2Size >> 16) & 0xff);
	        header[43] = (byte) ((subchunk2Size >> 24) & 0xff);

	        out.write(header, 0, 44);
	    }


	    /** 
	     * Converts a byte[2] to a short, in LITTLE_ENDIAN format
	     * @param argB1 the low byte
	     * @param argB2 the high byte
	     * @return the combined short
	     */
	    private short getShort(byte argB1, byte argB2) {
	    	// Masking the low byte stops sign extension, and the cast back to short restores the
	    	// sign. For example, bytes 0x18, 0xFC give 0xFC18 = -1000.
	    	return (short)((0xff & argB1) | (0xff00 & (argB2 << 8)));
	    }

	    /** 
	     * Converts a short to a byte[2], in LITTLE_ENDIAN format
	     * @param argS the value to convert
	     * @return the two bytes, low byte first
	     */
	    private byte[] getByteLE(short argS) {
	    	// For example, -1000 gives {0x18, 0xFC}.
	    	byte[] lResult = {
	    			(byte)((argS) & 0x00FF), // the first byte
	    			(byte)((argS >> 8) & 0x00FF) // the second byte
	    		};
	    	return lResult;

	    }

	    /** 
	     * Converts a short to a byte[2], in BIG_ENDIAN format
	     * @param argS the value to convert
	     * @return the two bytes, high byte first
	     */
	    private byte[] getByteBE(short argS) {
	    	byte[] lResult = {
    			(byte)((argS >> 8) & 0x00FF),
    			(byte)((argS) & 0x00FF)
    		};
	    	return lResult;
	    }

	    /**
	     * setOutputFile
	     *
	     * @param argPath The absolute path (including the file name) for the output audio file.
	     */
	    // will be called before start !!!
	    @Override
	    public void setOutputFile(String argPath) {
	    	try {
	            // This takes effect only in INITIALIZING; in any other state the call is ignored
	            // and the state is unchanged. start() accepts only READY or STOPPED, so a fresh
	            // recorder needs this call first.
	            if (state == State.INITIALIZING) {
	                filePath = argPath;
	                // Raw PCM goes to a sibling file with ".tmp" appended. stop() turns it into
	                // the WAV at filePath and then deletes it.
	                tempFilePath = filePath + ".tmp";
	                
	                // delete file if exist to prevent uncorrect chunkSize
					File file = new File(filePath); // wave output file
					File tempFile = new File(tempFilePath); // temp pcm file for splitting
					if (file.exists()) { 
						file.delete();
					}
					if (tempFile.exists()) {
						tempFile.delete();
					}
					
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
	 
}
