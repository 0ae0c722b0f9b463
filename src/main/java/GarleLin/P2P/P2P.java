/*
 * Java facade over a native session engine, kept as a lazily created singleton whose native Init
 * runs on first access. The public wrappers adapt native calls: StartCallSession copies the
 * reference out of m_iSystemReference after the native call returns, and EndSession turns a
 * CallResult into its integer id.
 */
package GarleLin.P2P;

public class P2P
{
	private static P2P m_cInstance = null;
	/**
	 * Read by StartCallSession right after the native call returns; no Java code shown here writes
	 * it.
	 */
	public int m_iSystemReference;

	private P2P()
	{

	}

	public static P2P getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new P2P();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	private native int StartCallSession(String sBNummer, String sInformation);

	public int StartCallSession(int []iSystemReference, String sBNummer, String sInformation)
	{
		int iRetVal = StartCallSession(sBNummer,sInformation);

		// The one-element array serves as an out parameter, so callers must pass an array of
		// length at least 1, and an empty array throws ArrayIndexOutOfBoundsException.
		iSystemReference[0] = m_iSystemReference;

		return iRetVal;
	}

	private native int EndSessionWithResult(int iSystemReference,int iReason, String sInformation);

	public int EndSession(int iSystemReference, IP2P.CallResult eReason, String sInformation)
	{
		return EndSessionWithResult(iSystemReference,eReason.getId(),sInformation);
	} 

	public native int AcceptSession(int iSystemReference, String sInformation);

	public native int EndSession(int iSystemReference, String sInformation);

	public native int Init();

	public native int RejectSession(int iSystemReference, String sInformation);

}
