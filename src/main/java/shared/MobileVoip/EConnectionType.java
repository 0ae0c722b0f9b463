package shared.MobileVoip;

/**
 * Kind of the current internet connection. toInt gives the code passed to the native core.
 */
public enum EConnectionType
{
	connectionTypeUnknown(0),
	connectionTypeNoInternet(1),
	connectionTypeWiFi(2),
	connectionTypeCellular(3),
	connectionTypeEthernet(4);

	private final int id;

	private EConnectionType(int id)
	{
		this.id = id;
	}

	public int toInt()
	{
		return id;
	}
}
