/*
 * Splits a byte array into Reed-Solomon protected packets over GF(256) and joins them again,
 * correcting symbol errors on the way back. encode cuts the input into chunks, appends parity
 * symbols and puts a four-byte header before each chunk. decode reads those headers in sequence,
 * corrects each packet in place and concatenates the data parts. Every call on an instance shares
 * one encoder and one decoder.
 */
package com.nortetra.toneit;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Package Format: [(1Byte)packetId][(1Byte)ecc_count][(2Byte)length][[(...bytes)data]]
 */

public class PacketCodec {
    private ReedSolomonDecoder decoder =new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256);
    private ReedSolomonEncoder encoder =new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256);

    byte[] encode(byte[] data) throws EncodeException {
        if(data == null || data.length == 0) return null;
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream mDataOutputStream = new DataOutputStream(mByteArrayOutputStream);
        try {
            int offset =0;
            int packetId = 0;
            while(offset<data.length){
                // With 500 bytes the chunks are 240, 240 and 20; the cap keeps data plus parity
                // within the 255 symbols a GF(256) codeword allows.
                int dataSize = Math.min(data.length-offset,
                        240);
                // About one parity symbol per 16 data bytes, at least two: 240 gives 15 (255
                // symbols), and 20 gives max(1,2)=2 (22 symbols).
                int eccCount = Math.max(dataSize/16,2);
                int[] input = new int[dataSize+eccCount];
                for(int i=0;i<dataSize;i++){
                    // The mask turns signed bytes into field symbols 0-255; the trailing eccCount
                    // slots stay zero until the encoder fills them with parity.
                    input[i] = data[offset++] & 0x000000FF;
                }
                //encoding packet has ecc_count item less which ecc_count before decoding and after encoding ecc_count more evaluation symbols.
                encoder.encode(input, eccCount);
                // A full packet takes 4+255=259 bytes; write(int) stores only the low byte of each
                // symbol.
                mDataOutputStream.writeByte(packetId++);
                mDataOutputStream.writeByte(eccCount);
                mDataOutputStream.writeShort(input.length);
                for(int item : input)
                    mDataOutputStream.write(item);
            }

        } catch (Exception e) {
            throw new EncodeException(e.getMessage());
        }
        return mByteArrayOutputStream.toByteArray();
    }

    byte[] decode(byte[] data) throws DecodeException {
        if(data==null || data.length==0)return null;
        ByteArrayInputStream mByteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream mDataInputStream = new DataInputStream(mByteArrayInputStream);
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        int offset =0;
        try {
            while(offset<data.length){
                byte packetID = mDataInputStream.readByte();
                byte eccCount = mDataInputStream.readByte();
                short dataSize = mDataInputStream.readShort();
                // offset tracks the stream position, four header bytes plus dataSize payload
                // bytes, so the loop stops once the whole array is consumed.
                offset+=4;
                byte[] dataBuffer = new byte[dataSize];
                // These bounds match what encode emits: at most 255 symbols and at most 15 parity
                // symbols.
                if(!(dataSize>0
                        && dataSize<256
                        && eccCount>0
                        && eccCount<16
                        && packetID>=0))throw new DecodeException("Invalid packet");
                offset+=dataSize;
                mDataInputStream.read(dataBuffer);
                int [] input = new int[dataSize];
                for(int i=0;i<dataBuffer.length;i++){
                    input[i] =dataBuffer[i] & 0x000000FF;
                }
                //decoding packet has ecc_count item more which ecc_count before encoding and after encoding ecc_count more evaluation symbols.
                decoder.decode(input,eccCount);
                // Only the leading data symbols are kept; the parity tail is dropped.
                int count = input.length-eccCount;
                for(int i=0;i<count;i++){
                    mByteArrayOutputStream.write(input[i]);
                }
            }
        } catch (Exception e) {
            throw new DecodeException(e.getMessage());
        }
        return mByteArrayOutputStream.toByteArray();
    }

    public class EncodeException extends Exception{
        public EncodeException(String message) {
            super(message);
        }
    }
    public class DecodeException extends Exception{
        public DecodeException(String message) {
            super(message);
        }
    }
}
