/*
 * Turns a payload byte stream into the sequence of tone frequencies that TonePlayer renders, one
 * frequency per tone. The iterator emits a four-tone preamble, then one tone per 4-bit value read
 * through BitReader, then a four-tone trailer. A frequency of 0 renders as silence.
 */
package com.nortetra.toneit;

import java.io.InputStream;
import java.util.Iterator;

public class PayloadEncoder implements TonePlayer.ToneSequence {
    private final InputStream input;
    private final int encodedLength;
    
    private final int baseFreq;
    private final int syncFreq;
    private final int endFreq;
    private final int markerFreq;
    private final int spacing;
    
    PayloadEncoder(InputStream is, int encoded_length, int mode, boolean doubleRate) {
        input = is;
        encodedLength = encoded_length;
        
        // Mode 1 places the 16 symbols from 17408 to 18848 Hz, 96 Hz apart; any other mode uses
        // 2560 to 5440 Hz, 192 Hz apart. doubleRate only changes the marker tone.
        if (mode == 1) {
            baseFreq  = 17408;
            syncFreq  = 19136;
            markerFreq = (doubleRate ? 17216 : 17024);
            endFreq = 19040;
            spacing = 96;
            
        } else {
            baseFreq  = 2560;
            syncFreq  = 6016;
            markerFreq = (doubleRate ? 2304 : 2048);
            endFreq = 5824;
            spacing = 192;
        }
    }
    
    /**
     * Example: a 3-byte payload gives 6 symbols plus 8 framing tones, 14 in all.
     */
    @Override
    public int length() {
        // number of 4-bit symbols in the payload
        int payloadlength = (int)Math.ceil(encodedLength * 8.0f / 4);
        // add 4 leading and 4 trailing tones
        return payloadlength + 8;
    }
    
    @Override
    public Iterator<Integer> iterator() {

        final Iterator<Integer> base = new BitReader(input, 4).iterator();
        return new Iterator<Integer>() {
            int count = 0;
            int done = 0;
            public Integer readNext() {
                // Preamble order: silence, silence, marker, sync.
                if (count < 4) {
                    count++;
                    return count == 4 ? syncFreq : (count == 3 ? markerFreq : 0);
                } else if (done < 4 && !base.hasNext()) {
                    done++;
                    return (done == 1) ? endFreq : 0;
                } else {
                    // Example in mode 1: nibble 0xA gives 17408 + 10 * 96 = 18368 Hz.
                    return baseFreq + base.next() * spacing;
                }
            }
            @Override
            public boolean hasNext() {
                return (count < 4 || done < 4 || base.hasNext());
            }

            @Override
            public Integer next() {
                return readNext();
            }

            @Override
            public void remove() { /* not needed */ }
        };
    }
}
