/*
 * Finds tone-encoded payloads in audio blocks that are queued by submit and analysed on this
 * thread. An FFT gives each block's dominant frequency. While idle, a sync tone shortly after a
 * marker selects one of two frequency bands. From then on, in-band frequencies are stored until
 * the end tone, then mapped to 4-bit symbols, packed into bytes and passed to the listener.
 * Detection state changes only on the run thread.
 */
package com.nortetra.toneit;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ToneDetector extends Thread {
    private DetectorListener listener;
    
    /**
     * Dominant frequencies of the last five blocks, newest in lastFreq; they shift after every
     * block, so prevFreq4 comes from five blocks back.
     */
    private double lastFreq;
    private double prevFreq1;
    private double prevFreq2;
    private double prevFreq3;
    private double prevFreq4;
    
    private int lowMarkerFreq;
    private int highMarkerFreq;
    
    private double baseFreq;
    private double binSpacing;
    private double tolerance;
    
    private int endFreq;
    private int lowerBound;
    private int upperBound;
    
    private volatile boolean stopped;
    private short buffer[];
    private int count = 0;
    
    private boolean receiving = false;
    private final ConcurrentLinkedQueue<short[]> queue;
    
    
    // FFT conversion table
    private double freqTable[];
    
    public interface DetectorListener {
        public void onStart();
        public void onData(byte[] data);
        public void onEnd();
        public void onError();
    }
    
    ToneDetector(int frameSize, int maxLength, boolean doubleRate, DetectorListener listener) {
        if (doubleRate) {
            lowMarkerFreq = 2304;
            highMarkerFreq = 17216;
        } else {
            lowMarkerFreq = 2048;
            highMarkerFreq = 17024;
        }
        
        // Maps FFT bin i to a fraction of the sample rate, so each submitted block must hold
        // frameSize / 2 samples. Example: frameSize 8192 gives 4096 bins, and bin 1617 maps to
        // about 17410 Hz.
        freqTable = FastFourierTransform.createRamp(frameSize / 2);
        
        this.listener = listener;
        buffer = new short[maxLength];
        queue = new ConcurrentLinkedQueue<short[]>();
        
        setPriority(MAX_PRIORITY - 1);
    }
    
    private double detectFrequency(int sampleRate, short[] data)
    {
        return detectFrequencyInRange(sampleRate, data, 0, 24000);
    }
    
    /**
     * Returns the frequency, not the magnitude, of the strongest bin whose absolute frequency lies
     * in [minFreq, maxFreq], and 0 if no such bin beats bin 0. Upper-half bins are negative
     * frequencies and map to the same absolute values.
     */
    private double detectFrequencyInRange(int sampleRate, short[] data, int minFreq, int maxFreq)
    {
        double[] transform_re = new double [data.length];
        double[] transform_im = new double [data.length];
        
        for (int i = 0; i < data.length; ++i)
        {
            transform_re[i] = data[i];
        }
        
        FastFourierTransform.transform(transform_re, transform_im);
        
        // avoid allocating new array
        for (int i = 0; i < transform_re.length; ++i)
        {
            transform_im[i] = Math.sqrt(transform_re[i]*transform_re[i] + transform_im[i]*transform_im[i]);
        }
        
        // bin 0 (DC) is a candidate only when 0 Hz lies within the range
        if (minFreq > 0) transform_im[0] = 0;
        int index = 0;
        double freq, maxval = Math.abs(freqTable[index] * sampleRate);
        for (int i = 1, freq_e = transform_im.length; i < freq_e; ++i)
        {
            if ((transform_im[i] > transform_im[index]) &&
                ( (freq = Math.abs(freqTable[i] * sampleRate)) >= minFreq ) &&
                ( freq <= maxFreq ) )
            {
                maxval = freq;
                index = i;
            }
        }
        
        return maxval;
    }
    
    /**
     * Mode 1 selects the high band and any other value the low band. lowerBound lies half a
     * spacing below symbol 0, upperBound lies half a spacing above the end tone, and tolerance is
     * half a spacing. Example for mode 1: 17408 - 48 = 17360 and 19040 + 48 = 19088.
     */
    private void setMode(int mode) {
        count = 0;
        receiving = true;
        if (mode == 1) {
            // high-frequency mode
            baseFreq = 17408;
            binSpacing = 96;
            tolerance = 48;
            endFreq = 19040;
            lowerBound = 17360;
            upperBound = endFreq + 48;
        } else {
            baseFreq = 2560;
            binSpacing = 192;
            tolerance = 96;
            endFreq = 5824;
            lowerBound = 2464;
            upperBound = endFreq + 96;
        }
        if (listener != null) {
            listener.onStart();
        }
    }
    
    private static boolean isNear(double a, double b, double tol) {
        return Math.abs(a - b) < tol;
    }
    
    /**
     * Joins the low length bits of each element, most significant first, into bytes and drops a
     * final partial byte. Example with length 4 and [0xA, 0x7, 0x3]: 0xA and 0x7 form 0xA7, while
     * 0x3 stays in an unfinished byte, so the result is {0xA7}.
     */
    private byte[] packBits(int length, byte[] buffer) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte o = 0, b = 8, t = 0;
        for (int i = 0; i < buffer.length; ) {
            int s = Math.min(b, length - t);
            o = (byte)(o << s);
            int shift = length - t - s;
            o |= (buffer[i] & (((1 << s) - 1) << shift)) >> shift;
            b -= s;
            t += s;
            if (b <= 0) {
                list.add(o);
                b = 8;
                o = 0;
            }
            if (t >= length) {
                i++;
                t -= length;
            }
        }
        
        byte res[] = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            res[i] = list.get(i);
        }
        return res;
    }
    
    /**
     * Example in mode 1: 17601 Hz gives round(193 / 96) = 2, while a reading near the end tone
     * such as 19040 gives 17 and is rejected. With an odd symbol count, packBits drops the last
     * symbol.
     */
    private byte[] decodeSymbols(short buf[], int len) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        byte b = 0;
        int i = (buf[0] < lowerBound || buf[0] > upperBound) ? 1 : 0;
        // each symbol spans two samples; the second is used when the first is out of range
        while (i < len) {
            b = (byte)Math.round((buf[i++] - baseFreq) / binSpacing);
            if (b < 0 || b >= 0x0010) {
                if (i < len) {
                    b = (byte)Math.round((buf[i] - baseFreq) / binSpacing);
                    if (b >= 0 && b < 0x0010) {
                        list.add(b);
                    }
                } else {
                    break;
                }
            } else {
                list.add(b);
            }
            i++;
        }
        
        byte[] result = new byte[list.size()];
        for (int j = 0; j < list.size(); j++) {
            result[j] = list.get(j);
        }
        
        return packBits(4, result);
    }
    
    private void processBlock(short data[]) {
        // While receiving, the search reaches 512 Hz above the end tone, which still covers the
        // sync tone. Because the sync tone lies above upperBound, sync blocks right after setMode
        // are skipped while count is 0.
        double freq = receiving ? detectFrequencyInRange(44100, data, lowerBound, endFreq+512) : detectFrequency(44100, data);
        if (receiving) {
            // The listener gets onEnd first and then the decoded bytes.
            if (isNear(freq, endFreq, tolerance)) {
                // reset & call end received
                if (listener != null)
                    listener.onEnd();
                receiving = false;
                if (listener != null)
                    listener.onData(decodeSymbols(buffer, count));
                count = 0;
            } else if (count < buffer.length) {
                // add our constant if within correct range and return
                if ((freq >= lowerBound) && (freq <= upperBound)) {
                    buffer[count++] = (short) freq;
                } else if (count > 0) {
                    receiving = false;
                    count = 0;
                    if (listener != null) {
                        listener.onError();
                        listener.onEnd();
                    }
                }
            } else {
                // as we're receiving, but buffer is not big enough, call end & reset
                if (listener != null)
                    listener.onEnd();
                receiving = false;
                count = 0;
            }
        } else if (isNear(freq, 6016, 96)) {
            // sync tone of the low-frequency mode
            if ((isNear(lastFreq, lowMarkerFreq, 96) || isNear(prevFreq1, lowMarkerFreq, 96)) &&
                    !isNear(prevFreq4, lowMarkerFreq, 96)) {
                setMode(0);
            }
        } else {
            if (isNear(freq, 19136, 48)) {
                // sync tone of the high-frequency mode
                if ((isNear(lastFreq, highMarkerFreq, 48) || isNear(prevFreq1, highMarkerFreq, 48)) &&
                        !isNear(prevFreq4, highMarkerFreq, 48)) {
                    setMode(1);
                }
            }
        }
        
        prevFreq4 = prevFreq3;
        prevFreq3 = prevFreq2;
        prevFreq2 = prevFreq1;
        prevFreq1 = lastFreq;
        lastFreq = freq;
    }
    
    synchronized void requestStop() {
        stopped = true;
    }
    
    /**
     * Blocks are handled in submission order; after requestStop, new blocks are dropped.
     */
    void submit(short[] data) {
        if (stopped || data == null) return;
        queue.offer(data);
    }
    
    @Override
    public void run() {
        // An empty queue waits 93 ms before polling again. Any exception, an interrupted sleep
        // included, is swallowed, and the loop continues until stopped.
        while (!stopped) {
            try {
                short[] data = queue.poll();
                if (data != null) processBlock(data);
                else Thread.sleep(93);
            } catch(Exception e) { }
        }
    }
}
