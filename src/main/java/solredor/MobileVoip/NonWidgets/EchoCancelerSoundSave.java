/*
 * Captures the echo canceller's trace into a PCM file. PrepareSave sizes the trace buffer with
 * m_iSecondsToSave, and SaveOutput later drains every trace frame into echo_spkmic.pcm under the
 * app's external files directory. Both act only while m_bSaveSound is true and external storage is
 * mounted writable. Both call Media while holding the global CLock.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shared.MobileVoip.MobileApplication;

public class EchoCancelerSoundSave {

    private static EchoCancelerSoundSave m_cInstance = null;

    private boolean m_bSaveSound;
    private int     m_iSecondsToSave;

    public EchoCancelerSoundSave()
    {
        m_bSaveSound        = false;
        m_iSecondsToSave    = 60;
    }

    public static EchoCancelerSoundSave getInstance()
    {
        if ( m_cInstance == null )
            m_cInstance = new EchoCancelerSoundSave();

        return m_cInstance;
    }

    public void PrepareSave()
    {
        if ( m_bSaveSound ) {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                CLock.getInstance().myLock();
                Media.getInstance().SetEchoCancellerTraceMaxBufferSize(m_iSecondsToSave);
                CLock.getInstance().myUnlock();
            }
        }
    }

    public void SaveOutput()
    {
        if ( m_bSaveSound ) {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                CLock.getInstance().myLock();
                SaveToFile();
                CLock.getInstance().myUnlock();
            }
        }
    }

    private void SaveToFile()
    {
        File file = new File(
                MobileApplication.instance.getBaseContext().getExternalFilesDir(null),
                "echo_spkmic.pcm" );

        try {
            // A new FileOutputStream truncates the file, so each save replaces the previous
            // capture.
            FileOutputStream os = new FileOutputStream(file);
            try {

            int iSize = Media.getInstance().GetEchoCancellerSamplesPerFrame();

            short[] pMic = new short[iSize];
            short[] pSpk = new short[iSize];
            // Four bytes per sample index, two for the mic sample and two for the speaker sample;
            // with 160 samples per frame that is 640 bytes.
            byte[] pConv = new byte[iSize << 2];

            // Reads frames until GetEchoCancellerTraceFrame returns false, each call filling both
            // arrays.
            while ( Media.getInstance().GetEchoCancellerTraceFrame(pMic,pSpk) ) {

                int j = 0;
                for (int i = 0; i < iSize; i++) {

                    // Each 16-bit sample is written low byte first, mic then speaker, so 0x1234
                    // becomes 0x34 then 0x12.
                    pConv[j++] = (byte) (pMic[i] & 0x000000ff);
                    pConv[j++] = (byte) (pMic[i] >> 8);

                    pConv[j++] = (byte) (pSpk[i] & 0x000000ff);
                    pConv[j++] = (byte) (pSpk[i] >> 8);
                }

                os.write(pConv);
            }

            } finally {
                os.close();
            }

        } catch (IOException e) {
            // An IOException is only printed; whatever was already written stays in the file.
            System.out.println( "Error storing EC output:" + e.getMessage() );
        }
    }
}
