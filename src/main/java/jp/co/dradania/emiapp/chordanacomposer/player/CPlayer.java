/*
 * A single process-wide player built on the native library "sssg" plays either the song (target 0)
 * or the motif (any other target) from a stored start measure, and records a motif from live note
 * input. startPlayer starts native playback and then runs the blocking nPlayThread on a worker
 * thread. When that call returns, halt decides the outcome: a requested stop saves the end measure
 * and may restart, while a natural end rewinds to measure 0 and notifies. Fast-forward, rewind and
 * tempo changes during playback queue a measure offset, set a restart flag and stop; the worker
 * then restarts from the adjusted measure. Recording follows the same pattern with isRecording and
 * nRecMotifThread.
 */
package jp.co.dradania.emiapp.chordanacomposer.player;

import jp.co.dradania.emiapp.chordanacomposer.compose.ReadCompositionDB;

public class CPlayer {

	public static final int TEMPO_BASE = 40;

	public interface PlayStopFinishListener {
		void onPlayStopFinished();
	}

	public interface PlayDidEndListener {
		void onPlayDidEnd();
	}

	public interface MotifInputFinishListener {
		void onMotifInputFinished();
	}

	/**
	 * Created eagerly, so the first use of the class loads the native library and clears the
	 * tracks.
	 */
	private static CPlayer instance = new CPlayer();

	private Thread thread;
	private Thread recThread;

	/**
	 * True once a stop has been requested; the worker reads it after the native loop returns to
	 * tell a stop from a natural end.
	 */
	boolean halt;
	public boolean isRunning;
	private boolean recHalt;
	boolean isRecording;

	PlayStopFinishListener mPlayStopListener;

	private PlayDidEndListener mPlayDidEndListener;
	/**
	 * 0 selects the song; any other value selects the motif.
	 */
	int playTarget;
	/**
	 * Measure the next song playback starts from; it is overwritten with the measure where a
	 * requested stop ended.
	 */
	int mMeasureSong;
	boolean isRestartSong;
	/**
	 * Measures to move on the next restart; repeated ff/rew presses before the worker finishes add
	 * up here.
	 */
	private int mDiffMeasureSong;
	/**
	 * Upper bound used only when a restart clamps the song measure.
	 */
	public int maxMeasureSong;

	int mMeasureMotif;
	boolean isRestartMotif;
	private int mDiffMeasureMotif;
	public int maxMeasureMotif;

	private double playCurrentTime;
	private int playCurrentMeasure;
	private double recCurrentTime;
	private int mPlayTempo;
	private int mRecTempo;
	private int mMotifLength;
	private int mMotifMeasure;
	private boolean mInput16thNote;

	private ReadCompositionDB rcdb;
	private Timbre timbre;

	MotifInputFinishListener motifInputFinishListener;

	public static CPlayer getInstance() {
		return instance;
	}

	private CPlayer() {
		// The library must be loaded before any native method below is called.
		System.loadLibrary("sssg");

		halt = true;
		isRunning = false;

		nCreatePlayer();

		recHalt = false;
		isRecording = false;

		mPlayTempo = nGetTempo();
		mRecTempo = nGetTempo();
		mMotifLength = getMotifLength();
		mMotifMeasure = getMotifMeasure();

		rcdb = ReadCompositionDB.getInstance();
		rcdb.loadUserMochief();

		// Deletes tracks 0 to 15 under first argument 1 in the composition store at every
		// start-up.
		for (int i = 0; i < 16; i++) {
			rcdb.deleteTrack(1, i);
		}

		timbre = Timbre.getInstance();

		set16thNoteOn(false);
	}

	public void resetMeasure() {
		mMeasureMotif = 0;
		mMeasureSong = 0;

		nResetMeasure();
	}

	/**
	 * Works as a toggle: returns 0 after stopping a running playback, and 1 after starting a new
	 * one.
	 */
	public int startPlayer(final int playTarget) {

		// 再生中の場合は停止する
		if (isRunning) {
			stopPlayer();
			return 0;
		}

		// Dropped so that a listener left by an earlier stop is not fired when this playback ends.
		mPlayStopListener = null;
		this.playTarget = playTarget;

		// Cleared so the worker treats the end of playback as natural unless stopPlayer sets it
		// again.
		halt = false;

		// Song 再生
		if (this.playTarget == 0) {
			nStartPlayer(this.playTarget, mMeasureSong);
		}
		// Motif 再生
		else {
			nStartPlayer(this.playTarget, mMeasureMotif);
		}

		// Set before the thread starts, so a second call at once stops this playback instead of
		// starting another.
		isRunning = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 再生実行
				int endMeasure = nPlayThread(CPlayer.this.playTarget);

				// Must be cleared before procRestartSong/procRestartMotif runs, or their
				// startPlayer call would stop instead of start.
				isRunning = false;

				if (mPlayStopListener != null) {
					mPlayStopListener.onPlayStopFinished();
					mPlayStopListener = null;
				}

				// 終了フラグ確認
				if (halt) {
					if (CPlayer.this.playTarget == 0) {
						// Saving the end measure lets the next startPlayer resume from where the
						// stop happened.
						mMeasureSong = endMeasure;

						if (isRestartSong) {
							// The restart runs on this worker thread and starts a new worker of
							// its own.
							procRestartSong();
						}
					} else {
						mMeasureMotif = endMeasure;

						if (isRestartMotif) {
							procRestartMotif();
						}
					}
				} else {
					didEndPlayer();
				}
			}
		});
		thread.start();

		return 1;
	}

	/**
	 * Interrupts the worker when it is running; otherwise it fires a pending stop listener at
	 * once, so callers waiting for the stop are still told.
	 */
	public void stopPlayer() {
		halt = true;

		// 再生実行中なら停止
		if (isRunning) {
			thread.interrupt();
		}
		else if (mPlayStopListener != null) {
			mPlayStopListener.onPlayStopFinished();
		}
	}

	public void setDidEndListener(PlayDidEndListener listener) {
		mPlayDidEndListener = listener;
	}

	public void resetDidEndListener() {
		mPlayDidEndListener = null;
	}

	/**
	 * Rewinds both stored measures and the native position to 0 before notifying.
	 */
	final void didEndPlayer() {

		resetMeasure();
		playCurrentMeasure = 0;
		playCurrentTime = 0;

		if (mPlayDidEndListener != null) {
			mPlayDidEndListener.onPlayDidEnd();
		}
	}

	public void stopPlayer(PlayStopFinishListener listener) {
		mPlayStopListener = listener;

		stopPlayer();
	}

	private void restartSong() {
		isRestartSong = true;

		stopPlayer();
	}

	/**
	 * Applies the queued offset and clamps the result to 0..maxMeasureSong-1. Example: the stop
	 * ends at 5 after two ff presses, so the offset is +2, giving 7; with maxMeasureSong 6 it
	 * becomes 5.
	 */
	final void procRestartSong() {

		mMeasureSong += mDiffMeasureSong;

		if (mMeasureSong >= maxMeasureSong) {
			mMeasureSong = maxMeasureSong - 1;
		} else if (mMeasureSong < 0) {
			mMeasureSong = 0;
		}

		mDiffMeasureSong = 0;
		isRestartSong = false;

		startPlayer(0);
	}

	/**
	 * While stopped, the measure is raised without a bound; clamping happens only on a restart.
	 */
	public void ffSong() {

		if (isRunning) {
			mDiffMeasureSong++;
			restartSong();
		} else {
			mMeasureSong++;
		}
	}

	public void rewSong() {

		if (isRunning) {
			mDiffMeasureSong--;
			restartSong();
		} else {
			// While stopped, rewinding stops at measure 0.
			if (mMeasureSong > 0) {
				mMeasureSong--;
			}
		}
	}

	private void restartMotif() {
		isRestartMotif = true;

		stopPlayer();
	}

	final void procRestartMotif() {
		mMeasureMotif += mDiffMeasureMotif;

		if (mMeasureMotif >= maxMeasureMotif) {
			mMeasureMotif = maxMeasureMotif - 1;
		} else if (mMeasureMotif < 0) {
			mMeasureMotif = 0;
		}

		mDiffMeasureMotif = 0;
		isRestartMotif = false;

		startPlayer(1);
	}

	public void ffMotif() {
		if (isRunning) {
			mDiffMeasureMotif++;
			restartMotif();
		} else {
			mMeasureMotif++;
		}
	}

	public void rewMotif() {
		if (isRunning) {
			mDiffMeasureMotif--;
			restartMotif();
		} else {
			if (mMeasureMotif > 0) {
				mMeasureMotif--;
			}
		}
	}

	public boolean isPlayerHalt() {
		return halt;
	}

	public Double getCurrentTime() {
		return playCurrentTime;
	}

	public Double getMotifTotalTime() {
		// (時間) = 4(拍子) / (BPM) × 60(秒) × (小節数) = 240 × (小節数) / (BPM)
		return 240.0 * maxMeasureMotif / mPlayTempo;
	}

	public Double getSongTotalTime() {
		// (時間) = 4(拍子) / (BPM) × 60(秒) × (小節数) = 240 × (小節数) / (BPM)
		return 240.0 * maxMeasureSong / mPlayTempo;
	}

	public int getMotifCurrentMeasure() {
		// While playing this reports the live measure; otherwise it reports the stored start
		// measure.
		return (isRunning) ? playCurrentMeasure : mMeasureMotif;
	}

	public int getSongCurrentMeasure() {
		return (isRunning) ? playCurrentMeasure : mMeasureSong;
	}

	/**
	 * A restart with the offset reset to 0 resumes at the stopped measure under the new tempo and
	 * discards any queued ff/rew moves.
	 */
	public void changeTempo(int tempo) {

		setPlayTempo(tempo);

		if (isRunning) {
			if (playTarget == 0) {
				mDiffMeasureSong = 0;
				restartSong();
			} else {
				mDiffMeasureMotif = 0;
				restartMotif();
			}
		}
	}


	public int getPlayTempo() {
		return mPlayTempo;
	}

	public void setPlayTempo(int tempo) {
		mPlayTempo = tempo;

		nSetTempo(mPlayTempo);
	}

	public void syncTempoFromSeq() {
		// Both play and record tempos take the sequencer's current value.
		mPlayTempo = mRecTempo = nGetTempo();
	}

	/**
	 * A toggle like startPlayer: returns 0 after stopping a running recording, and 1 after
	 * starting one.
	 */
	public int startRecMotif(final MotifInputFinishListener listener) {

		if (isRecording) {
			stopRecMotif();
			return 0;
		}

		// BPMを設定
		nSetTempo(mRecTempo);

		recCurrentTime = 0;
		recHalt = false;
		motifInputFinishListener = listener;

		// 録音準備
		nStartRecorder();

		// Set before the thread starts, like isRunning in startPlayer.
		isRecording = true;
		recThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 録音実行
				boolean finishFlag = nRecMotifThread();

				isRecording = false;

				if (finishFlag) {
					// The recorded buffer becomes a sequence before the listener runs; the
					// listener is called without a null check, so a non-null one is required.
					nRecBuffer2Sequence();
					motifInputFinishListener.onMotifInputFinished();
					motifInputFinishListener = null;
				}
			}
		});
		recThread.start();

		return 1;
	}

	public void stopRecMotif() {
		recHalt = true;

		if (isRecording) {
			recThread.interrupt();
		}
	}

	public boolean isRecHalt() {
		return recHalt;
	}

	public void putRecBuffer(int track, int note) {

		// Notes arriving while not recording are dropped.
		if (isRecording) {
			nPutRecBuffer(track, note);
		}
	}

	/**
	 * One measure (240 / tempo seconds) is subtracted and the result is floored at 0. Example: at
	 * 120 BPM a measure is 2 s, so 3 s gives 1 s and 1.5 s gives 0.
	 */
	public Double getRecCurrentTime() {

		Double measureTime = Double.valueOf(240.0 / mRecTempo);

		return (recCurrentTime < measureTime) ? (double)0 : recCurrentTime - measureTime;
	}

	public int getRecTempo() {

		return mRecTempo;
	}
	public void setRecTempo(int tempo) {
		mRecTempo = tempo;

		nSetTempo(mRecTempo);
	}

	public int getMotifLength() {

		mMotifLength = nGetMotifLength();
		return mMotifLength;
	}

	/**
	 * After the length is set, the measure count is read back, and it bounds later motif restarts.
	 */
	public void setMotifLength(int length) {
		mMotifLength = length;

		nSetMotifLength(mMotifLength);

		maxMeasureMotif = nGetMotifMeasure();
		mMotifMeasure = maxMeasureMotif;
	}

	public int getMotifMeasure() {

		mMotifMeasure = nGetMotifMeasure();
		return mMotifMeasure;
	}

	public void set16thNoteOn(boolean flag) {

		mInput16thNote = flag;

		nSet16thNoteOn(mInput16thNote);
	}

	public boolean is16thNoteOn() {

		mInput16thNote = nIs16thNoteOn();
		return mInput16thNote;
	}

	private native void nCreatePlayer();

	/**
	 * Called on the worker; its result is stored as the measure where playback ended.
	 */
	final native int nPlayThread(int playTarget);

	private native void nStartPlayer(int playTarget, int measure);

	private native void nResetMeasure();

	private native void nSetTempo(int tempo);

	public native int nGetTempo();

	private native int nGetMotifLength();

	private native int nGetMotifMeasure();

	private native void nSetMotifLength(int length);

	private native void nSet16thNoteOn(boolean flag);

	private native boolean nIs16thNoteOn();

	private native void nStartRecorder();

	final native boolean nRecMotifThread();

	private native void nPutRecBuffer(final int track, final int pitch);

	final native void nRecBuffer2Sequence();

}
