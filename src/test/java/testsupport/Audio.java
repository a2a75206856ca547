package testsupport;

import android.media.AudioDeviceInfo;
import android.media.AudioPort;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** What the device's audio hardware would give: devices and microphone samples. */
public final class Audio {
    private Audio() {
    }

    /** An output device of that type; the id tells devices of one type apart. */
    public static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
        return device;
    }

    /** A microphone that gives the samples start, start + 1, … wrapping below 0x4000. */
    public static void rampMicrophone(int start) {
        int[] next = {start};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (short) (next[0]++ & 0x3FFF);
                }
                // About as long as that many samples take at 48 kHz. Like a device's read, it
                // runs its course when the reading thread is interrupted.
                long end = System.nanoTime() + Math.max(1, size / 48) * 1_000_000L;
                boolean interrupted = false;
                while (System.nanoTime() < end) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
