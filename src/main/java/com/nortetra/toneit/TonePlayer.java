/*
 * Plays a ToneSequence as audio on its own thread; each tone is a 44100 Hz mono 16-bit sine
 * lasting bufferSize samples. run renders the whole sequence into one array, starts an AudioTrack
 * in streaming mode and writes the array to it. Track callbacks report the position once per tone
 * and call onEnd when playback reaches the last sample. finish stops and releases the track, and
 * every onEnd call is guarded by the finished flag.
 */
package com.nortetra.toneit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

public class TonePlayer extends Thread
{
    /**
     * Static, so the size from the most recent construction applies to every player and to
     * generateTone.
     */
    private static int bufferSize;
    private boolean finished = false;
    private static int sampleRate = 44100;
    private static double amplitude = Short.MAX_VALUE * 1.0d;
    private static int minBufferSize = 0;
    private final ToneSequence sequence;
    private final PlayerListener listener;
    private final AudioTrack track;
    
    public interface PlayerListener {
        /**
         * Notify that the player has finished.
         */
        void onEnd();
        /**
         * Notify the current position in samples and the total number of samples.
         */
        void onPosition(int position, int length);
    }
    
    public interface ToneSequence extends Iterable<Integer> {
        /**
         * @return total number of tones in the sequence
         */
        int length();
    }
    
    public TonePlayer(int size, ToneSequence sequence, PlayerListener listener)
    {
        super();
        bufferSize = size;
        this.sequence = sequence;
        this.listener = listener;
        this.setPriority(Thread.MAX_PRIORITY);
        // Computed on the first construction only: the platform minimum, doubled until it reaches
        // at least bufferSize.
        if (minBufferSize == 0) {
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            while (minBufferSize < bufferSize) {
                minBufferSize = minBufferSize * 2;
            }
        }
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
    }
    
    /**
     * The phase restarts at 0 for every tone, and frequency 0 gives a silent block. Example: 17408
     * Hz advances the phase by 2π * 17408 / 44100, about 2.48 radians per sample.
     */
    private static short[] generateTone(double freq)
    {
        final short[] result = new short[bufferSize];
        
        final double increment = 2 * Math.PI * freq / sampleRate; // angular increment for each sample
        double angle = 0;
        
        for (int i = 0; i < result.length; i++) {
            result[i] = (short)(Math.sin(angle) * amplitude);
            angle += increment;
        }
        
        
        // fade in and out over the first and last 1/64 of the samples
        final int ramp = bufferSize >> 6;
        int p = bufferSize;
        int i = 0;
        // Example with bufferSize 4096: ramp is 64, so for i below 64 both sample i and sample
        // 4095 - i are scaled by i / 64.
        while (i < ramp)
        {
            p--;
            result[i] = (short)(result[i] * i / ramp);
            result[p] = (short)(result[p] * i / ramp);
            i++;
        }
        return result;
    }
    
    /**
     * Stops and releases the track, then sends onEnd unless finished is set; any exception is
     * swallowed.
     */
    public void finish() {
        try {
            track.flush();
            track.stop();
            track.release();
            if (!finished) {
                listener.onEnd();
                finished = true;
            }
        } catch (Exception e) {}
    }
    
    @Override
    public void run()
    {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // The array is sized from length(), so the sequence must yield no more tones than length()
        // reports.
        final int total_samples = sequence.length() * bufferSize;
        System.out.print("total_samples = ");
        System.out.println(total_samples);
        // A track that is not stopped is released, and the thread returns without calling onEnd.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            track.release();
            return;
        }
        
        // Both callbacks do nothing once finished is set.
        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onPeriodicNotification(AudioTrack track) {
                if (!finished) try {
                    listener.onPosition(track.getPlaybackHeadPosition(), total_samples);
                } catch (Exception ignored) { }
            }
            @Override
            public void onMarkerReached(AudioTrack track) {
                if (!finished) {
                    listener.onEnd();
                    finished = true;
                }
            }
        });
        
        // samples for the whole sequence
        final short[] audioData = new short[total_samples];
        
        // render each tone into the buffer
        int i = 0;
        for (Integer f : sequence) {
            short[] data = generateTone(f);
            
            
            System.arraycopy(data, 0, audioData, i, data.length);
            
            i += data.length;
        }
        // write the sound data
        
        track.setPositionNotificationPeriod(bufferSize);
        // The marker at the last sample fires onMarkerReached, which is one of the paths to onEnd.
        track.setNotificationMarkerPosition(audioData.length);
        track.play();
        // In stream mode, write blocks until every sample is queued, so the final onPosition and
        // the 160 ms pause come after writing ends.
        track.write(audioData, 0, audioData.length);
        listener.onPosition(total_samples, total_samples);
        try {
            sleep(160);
        } catch (InterruptedException e) {}
        finish();
        
        if (!finished) {
            listener.onEnd();
            finished = true;
        }
    }
}
