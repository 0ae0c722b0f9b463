package GarleLin.Test;

/**
 * Callback interface for the diagnose test started with Test.Start.
 */
public interface ITest
{
	public abstract void ITestResultOk(int iSystemReference);
	public abstract void ITestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody);
	public abstract void ITestTestDataEachStep(int iSystemReference, String sTest, String sResult);
}
