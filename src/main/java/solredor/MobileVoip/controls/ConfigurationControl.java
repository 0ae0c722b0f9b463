/*
 * Declares the configuration contract on top of IConfigurationStorage. It covers country lookups
 * by name or ISO code and typed general settings read with a default supplied by the caller. It
 * also declares two separate setting groups, phone-specific and user-override, each with typed
 * setters, typed getters and a method that returns the whole map. Country is the value type shared
 * by the lookups, and it prints and sorts by its name.
 */
package solredor.MobileVoip.controls;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ConfigurationControl extends

IConfigurationStorage

{

	public Country GetCountry(String aName);

	public Country GetCountry(int aIso);

	public String GetPrefix(String aName);

	public String GetPrefix(int aIso);

	public int GetIsoCode(String aName);

	public List<Country> GetCountryList();

	public String IsoCodeToTwoChar(int aIso);

	public boolean GetSettingScydoOnly();

	public void SetSettingScydoOnly(boolean aEnabled);

	public void SetGeneralSetting(String Key, String Data);

	public void SetGeneralSetting(String Key, int Data);

	public void SetGeneralSetting(String Key, boolean Data);

	public String GetGeneralSetting(String Key, String Default);

	public int GetGeneralSetting(String Key, int Default);

	public boolean GetGeneralSetting(String Key, boolean Default);

	public String GetHelloName();

	/**
	 * All fields are public and mutable. The no-argument constructor leaves Name null, so toString
	 * then returns null and compareTo throws a NullPointerException.
	 */
	public static class Country implements Comparable<Country>, Serializable {
		private static final long serialVersionUID = 1L;

		public String Name;
		public int Iso;
		public String Prefix;

		public Country() {
		}

		public Country(String aName, int aIso, String aPrefix) {
			Name = aName;
			Iso = aIso;
			Prefix = aPrefix;
		}

		@Override
		public String toString() {
			return Name;
		}

		@Override
		public int compareTo(Country arg0) {
			// Ordering uses String.compareTo on Name alone, so it is case-sensitive, and two
			// countries with equal names but different Iso values compare as equal. For example
			// "Zambia" sorts before "austria" because 'Z' is 90 and 'a' is 97.
			return (Name.compareTo(arg0.Name));
		}
	}

	public void SetSettingsPhoneUserOverride(String aKey, String aData);

	void SetSettingsPhoneUserOverride(String aKey, int aData);

	void SetSettingsPhoneSpecific(String aKey, String aData);

	void SetSettingsPhoneSpecific(String aKey, int aData);

	public Map<String, ?> GetAllSettingsPhoneUserOverride();

	public Map<String, ?> GetAllSettingsPhoneSpecific();

	public String GetSettingsPhoneUserOverride(String aKey, String aDefault);

	public Map<String, ?> GetAllStoredSettings();

	public int GetSettingsPhoneSpecific(String aKey, int aData);

	public String GetSettingsPhoneSpecific(String aKey, String aDefault);

	int GetSettingsPhoneUserOverride(String aKey, int aDefault);


}
