package GarleLin.UserAlert;

/**
 * Callback interface for alert and status texts of the core.
 */
public interface IUserAlert
{
	public abstract void IUserAlertAlert(String sAlertMessage);
	public abstract void IUserAlertStatus(String sAlertMessage);
}
