/*
 * Records mono 16-bit PCM at 44100 Hz on its own thread and passes each filled frame to a
 * RecorderListener. The constructor fixes the frame size and the shared record-buffer size. run
 * opens the AudioRecord and reports onStart or onError. It then reads frames until stopRecording
 * clears running or the recorder object dies, and finally stops and releases the recorder.
 */
package com.nortetra.toneit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

public class AudioRecorder extends Thread
{
    /**
     * Computed only on the first construction, so later recorders keep that size whatever frame
     * size they ask for.
     */
    private static int minBufferSize = 0;
    private static int sampleRate = 44100;
    private byte[] buffer;
    /**
     * Static: every instance reads with the frame size given to the most recent constructor.
     */
    private static int frameSize;
    
    private volatile boolean running = true;
    
    private RecorderListener listener = null;
    
    public interface RecorderListener {
        void onData(byte[] data);
        void onStart();
        void onError();
    }
    
    public AudioRecorder(int size, RecorderListener listener) {
        frameSize = size;
        this.listener = listener;
        if (minBufferSize == 0) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // grow until at least one frame fits
            while (minBufferSize < frameSize) {
                minBufferSize = minBufferSize * 2;
            }
        }
        // onData receives this same array every time, and the next read overwrites it.
        buffer = new byte[frameSize];
        setPriority(MAX_PRIORITY - 2);
    }
    
    public synchronized void stopRecording() {
        running = false;
    }
    
    @Override
    public void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        
        // Either setup failure releases the recorder and reports onError without onStart, which
        // ends the thread.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            if (listener != null)
                listener.onError();
            return;
        }
        
        recorder.startRecording();
        
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            if (listener != null)
                listener.onError();
            return;
        }
        
        if (listener != null)
            listener.onStart();
        
        int read;
        while (running) {
            read = recorder.read(buffer, 0, frameSize);
            // Only a dead recorder ends the loop early; other error codes and empty reads just
            // retry.
            if (read == AudioRecord.ERROR_DEAD_OBJECT) {
                break;
            } else if (read == AudioRecord.ERROR_BAD_VALUE || read == AudioRecord.ERROR_INVALID_OPERATION || read <= 0) {
                continue;
            }
            listener.onData(buffer);
        }
        
        recorder.stop();
        recorder.release();
    }
}
