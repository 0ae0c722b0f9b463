package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable client setting: a key and its value.
 */
public class Setting implements Parcelable
{
	/*! \property String Key { get; }
	    \brief Gets the key of the setting.
	*/
	public String getKey() {return this.key;}
	private String key;

	/*! \property String Value { get; }
	    \brief Gets the value of the setting.
	*/
	public String getValue() {return this.value;}
	private String value;

	/*! \fn public Setting(String key, String value)
	    \brief Setting object constructor
		\param key key of the setting
		\param value value of the setting
		\return none
	*/
	public Setting(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

    private Setting(Parcel aSource)
    {
        // Reads must follow the write order in writeToParcel: key, then value.
        this.key = aSource.readString();
        this.value = aSource.readString();
    }

    public int describeContents() {return 0;}

    public void writeToParcel(Parcel aDest, int aFlags)
    {
        aDest.writeString(this.key);
        aDest.writeString(this.value);
    }

    public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>()
    {
        public Setting createFromParcel(Parcel aIn) {return new Setting(aIn);}

        public Setting[] newArray(int aSize) {return new Setting[aSize];}
    };
};
