/*
 * A single instance records microphone audio into a 16-bit mono 44.1 kHz WAV file in the app's
 * files directory and passes that file to native code for conversion into a motif. Capture is
 * driven by AudioRecord periodic notifications on a dedicated HandlerThread. Each notification
 * appends one buffer to the open file while isRecording is set. startRec writes a header with zero
 * sizes, starts native recording and runs the blocking nRecThread on a worker thread. When that
 * call returns, the AudioRecord stops, and a normal finish patches the header sizes, converts the
 * file and notifies. startRecCallback starts the AudioRecord capture separately.
 */
package jp.co.dradania.emiapp.chordanacomposer.player;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.RandomAccessFile;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;

public class MotifRecorder {

	public interface MotifRecFinishListener {
		void onRecFinished();
	}

	private static MotifRecorder instance = new MotifRecorder();

	AudioRecord mRecord;
	byte[] mBuffer;
	public int soundType;

	private final int REC_SAMPLE_RATE = 44100;
	private final int REC_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private final int mChannels = 1;
	private final int REC_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Two bytes per sample, matching ENCODING_PCM_16BIT.
	 */
	private final int mSampleBytes = 2;
	private int mRecSampleRate;
	private int mRecChannelConfig;
	private int mRecEncoding;
	private MotifRecFinishListener mListener;
	private Thread mThread;
	/**
	 * At least 4096 bytes; setupAudioRecord raises it to the device minimum if that is larger.
	 */
	int mBufSize = 4096;
	public String filepath = MyApp.getAppContext().getFilesDir().getPath() + "/rec_tmp.wav";
	RandomAccessFile writeFile;
	/**
	 * Count of audio bytes written after the 44-byte header; finishRecord patches it into the
	 * header.
	 */
	int	mPayloadSize;
	private MediaPlayer mPlayer;
	private HandlerThread mAudioThread;
	private Handler mHandler;
	private int mRecTempo;
	private double recCurrentTime;
	private boolean recHalt;
	public boolean isRecording;

	public static MotifRecorder getInstance() {
		return instance;
	}

	private MotifRecorder() {

		// Position callbacks are delivered on this thread rather than on the caller's thread.
		mAudioThread = new HandlerThread("audio callback");
		mAudioThread.start();
		mHandler = new Handler(mAudioThread.getLooper());

		mRecTempo = nGetTempo();

		setupAudioRecord(mHandler);

		nCreateMotifRecorder();
	}

	/**
	 * If the recorder fails to initialise, mRecord is left null, and startRecCallback tries the
	 * setup again.
	 */
	private void setupAudioRecord(Handler handler) {

		mRecSampleRate = REC_SAMPLE_RATE;
		mRecChannelConfig = REC_CHANNEL_CONFIG;
		mRecEncoding = REC_ENCODING;

		int minBufSize = AudioRecord.getMinBufferSize(mRecSampleRate,
				mRecChannelConfig, mRecEncoding);
		if (mBufSize < minBufSize)
			mBufSize = minBufSize;
		mBuffer = new byte[mBufSize];

		mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mRecSampleRate, mRecChannelConfig, mRecEncoding, mBufSize);

		mRecord.setRecordPositionUpdateListener(
				new AudioRecord.OnRecordPositionUpdateListener() {

					@Override
					public void onMarkerReached(AudioRecord recorder) {}

					@Override
					public void onPeriodicNotification(AudioRecord recorder) {
						if (isRecording) {
							// Only what was read is written; an error code writes nothing.
							int read = Math.max(mRecord.read(mBuffer, 0, mBufSize), 0);
							try {
								writeFile.write(mBuffer, 0, read);
								mPayloadSize += read;
							} catch (Exception e) {
								Log.e(this.getClass().getName(), "Callback error");
							}
						}
					}
				}, handler);


		// The period is counted in frames. With mono 16-bit audio, 4096 / 4 = 1024 frames is 2048
		// bytes, half of what each callback read requests.
		mRecord.setPositionNotificationPeriod(mBufSize / 4);

		if (mRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			mRecord = null;
		}
	}

	/**
	 * RandomAccessFile writes big-endian, so each numeric field is byte-reversed into the
	 * little-endian order WAV expects. Example: the byte rate is 44100 × 1 × 2 = 88200, the block
	 * align is 2 and the bits per sample are 16. Failures are only logged.
	 */
	private void prepareWav() {
		try {
			mPayloadSize = 0;
			writeFile = new RandomAccessFile(filepath, "rw");
			writeFile.setLength(0); // Truncate any existing file
			writeFile.writeBytes("RIFF");
			writeFile.writeInt(0); // Final file size not known yet, write 0
			writeFile.writeBytes("WAVE");
			writeFile.writeBytes("fmt ");
			writeFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
			writeFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
			writeFile.writeShort(Short.reverseBytes((short) mChannels));// Number of channels, 1 for mono, 2 for stereo
			writeFile.writeInt(Integer.reverseBytes(mRecSampleRate)); // Sample rate
			writeFile.writeInt(Integer.reverseBytes(mRecSampleRate*mChannels*mSampleBytes)); // Byte rate, SampleRate*NumberOfChannels*mSampleBytes
			writeFile.writeShort(Short.reverseBytes((short) (mChannels*mSampleBytes)));	// Block align, NumberOfChannels*mSampleBytes
			writeFile.writeShort(Short.reverseBytes((short) (8*mSampleBytes))); // Bits per sample
			writeFile.writeBytes("data");
			writeFile.writeInt(0); // Data chunk size not known yet, write 0
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e( "prepareWav", e.getMessage());
			} else {
				Log.e( "prepareWav", "Unknown error");
			}
		}
	}

	/**
	 * Recording starts on the handler thread. The buffer read right after startRecording is not
	 * written to the file.
	 */
	public void startRecCallback() {
		Log.i("MotifRecorder", "startRecCallback");

		if (mRecord == null) {
			setupAudioRecord(mHandler);
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mRecord != null) {
					mRecord.startRecording();
					mRecord.read(mBuffer, 0, mBufSize);
				}
			}
		});
	}

	/**
	 * A toggle: returns 0 after stopping a running recording, and 1 after starting one.
	 */
	public int startRec(MotifRecFinishListener listener) {
		if (isRecording) {
			stopRec();
			return 0;
		}

		nSetTempo(mRecTempo);

		recHalt = false;
		mListener = listener;

		// 録音準備
		prepareWav();

		nStartRec();


		// Set before the thread starts, so a second call at once stops this recording instead.
		isRecording = true;
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// 録音終了フラグ
				boolean finishFlag = nRecThread();

				isRecording = false;

				if (mRecord != null) {
					mRecord.stop();
				}

				// On an aborted recording the file is closed with its header sizes still 0, and
				// neither conversion nor the listener runs.
				if (finishFlag) {
					finishRecord();
				} else {
					try {
						writeFile.close();
					} catch (Exception e) {
						Log.e("stopRecord", "error");
					}
				}
			}
		});
		mThread.start();

		return 1;
	}

	public void stopRec() {
		recHalt = true;

		if (isRecording) {
			mThread.interrupt();
		}
	}

	/**
	 * The RIFF size at offset 4 is the file length minus 8; the data size at offset 40 is the
	 * payload. Example: a payload of 88200 gives 44 + 88200 − 8 = 88236. The header is patched
	 * only when mRecord exists, but conversion always runs.
	 */
	final void finishRecord() {
		isRecording = false;

		if (mRecord != null) {
			try {
				writeFile.seek(4); // Write size to RIFF header
				writeFile.writeInt(Integer.reverseBytes(44 + mPayloadSize - 8));

				writeFile.seek(40); // Write size to Subchunk2Size field
				writeFile.writeInt(Integer.reverseBytes(mPayloadSize));

				writeFile.close();
			} catch (Exception e) {
				Log.e("stopRecord", "error");
			}
		}

		convertWavToMotif();

		if (mListener != null) {
			mListener.onRecFinished();
			mListener = null;
		}
	}

	/**
	 * Plays the last recorded file; a failed prepare is only logged, and nothing plays.
	 */
	public void startPlay() {

		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(filepath);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setRecTempo(int recTempo) {
		this.mRecTempo = recTempo;
	}

	public Double getRecCurrentTime() {

		// One measure (240 / tempo seconds) is subtracted and the result is floored at 0, as in
		// CPlayer.
		Double measureTime = Double.valueOf(240.0 / mRecTempo);

		return (recCurrentTime < measureTime) ? (double)0 : recCurrentTime - measureTime;
	}

	public boolean isRecHalt() {
		return recHalt;
	}

	public void convertWavToMotif() {
		// The file path and soundType are passed to native code for conversion.
		nConvertToMotif(filepath, soundType);
	}

	private native void nCreateMotifRecorder();

	private native void nSetTempo(int tempo);

	private native int nGetTempo();

	private native void nStartRec();

	final native boolean nRecThread();

	private native void nConvertToMotif(String filepath, int soundType);
}
