package com.taldario.ddsignup.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Voice recorder that writes a WAV file (16-bit mono PCM) through AudioRecord, with the call
 * sequence of MediaRecorder: setOutputFile, prepare, start, stop, release, reset.
 */
public class Recorder {
	private static final int SAMPLE_RATE = 44100;
	private static final int HEADER_SIZE = 44;

	private String path;
	private AudioRecord audioRecord;
	private RandomAccessFile file;
	private Thread writer;
	private volatile boolean recording;
	private int dataSize;

	/**
	 * @param compressed the app asks for false, an uncompressed WAV, which is what this recorder
	 *                   writes
	 */
	public static Recorder getInstanse(boolean compressed) {
		return new Recorder();
	}

	public void setOutputFile(String path) {
		this.path = path;
	}

	/** Opens the microphone and the file, with room for the header that stop fills in. */
	public void prepare() throws IOException {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			throw new IOException("microphone not available");
		}
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(new byte[HEADER_SIZE]);
		dataSize = 0;
	}

	public void start() {
		audioRecord.startRecording();
		recording = true;
		writer = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					while (recording) {
						int n = audioRecord.read(buffer, 0, buffer.length);
						if (n > 0) {
							file.write(buffer, 0, n);
							dataSize += n;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		writer.start();
	}

	/** Ends the recording and completes the WAV header with the sizes written. */
	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		audioRecord.stop();
		try {
			writer.join();
			file.seek(0);
			file.write(header(dataSize));
			file.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		file = null;
	}

	public void release() {
		stop();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			file = null;
		}
	}

	public void reset() {
		release();
		path = null;
		dataSize = 0;
	}

	private static byte[] header(int dataSize) {
		int byteRate = SAMPLE_RATE * 2;
		byte[] h = new byte[HEADER_SIZE];
		put(h, 0, "RIFF");
		putInt(h, 4, 36 + dataSize);
		put(h, 8, "WAVE");
		put(h, 12, "fmt ");
		putInt(h, 16, 16);             // size of the fmt chunk
		putShort(h, 20, 1);            // PCM
		putShort(h, 22, 1);            // mono
		putInt(h, 24, SAMPLE_RATE);
		putInt(h, 28, byteRate);
		putShort(h, 32, 2);            // bytes per frame
		putShort(h, 34, 16);           // bits per sample
		put(h, 36, "data");
		putInt(h, 40, dataSize);
		return h;
	}

	private static void put(byte[] b, int at, String s) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		putShort(b, at, v);
		putShort(b, at + 2, v >>> 16);
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >>> 8);
	}
}
