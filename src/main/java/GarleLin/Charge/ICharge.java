package GarleLin.Charge;

/**
 * Callback interface for charge information requests.
 */
public interface ICharge
{
	public abstract void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);
	public abstract void IChargeInfoFailed(int iSystemReference);
}
