/*
 * Reports the life of one started call: ringing, connection, end with a cause and text, and charge
 * data. Every event carries the call's iSystemReference, so one implementation can tell several
 * calls apart.
 */
package GarleLin.CallControl;

/**
 * Callback interface for calls started with CallControl.StartCall.
 */
public interface ICallControl
{
	public abstract void Ringing(int iSystemReference);
	public abstract void Connected(int iSystemReference);
	public abstract void End(int iSystemReference, int iEndCause, String sInfo);
	public abstract void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iCallDuration);
	public abstract void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
}
