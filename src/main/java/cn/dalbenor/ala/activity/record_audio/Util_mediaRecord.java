package cn.dalbenor.ala.activity.record_audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a WAV file (16-bit PCM, mono).<br/>
 * start() writes a blank 44-byte header and then the samples from a thread of its own;
 * stop() waits for that thread and fills in the header with the real sizes.
 * */
public class Util_mediaRecord {
	static final int SAMPLE_RATE = 16000;
	static final int BYTES_PER_SAMPLE = 2;
	static final int HEADER_SIZE = 44;

	static Util_mediaRecord _instance = null;
	public static synchronized Util_mediaRecord getIntance(){
		if(_instance == null)
			_instance = new Util_mediaRecord();
		return _instance;
	}

	AudioRecord _audioRecord;
	RandomAccessFile _file;
	Thread _thread; //null while not recording
	volatile boolean _isRecording = false;
	long _dataLength; //bytes of samples written so far

	/*
	 * Starts recording into the file at path (replaced if it exists).
	 * A recording still running is finished first.
	 * */
	public synchronized void start(String path){
		stop();
		final int bufferSize;
		try{
			bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			_audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
			_file = new RandomAccessFile(path, "rw");
			// Truncates any older, longer file, so none of its bytes remain after the new data.
			_file.setLength(0);
			_file.write(new byte[HEADER_SIZE]); //placeholder, filled in by stop()
			_audioRecord.startRecording();
		}catch(Exception e){ //no microphone, no permission, or the file cannot be written
			e.printStackTrace();
			closeAll();
			return;
		}

		// Reached only when everything opened. After a failed start _thread stays null, so stop()
		// does nothing.
		_dataLength = 0;
		// Set before the thread starts; otherwise its loop would exit at once.
		_isRecording = true;
		_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeSamples(bufferSize);
			}
		}, "Util_mediaRecord");
		_thread.start();
	}

	/*
	 * Stops recording and finishes the WAV header. Does nothing when not recording.
	 * */
	public synchronized void stop(){
		if(_thread == null)
			return;
		_isRecording = false;
		try{
			_audioRecord.stop(); //also wakes a read() that is waiting
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			_thread.join();
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		// Cleared before the header is written, so a second stop() returns at once even if the
		// write fails.
		_thread = null;
		try{
			_file.seek(0);
			// Written after join(), when _dataLength holds the final count.
			_file.write(wavHeader(_dataLength));
		}catch(IOException e){
			e.printStackTrace();
		}
		closeAll();
	}

	/* The recording thread: copies samples into the file until stop() */
	void writeSamples(int bufferSize){
		byte[] buffer = new byte[bufferSize];
		long startTime = System.currentTimeMillis();
		while(_isRecording){
			// read() waits for the microphone on a device. A source that returns at once (as under
			// Robolectric) must not run ahead of the clock, so wait while the file is ahead.
			long due = (System.currentTimeMillis() - startTime) * SAMPLE_RATE * BYTES_PER_SAMPLE / 1000;
			int n = 0;
			if(_dataLength <= due)
				n = _audioRecord.read(buffer, 0, buffer.length);
			if(n > 0){
				try{
					_file.write(buffer, 0, n);
					_dataLength += n;
				}catch(IOException e){
					e.printStackTrace();
					return;
				}
			}else{ //ahead of the clock, or a read error: pause rather than spin
				try{
					Thread.sleep(10);
				}catch(InterruptedException e){
					return;
				}
			}
		}
	}

	void closeAll(){
		if(_audioRecord != null){
			_audioRecord.release();
			_audioRecord = null;
		}
		if(_file != null){
			try{
				_file.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			_file = null;
		}
	}

	/* The 44-byte header of a PCM WAV file with dataLength bytes of samples */
	static byte[] wavHeader(long dataLength){
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is the file size minus 8. The int cast keeps the low 32 bits, which a WAV
		// reader takes as unsigned.
		b.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16) //fmt chunk size
			.putShort((short) 1) //PCM
			.putShort((short) 1) //mono
			.putInt(SAMPLE_RATE)
			.putInt(SAMPLE_RATE * BYTES_PER_SAMPLE) //bytes per second
			.putShort((short) BYTES_PER_SAMPLE) //bytes per frame
			.putShort((short) (BYTES_PER_SAMPLE * 8)); //bits per sample
		b.put("data".getBytes()).putInt((int) dataLength);
		return b.array();
	}
}
