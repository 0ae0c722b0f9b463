/*
 * Callback through which CSpeakerThread reports, under CLock, that playback ended, with its error
 * flag and message.
 */
package solredor.MobileVoip.media._private;

public interface ISpeakerThread
{
    void ISpeakerThread_Stopped(boolean bError, String sMessage);
}
