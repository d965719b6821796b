package talking.gwwandroid.rob;

import android.os.Environment;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The device's part under Robolectric. The microphone hands out the given 16-bit mono PCM at
 * 44100 Hz, then silence, and a read blocks for as long as the audio that it returns lasts, as a
 * device's does. The player knows the recorded audio.wav, its duration taken from the WAV header;
 * its prepare() posts the prepared event, as a device's does.
 */
final class Host {

	static final int BYTES_PER_SECOND = 88200;

	static File wav() {
		return new File(Environment.getExternalStorageDirectory(), "audio.wav");
	}

	static void microphone(final byte[] voice) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int at = 0;

			@Override
			public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int n = Math.max(0, Math.min(size, voice.length - at));
				System.arraycopy(voice, at, data, offset, n);
				Arrays.fill(data, offset + n, offset + size, (byte) 0);
				at += n;
				try {
					Thread.sleep(size * 1000L / BYTES_PER_SECOND);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	static void player() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationOf(wav()), 0));
	}

	/** Milliseconds of a PCM WAV with a 44-byte header, at the rate that its header declares. */
	static int durationOf(File file) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] header = new byte[44];
			in.readFully(header);
			ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			return (int) (b.getInt(40) * 1000L / (b.getInt(24) * (long) b.getShort(32)));
		} catch (Exception e) {
			return 0;
		}
	}

	/** A voice block: a tone of the given peak for the given milliseconds, as 16-bit PCM. */
	static byte[] tone(int peak, int millis) {
		ByteBuffer b = ByteBuffer.allocate(BYTES_PER_SECOND * millis / 1000).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; b.hasRemaining(); i++) {
			b.putShort((short) (peak * Math.sin(2 * Math.PI * 440 * i / 44100.0)));
		}
		return b.array();
	}
}
