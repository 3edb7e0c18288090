package com.nortetra.toneit;

import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * What Robolectric lacks of the phone, as shadows for the tests: a speaker that keeps the samples
 * that are played, audio settings that answer, and a microphone that hears a given sound or that
 * another app holds.
 */
public class Phone {
    private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private static volatile boolean heardAll;

    /** Keeps every sample written to an AudioTrack, as 16-bit little-endian PCM. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (played) {
                for (int i = offset; i < offset + size; i++) {
                    played.write(data[i]);
                    played.write(data[i] >> 8);
                }
            }
            return size;
        }
    }

    /** The output sample rate and buffer size of a phone. */
    @Implements(AudioSystem.class)
    public static class Settings extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    /** A microphone that another app holds: an AudioRecord on it does not initialize. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
            return 4096;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int sharedHistory, int halFlags) {
            return AudioRecord.ERROR;
        }
    }

    /** What the speaker played since the last call, as 16-bit little-endian PCM. */
    static byte[] played() {
        synchronized (played) {
            byte[] sound = played.toByteArray();
            played.reset();
            return sound;
        }
    }

    /** The microphone hears the sound, then silence, at most one read of silence every 5 ms. */
    static void hear(final byte[] sound) {
        heardAll = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position = 0;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position++)
                    buffer[offset + i] = position < sound.length ? sound[position] : 0;
                if (position >= sound.length) {
                    heardAll = true;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                }
                return size;
            }
        });
    }

    static boolean heardAll() {
        return heardAll;
    }
}
