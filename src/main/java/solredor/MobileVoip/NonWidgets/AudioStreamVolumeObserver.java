package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Reports volume changes of one audio stream. Volume changes are announced as changes of the
 * system settings, so a ContentObserver on those settings compares the stream's volume with the
 * last one reported. The listener is called on the main thread.
 */
public class AudioStreamVolumeObserver {

    public interface OnAudioStreamVolumeChangedListener {
        void onAudioStreamVolumeChanged(int audioStreamType, int volume);
    }

    private final Context mContext;
    private AudioStreamVolumeContentObserver mAudioStreamVolumeContentObserver;

    public AudioStreamVolumeObserver(Context context) {
        mContext = context;
    }

    /**
     * Starts observing the stream; a running observation is stopped first.
     */
    public void start(int audioStreamType, OnAudioStreamVolumeChangedListener listener) {
        stop();

        Handler handler = new Handler(Looper.getMainLooper());
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mAudioStreamVolumeContentObserver = new AudioStreamVolumeContentObserver(handler, audioManager, audioStreamType, listener);

        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioStreamVolumeContentObserver);
    }

    public void stop() {
        if (mAudioStreamVolumeContentObserver == null) {
            return;
        }

        mContext.getContentResolver().unregisterContentObserver(mAudioStreamVolumeContentObserver);
        mAudioStreamVolumeContentObserver = null;
    }

    private static class AudioStreamVolumeContentObserver extends ContentObserver {
        private final AudioManager mAudioManager;
        private final int mAudioStreamType;
        private final OnAudioStreamVolumeChangedListener mListener;

        private int mLastVolume;

        AudioStreamVolumeContentObserver(Handler handler, AudioManager audioManager, int audioStreamType, OnAudioStreamVolumeChangedListener listener) {
            super(handler);

            mAudioManager = audioManager;
            mAudioStreamType = audioStreamType;
            mListener = listener;

            mLastVolume = mAudioManager.getStreamVolume(mAudioStreamType);
        }

        @Override
        public void onChange(boolean selfChange) {
            int currentVolume = mAudioManager.getStreamVolume(mAudioStreamType);

            // Other settings changes arrive here too; only a new volume is reported.
            if (currentVolume != mLastVolume) {
                mLastVolume = currentVolume;

                if (mListener != null) {
                    mListener.onAudioStreamVolumeChanged(mAudioStreamType, currentVolume);
                }
            }
        }
    }
}
