package core;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Media.Media. It keeps the microphone mute, the speaker volume and the
 * microphone gain it is told, offers its own codec list and switches between the two audio
 * methods the app knows (0 Java, 1 OpenSL ES, DeviceSpecific.setPreferredAudioMethod). It plays
 * and records nothing; GetEchoCancellerTraceFrame keeps the instrumented default false.
 */
@Implements(Media.class)
public class ShadowMedia
{
   /** The audio methods as the app numbers them (DeviceSpecific.setPreferredAudioMethod). */
   public static final int AUDIO_METHOD_JAVA = 0;
   public static final int AUDIO_METHOD_OPENSLES = 1;

   private static boolean microphoneMuted;
   /** -1 until the app sets it. */
   private static int speakerVolumePercentage = -1;
   /** -1 until the app sets it. */
   private static int microphoneGainPercentage = -1;
   private static int audioMethod = AUDIO_METHOD_JAVA;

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
      audioMethod = audioMethod == AUDIO_METHOD_JAVA ? AUDIO_METHOD_OPENSLES : AUDIO_METHOD_JAVA;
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
      audioMethod = AUDIO_METHOD_JAVA;
   }
}
