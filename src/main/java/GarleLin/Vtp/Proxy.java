package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable description of one proxy: its address, the service it exposes and that service's
 * port.
 */
public class Proxy implements Parcelable
{	
	/*! \property String IPAddress { get; }
	    \brief Gets the IP address of the proxy.
	*/
	public String getIPAddress() {return this.ipAddress;}
	private String ipAddress;

	/*! \property String ServiceName { get; }
	    \brief Get the name of the service accessible through the proxy.
	*/
	public String getServiceName() {return this.serviceName;}
	private String serviceName;
	
	/*! \property int Port { get; }
	    \brief Gets the port on which the service named in ServiceName is listening for service calling.
	*/
	public int    getPort() {return this.port;}
	private int    port;
	
	/*! \fn public Proxy(String ipAddress, String serviceName, int port)
	    \brief Proxy object constructor
		\param ipAddress IP address of the proxy
		\param serviceName name of the service accessible through the proxy
		\param port TCP or the other network port on which the service accepts commands
		\return none
	*/
	public Proxy(String ipAddress, String serviceName, int port)
	{
		this.ipAddress = ipAddress;
		this.serviceName = serviceName;
		this.port = port;
	}

    private Proxy(Parcel aSource)
    {
        // Reads must follow the write order in writeToParcel exactly: ipAddress, serviceName,
        // port. A change on one side must be made on the other.
        this.ipAddress = aSource.readString();
        this.serviceName = aSource.readString();
        this.port = aSource.readInt();
    }
    
    public int describeContents() {return 0;}
    
    public void writeToParcel(Parcel aDest, int aFlags)
    {
        aDest.writeString(this.ipAddress);
        aDest.writeString(this.serviceName);
        aDest.writeInt(this.port);
    }

    /**
     * Android finds this field by the name CREATOR and uses it to rebuild Proxy objects from a
     * parcel.
     */
    public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>()
    {
        public Proxy createFromParcel(Parcel aIn) {return new Proxy(aIn);}

        public Proxy[] newArray(int aSize) {return new Proxy[aSize];}
    };
};
