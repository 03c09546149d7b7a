package dalrodor.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's speaker in a test: counts the 16-bit samples written to any AudioTrack and keeps their peak. */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {
    static volatile long samples;
    static volatile int peak;
    @RealObject
    private AudioTrack track;

    /** A device gives every track an audio session; Robolectric's gives 0. */
    @Implementation
    protected int getAudioSessionId() {
        return 1;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        for (int i = offset; i < offset + size; i++) peak = Math.max(peak, Math.abs(data[i]));
        samples += size;
        return size;
    }

    /** 16-bit PCM written as bytes, little-endian; a blocking write takes as long as its sound plays, as on a device. */
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        for (int i = offset; i + 1 < offset + size; i += 2) peak = Math.max(peak, Math.abs((short) (data[i] & 0xff | data[i + 1] << 8)));
        samples += size / 2;
        try {
            if (blocking) Thread.sleep(size * 1000L / (track.getSampleRate() * track.getChannelCount() * 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
