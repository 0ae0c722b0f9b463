package core;

import android.media.AudioManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;
import solredor.MobileVoip.media.DeviceDefault;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Media.Media. It keeps the microphone mute, the speaker volume and the
 * microphone gain it is told, offers its own codec list and switches between the two audio
 * methods the app knows (0 Java, 1 OpenSL ES, DeviceSpecific.setPreferredAudioMethod). A connected
 * call starts the app's microphone and speaker threads and its end stops them; the other side of
 * the call echoes what the microphone hears (a bounded number of frames), and says nothing while
 * the microphone is muted. The mute lasts one call. When both threads have stopped it gives up
 * the audio focus. GetEchoCancellerTraceFrame keeps the instrumented default false.
 */
@Implements(Media.class)
public class ShadowMedia
{
   private static boolean microphoneMuted;
   /** -1 until the app sets it. */
   private static int speakerVolumePercentage = -1;
   /** -1 until the app sets it. */
   private static int microphoneGainPercentage = -1;
   private static int audioMethod = DeviceDefault.AUDIO_METHOD_JAVA;
   /** The sample rate the stand-in starts the app's microphone and speaker with (Hz). */
   private static final int SAMPLE_RATE_HZ = 8000;
   /** At most this many frames of the microphone wait to be echoed (0.5 s); the oldest go first. */
   private static final int ECHO_FRAMES = 25;
   private static final ArrayDeque<short[]> echo = new ArrayDeque<>();

   /** A call is connected: the app's microphone and speaker start. */
   static void start()
   {
      Core.app().MediaStartMicrophoneAndSpeaker(SAMPLE_RATE_HZ, SAMPLE_RATE_HZ, false);
   }

   /** The call has ended: the app's microphone and speaker stop, and the mute ends with the call. */
   static void stop()
   {
      Core.app().MediaStopMicrophoneAndSpeaker();
      microphoneMuted = false;
      synchronized (echo)
      {
         echo.clear();
      }
   }

   /** A frame of the microphone: the other side echoes it, unless the microphone is muted. */
   @Implementation
   protected int MicrophoneData(short[] px_asSamples, int px_iSamples)
   {
      synchronized (echo)
      {
         if (!microphoneMuted)
         {
            if (echo.size() == ECHO_FRAMES)
            {
               echo.poll();
            }
            echo.add(Arrays.copyOf(px_asSamples, px_iSamples));
         }
      }
      return 0;
   }

   /** What the other side says for the speaker: the oldest echoed frame, or silence. */
   @Implementation
   protected void GetSamplesForPlayer(int px_iPlayerID, short[] px_asSamples)
   {
      short[] frame;
      synchronized (echo)
      {
         frame = echo.poll();
      }
      Arrays.fill(px_asSamples, (short) 0);
      if (frame != null)
      {
         System.arraycopy(frame, 0, px_asSamples, 0, Math.min(frame.length, px_asSamples.length));
      }
   }

   /** The app's microphone and speaker threads have both stopped: the core gives up the audio focus, later. */
   @Implementation
   protected void JavaAudioStopped(boolean px_bAnswered, String px_sPhoneNumber)
   {
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().MediaSetAudioFocus(AudioManager.STREAM_VOICE_CALL, false);
         }
      });
   }

   @Implementation
   protected void MuteMicrophone(boolean px_bMute)
   {
      microphoneMuted = px_bMute;
   }

   @Implementation
   protected void SetSpeakerVolumePercentage(int px_iSpeakerVolumePercentage)
   {
      speakerVolumePercentage = px_iSpeakerVolumePercentage;
   }

   @Implementation
   protected void SetMicrophoneGainPercentage(int px_iMicrophoneGainPercentage)
   {
      microphoneGainPercentage = px_iMicrophoneGainPercentage;
   }

   /** The stand-in's codecs: the ids are CallControl's, rate (bit/s), sample rate (Hz) and frame (ms) its own. */
   @Implementation
   protected ArrayList GetSupportedCodecs()
   {
      CallControl ids = CallControl.getInstance();
      ArrayList<Media.TCodec> codecs = new ArrayList<>();
      codecs.add(new Media.TCodec(ids.Codec_OPUS, 24000, 16000, 20, "Opus"));
      codecs.add(new Media.TCodec(ids.Codec_SILK, 20000, 16000, 20, "SILK"));
      codecs.add(new Media.TCodec(ids.Codec_Silk_8khz, 12000, 8000, 20, "SILK 8 kHz"));
      codecs.add(new Media.TCodec(ids.Codec_AMR_WB_OA, 12650, 16000, 20, "AMR-WB"));
      codecs.add(new Media.TCodec(ids.Codec_AMR_OA_12K2, 12200, 8000, 20, "AMR 12.2"));
      codecs.add(new Media.TCodec(ids.Codec_iLBC, 15200, 8000, 20, "iLBC"));
      codecs.add(new Media.TCodec(ids.Codec_G726, 32000, 8000, 20, "G.726"));
      return codecs;
   }

   /** Switches to the other audio method and tells the app later. */
   @Implementation
   protected void SwitchAudioMethod()
   {
      audioMethod = audioMethod == DeviceDefault.AUDIO_METHOD_JAVA ? DeviceDefault.AUDIO_METHOD_OPENSLES : DeviceDefault.AUDIO_METHOD_JAVA;
      final int method = audioMethod;
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().MediaAudioMethodSwitched(method);
         }
      });
   }

   /** For tests: whether the app has muted the microphone. */
   public static boolean isMicrophoneMuted()
   {
      return microphoneMuted;
   }

   /** For tests: the speaker volume the app set, or -1. */
   public static int speakerVolumePercentage()
   {
      return speakerVolumePercentage;
   }

   /** For tests: the microphone gain the app set, or -1. */
   public static int microphoneGainPercentage()
   {
      return microphoneGainPercentage;
   }

   @Resetter
   public static void reset()
   {
      microphoneMuted = false;
      speakerVolumePercentage = -1;
      microphoneGainPercentage = -1;
      audioMethod = DeviceDefault.AUDIO_METHOD_JAVA;
      synchronized (echo)
      {
         echo.clear();
      }
   }
}
