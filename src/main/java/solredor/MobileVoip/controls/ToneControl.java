/*
 * Declares paired start and stop calls for error, busy, end, outgoing ringing and incoming
 * ringtone sounds, plus DTMF playback chosen by an int tone type.
 */
package solredor.MobileVoip.controls;

public interface ToneControl 
{
    public void PlayDTMF(int iToneType);
    public void StopDTMF();
    public void StartErrorTone();
    public void StopErrorTone();
    public void StartBusyTone();
    public void StopBusyTone();
    public void StartEndTone();
    public void StopEndTone();
    public void StartOutgoingRingingTone();
    public void StopOutgoingRingingTone();
    public void StartIncomingRingtone();
    public void StopIncomingRingtone();
}
