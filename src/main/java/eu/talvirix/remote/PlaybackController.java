/*
 * Feeds decoded PCM from an OggDecodingInputStream to a PlaybackListener in real time. play starts
 * a one-thread scheduled executor that fills a fixed buffer on each tick and hands it to onData.
 * It calls onProgress at most every five seconds and onEnd when the stream runs short. Whether the
 * executor exists is the playing flag. pause ends the executor but keeps the stream, while stop
 * also closes and drops the stream, so setStream must come before play. Buffer fills and seek
 * synchronize on the controller, so a seek never lands in the middle of a fill.
 */
package eu.talvirix.remote;

import android.os.Process;
import android.util.Log;
import eu.talvirix.util.TalviRixUtils;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class PlaybackController {

	/**
	 * Non-null exactly while playback runs; isPlaying relies on this.
	 */
	private ScheduledThreadPoolExecutor executor;
	private OggDecodingInputStream stream;
	private final PlaybackListener listener;
	
	PlaybackController(PlaybackListener listener) {
		this.listener = listener;
	}

	public void pause() throws IOException {
		TalviRixUtils.log(Log.DEBUG, "Pausing playback!");
		if(executor != null) {
			// shutdownNow interrupts the reader, and the wait of up to 5 s lets an in-flight tick
			// finish. The stream is kept, so a later play continues from the current position.
			executor.shutdownNow();
			try {
				executor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			executor = null;
		}
		// onPause fires even when nothing was playing.
		listener.onPause();
	}

	public void play() throws IOException {
		TalviRixUtils.log(Log.DEBUG, "Starting playback!");
		// A second play while running only logs an error.
		if(executor == null) {
			if(stream != null) {
				// Fire playback event
				listener.onPlay();
				// Setup streaming
				executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, "RealtimeAudioExtractorThread");
					}
				});
				// The period of 7981859 ns equals 352 frames / 44100 Hz (0.007981859 s), so one
				// buffer is produced per buffer of playback time, with the first tick immediate.
				executor.scheduleAtFixedRate(new Runnable() {
					byte[] buffer = new byte[1408]; // 352 frames of 16-bit stereo PCM
					long lastProgressTime;
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
						// read data from inputStream
						int read, index = 0;
						try {
							synchronized(PlaybackController.this) {
								// A single read may return fewer bytes, so this loops until the
								// buffer is full or read returns -1. Holding the controller lock
								// keeps seek from moving the stream mid-fill.
								while(index < buffer.length && (read = stream.read(buffer, index, buffer.length-index)) > -1) {
									index += read;
								}
							}
							// A short buffer is treated as end of stream, and its bytes are not
							// passed on.
							if(index == buffer.length) {
								// pass data to listener
								listener.onData(buffer, index);
								// lastProgressTime starts at 0, so the first full buffer always
								// reports progress.
								if(lastProgressTime < (System.currentTimeMillis() - 5000)) {
									listener.onProgress(stream.tellMs(), stream.tellSamples(), stream.totalSamples());
									lastProgressTime = System.currentTimeMillis();
								}
							} else {
								TalviRixUtils.log(Log.DEBUG, "RealtimeAudioExtractor reached end of stream!");
								// Stops further ticks. stop() then closes the stream and clears
								// the state before the listener hears onEnd.
								executor.shutdownNow();
								stop();
								listener.onEnd();
							}
						} catch (IOException e) {
							TalviRixUtils.log(Log.ERROR, "IOException during playback!", e);
						}
					}
				}, 0, 7981859L, TimeUnit.NANOSECONDS); // duration of one buffer at 44.1 kHz
			} else {
				// Reached when play comes before setStream, or after stop has cleared the stream.
				throw new IOException("Decoder not yet initialized!");
			}
		} else {
			TalviRixUtils.log(Log.ERROR, "Playback already started!");
		}
	}

	/**
	 * Replacing the stream closes the old one, and stops playback when it is running. The new
	 * stream is not started.
	 */
	public void setStream(OggDecodingInputStream stream) throws IOException {
		// stop() ends any executor and closes the old stream before the new one is installed.
		if(isPlaying() || this.stream != null) {
			stop();
			if(executor != null) {
				executor.shutdownNow();
				try {
					executor.awaitTermination(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				executor = null;
			}
		}
		// The new stream is held but not started. A null stream makes the next play throw.
		this.stream = stream;
	}

	public void stop() throws IOException {
		TalviRixUtils.log(Log.DEBUG, "Stopping playback!");
		if(executor != null)  {
			executor.shutdownNow();
			try {
				// An interruption is ignored; the executor and stream are cleared either way.
				executor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			executor = null;
		}
		if(stream != null) {
			stream.close();
			// Dropping the stream means play needs a fresh setStream.
			stream = null;
		}
	}

	public void seek(int positionMs) throws IOException {
		synchronized(this) {
			// Takes the same lock as the reader loop, so the seek happens between buffer fills. A
			// stream must be set.
			stream.seekMs(positionMs);
		}
	}

	private boolean isPlaying() {
		return executor != null;
	}
	
	/**
	 * onData, onProgress and onEnd run on the executor thread; onPlay and onPause run on the
	 * caller's thread.
	 */
	public interface PlaybackListener {
		void onEnd();
		void onProgress(long msPosition, long samplePosition, long totalSamples);
		void onData(byte[] audio, int audioLength);
		void onPause() throws IOException;
		void onPlay();
	}
	
}
