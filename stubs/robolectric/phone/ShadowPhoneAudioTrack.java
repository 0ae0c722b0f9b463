package phone;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's speaker under Robolectric (not part of the app): Robolectric's ShadowAudioTrack plays
 * bytes only, so the 16-bit samples an app writes as shorts (AudioTrack.write(short[], ...)) are
 * handed to it as the phone's little-endian PCM bytes; they are then counted as played and reach
 * its listeners (ShadowAudioTrack.addAudioDataListener).
 */
@Implements(AudioTrack.class)
public class ShadowPhoneAudioTrack extends ShadowAudioTrack
{
   @Implementation
   protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking)
   {
      ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
      bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
      int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
      return written < 0 ? written : written / 2;
   }
}
