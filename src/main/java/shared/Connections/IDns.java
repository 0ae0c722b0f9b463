/*
 * Outcome of a CDns lookup: addresses on success, an error string otherwise.
 */
package shared.Connections;

public interface IDns {

	public void IDnsError(int iClientReference, String sHostName, String sErrorNumber);
	public void IDnsSucces(int iClientReference, String sHostName, String sAddress[]);
}
