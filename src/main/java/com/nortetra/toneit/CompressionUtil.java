/*
 * Compresses a byte array into an in-memory zlib deflate stream and restores it. Both directions
 * pump the codec through a 1024-byte scratch buffer into a growing output stream until the codec
 * reports it is finished, then call end(). compress delegates to compressWithLevel, and decompress
 * expects the format those produce.
 */
package com.nortetra.toneit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtil {
    /** Compress the bytes with the default level */
    static byte[] compress(byte[] bytes) {
        return compressWithLevel(bytes, Deflater.DEFAULT_COMPRESSION);
    }

    /** Compress the bytes */
    static byte[] compressWithLevel(byte[] data, int level) {
        Deflater deflater = new Deflater();
        // setLevel accepts -1 through 9; finish() marks the input complete so deflate eventually
        // writes the trailer and finished() turns true.
        deflater.setLevel(level);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while(!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        // end() frees the native zlib memory now rather than at garbage collection; the Deflater
        // is unusable afterwards.
        deflater.end();
        return outputStream.toByteArray();
    }

    /** Uncompress the bytes */
    static byte[] decompress(byte[] bytes) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes, 0, bytes.length);
        // The compressed size is only a starting capacity; the stream grows as the inflated output
        // exceeds it.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length);
        byte[] buffer = new byte[1024];
        while(!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // truncated input would otherwise loop forever
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Incomplete compressed data");
            }
            outputStream.write(buffer, 0, count);
        }
        inflater.end();

        try {
            outputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return outputStream.toByteArray();
    }
}
