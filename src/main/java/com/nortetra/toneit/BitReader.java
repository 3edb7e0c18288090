/*
 * Splits a byte stream into unsigned values of a fixed bit width, most significant bit first, and
 * a value may straddle a byte boundary. The iterator buffers a chunk of the stream and keeps a
 * byte cursor and a bit cursor into it. hasNext refills the buffer when the cursor reaches its
 * end, and next builds one value starting at the cursor.
 */
package com.nortetra.toneit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class BitReader implements Iterable<Integer> {
    final InputStream input;
    final int length;

    public BitReader(InputStream i, int length) {
        input = i;
        this.length = length;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            final byte buffer[] = new byte[8193 + 7];
            int total = 0;
            int byte_pos = 0;
            int bit_pos = 0;
            public Integer readValue() {
                int result = 0;
                // If the stream ends mid-value, the bits gathered so far are returned without
                // padding.
                for (int bits_left = length; (bits_left > 0) && hasNext(); ) {
                    int to_read = Math.min(8 - bit_pos, bits_left);
                    int shift = (8 - bit_pos - to_read);
                    // Example with width 4 and byte 0xA7: at bit_pos 0 the mask is 0xF0 and the
                    // shift 4, giving 0xA; at bit_pos 4 the mask 0x0F and shift 0 give 0x7.
                    result = (result << to_read) | ((buffer[byte_pos] & (((1 << to_read) - 1) << shift)) >> shift);
                    bits_left -= to_read;
                    bit_pos += to_read;
                    if (bit_pos >= 8) {
                        byte_pos++;
                        bit_pos -= 8;
                    }
                }
                return result;
            }
            @Override
            public boolean hasNext() {
                boolean retry;
                do {
                    // Refills only once every buffered byte is used; a read returning 0 or -1 ends
                    // iteration.
                    if (retry = (byte_pos == total)) {
                        byte_pos = 0;
                        try {
                            total = input.read(buffer, 0, buffer.length);
                        } catch (IOException ignored) {
                            total = 0;
                        }
                    }
                } while (retry && (total > 0));
                return (total > 0);
            }

            @Override
            public Integer next() {
                return readValue();
            }

            @Override
            public void remove() { /* not needed */ }
        };
    }
}
