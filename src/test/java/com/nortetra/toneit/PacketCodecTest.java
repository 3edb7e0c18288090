/*
 * Checks PacketCodec and CompressionUtil on bytes alone. encode splits data into packets of at
 * most 240 data bytes plus error bytes, each behind a 4-byte header. decode mends limited damage
 * and throws DecodeException for altered headers or too much damage, while compression round-trips
 * and cut input fails. data() seeds its bytes by length, so every run sees the same input.
 */
package com.nortetra.toneit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.DataFormatException;

public class PacketCodecTest {
    private final PacketCodec codec = new PacketCodec();

    /**
     * Seeding Random with the length makes the bytes repeat from run to run and differ between
     * sizes.
     */
    private byte[] data(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    /**
     * Passes only if decode throws PacketCodec.DecodeException; returning any value fails the
     * test.
     */
    private void assertRefused(byte[] packet) {
        try {
            codec.decode(packet);
            fail("decoded a broken packet");
        } catch (PacketCodec.DecodeException expected) {
        }
    }

    @Test
    public void longDataGoesInPacketsOf240BytesAndDamageWithinTheirErrorBytesIsMended() throws Exception {
        byte[] data = data(600);
        byte[] packet = codec.encode(data);
        // 240 + 15, 240 + 15 and 120 + 7 bytes, each behind a 4-byte header.
        assertEquals(3 * 4 + 255 + 255 + 127, packet.length);
        // Header byte 0 of the second packet, which starts after the first packet's 4 + 255 bytes,
        // is 1.
        assertEquals(1, packet[4 + 255]);
        // Seven bytes of the first packet, 20 apart from offset 4, and one bit of the second
        // packet are damaged; decode must still return the original 600 bytes.
        for (int i = 0; i < 7; i++)
            packet[4 + 20 * i] ^= 0x5a;
        packet[4 + 255 + 4 + 100] ^= 0x01;
        assertArrayEquals(data, codec.decode(packet));
        // Empty input gives null both ways, not an empty packet.
        assertNull(codec.encode(new byte[0]));
        assertNull(codec.decode(new byte[0]));
    }

    @Test
    public void decodeRefusesBadHeadersAndTooMuchDamage() throws Exception {
        byte[] packet = codec.encode(data(40));
        byte[] noErrorBytes = packet.clone();
        // Each copy alters one header byte: byte 1 is zeroed, byte 2 is set to 1, or byte 0 gets
        // its top bit set. Each must be refused.
        noErrorBytes[1] = 0;
        assertRefused(noErrorBytes);
        byte[] tooLong = packet.clone();
        tooLong[2] = 1;
        assertRefused(tooLong);
        byte[] negativeId = packet.clone();
        negativeId[0] = (byte) 0x80;
        assertRefused(negativeId);
        byte[] damaged = packet.clone();
        // Ten damaged bytes in the packet for 40 data bytes are more than decode mends.
        for (int i = 4; i < 14; i++)
            damaged[i] ^= 0x33;
        assertRefused(damaged);
    }

    @Test
    public void compressionRoundTripsAndRefusesCutData() throws Exception {
        byte[] text = "tone tone tone tone tone".getBytes(StandardCharsets.UTF_8);
        byte[] compressed = CompressionUtil.compress(text);
        assertArrayEquals(text, CompressionUtil.decompress(compressed));
        try {
            // Half of the compressed bytes must fail with DataFormatException rather than return
            // part of the text.
            CompressionUtil.decompress(Arrays.copyOf(compressed, compressed.length / 2));
            fail("decompressed cut data");
        } catch (DataFormatException expected) {
        }
    }
}
