package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable address of one known destination of a server: its IP address and port.
 */
public class Destination implements Parcelable
{
	/*! \property String IpAddress { get; }
	    \brief Gets the IP address of the destination.
	*/
	public String getIpAddress() {return this.ipAddress;}
	private String ipAddress;

	/*! \property int Port { get; }
	    \brief Gets the port of the destination.
	*/
	public int    getPort() {return this.port;}
	private int    port;

	/*! \fn public Destination(String ipAddress, int port)
	    \brief Destination object constructor
		\param ipAddress IP address of the destination
		\param port port of the destination
		\return none
	*/
	public Destination(String ipAddress, int port)
	{
		this.ipAddress = ipAddress;
		this.port = port;
	}

    private Destination(Parcel aSource)
    {
        // Reads must follow the write order in writeToParcel: ipAddress, then port.
        this.ipAddress = aSource.readString();
        this.port = aSource.readInt();
    }

    public int describeContents() {return 0;}

    public void writeToParcel(Parcel aDest, int aFlags)
    {
        aDest.writeString(this.ipAddress);
        aDest.writeInt(this.port);
    }

    public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>()
    {
        public Destination createFromParcel(Parcel aIn) {return new Destination(aIn);}

        public Destination[] newArray(int aSize) {return new Destination[aSize];}
    };
};
