/*
 * Single callback reporting an end with an error flag and a message.
 */
package solredor.MobileVoip.media._private;

public interface IMicThread
{
    void IMicThread_Stopped(boolean bError, String sMessage);
}
