package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Parcelable holder of a server name and its known destinations.
 */
public class Dns implements Parcelable
{
 	/*! \property string ServerName { get; }
	    \brief Get the name of the server in the known DNS host list.
	*/
	public String getServerName() {return this.serverName;}
	private String serverName;

	/*! \property Destination[] Destinations { get; }
	    \brief Gets the list of known destination addresses for this server.
	*/
	public Destination[] getDestinations() {return this.destinations;}
	private Destination[] destinations;
	
	/*! \brief Initializes an instance of the Dns type from a server name and list of known IP addresses for that server name.
		\param serverName the name of the server
		\param destinations the list of known IP addresses for that server
	*/
	public Dns(String serverName, Destination[] destinations)
	{
		this.serverName = serverName;
		this.destinations = destinations;
	}

    private Dns(Parcel aSource)
    {
        this.serverName = aSource.readString();
        // readParcelableArray returns Parcelable[], so the elements are copied into a
        // Destination[]; a direct cast of the array would throw ClassCastException.
        final Parcelable[] parcelables = aSource.readParcelableArray(Destination.class.getClassLoader());
        // A null array in the parcel comes back as an empty array, so a Dns rebuilt from a parcel
        // never has null destinations.
        if (parcelables!=null) this.destinations = Arrays.copyOf(parcelables, parcelables.length, Destination[].class);
        else this.destinations = new Destination[0];
    }

    public int describeContents() {return 0;}

    public void writeToParcel(Parcel aDest, int aFlags)
    {
        // Writes must stay in the order Dns(Parcel) reads them: name first, then destinations.
        aDest.writeString(this.serverName);
        aDest.writeParcelableArray(this.destinations, aFlags);
    }

    public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>()
        {
            public Dns createFromParcel(Parcel aIn) {return new Dns(aIn);}

            public Dns[] newArray(int aSize) {return new Dns[aSize];}
        };
}
