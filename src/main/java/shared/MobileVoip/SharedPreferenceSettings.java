/*
 * Stores settings for MobileSettings in a private Android SharedPreferences file named by
 * preferenceName. Reads go straight to that file, and a type mismatch is logged and answered with
 * the given default. Each of Set, Clear and Remove opens its own editor and commits before
 * returning. The CLock lock is held around reads and tracing but released before edits are
 * committed.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.Context;
import android.content.SharedPreferences;

import solredor.MobileVoip.logging.Debug;

import java.util.Map;

public class SharedPreferenceSettings extends MobileSettings {
	private SharedPreferences sharedPreferences;

	public SharedPreferenceSettings(String preferenceName, Context _context) {
		super(preferenceName, _context);
		// MODE_PRIVATE limits the file to this app's user ID.
		sharedPreferences = _context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}
	
	@Override
	public Boolean Contains(String  sKey) {
		return sharedPreferences.contains(sKey);
	}
	
	@Override
	public String GetString(String sKey, String def) {
		CLock.getInstance().myLock();
		try {
			return sharedPreferences.getString(sKey, def);
		} catch (ClassCastException ex) {
			Debug.Trace(this, "GetString - Key[%s] - %s", sKey, ex.getMessage());
			// A key stored as an int is returned as its decimal text, e.g. 42 gives "42"; any
			// other type falls through to def.
			try {
				int iRet = sharedPreferences.getInt(sKey, 0);
				return Integer.toString(iRet);
			} catch (ClassCastException ex1) {
				Debug.Trace(this, "GetInt - Key[%s] - %s", sKey, ex1.getMessage());
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
		return def;
	}

	@Override
	public int GetInt(String sKey, int def) {
		CLock.getInstance().myLock();
		try {
			// A key holding a non-int value throws ClassCastException, so def is returned; a
			// stored string such as "42" is not parsed.
			return sharedPreferences.getInt(sKey, def);
		} catch (ClassCastException ex) {
			Debug.Trace(this, "GetInt - Key[%s] - %s", sKey, ex.getMessage());
		} finally {
			CLock.getInstance().myUnlock();
		}
		return def;
	}

	@Override
	public void Set(String  sKey, int iValue) {
		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "(%s).Set - key=%s, value=%d\n", preferenceName, sKey, iValue);
		} finally {
			CLock.getInstance().myUnlock();
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(sKey, iValue);
		editor.commit();
	}

	@Override
	public void Set(String sKey, String sValue) {
		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "(%s).Set - key=%s, value=%s\n", preferenceName, sKey, sValue);
		} finally {
			CLock.getInstance().myUnlock();
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(sKey, sValue);
		editor.commit();
	}
	
	public void setAll(Map<String, ?> settings) {
		// Only String and Integer values are copied; other types such as Boolean or Long are
		// skipped, and each entry is committed separately.
		for (Map.Entry<String, ?> entry : settings.entrySet()) {
			String sKey = entry.getKey();
			Object oValue = entry.getValue();
			if (oValue instanceof String) {
				Set(sKey, (String) oValue);
			} else if (oValue instanceof Integer) {
				Set(sKey, ((Integer) oValue).intValue());
			}
		}
	}

	@Override
	public Map<String, ?> GetAll() {
		// The map is fetched before the lock is taken; only the trace runs under it.
		Map<String, ?> result = sharedPreferences.getAll();
		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "(%s).GetAll - result=%s\n", preferenceName, result.toString());
		} finally {
			CLock.getInstance().myUnlock();
		}
		return result;
	}

	@Override
	public void Clear() {
		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "(%s).Clear\n", preferenceName);
		} finally {
			CLock.getInstance().myUnlock();
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// This removes every key in this file in one commit.
		editor.clear();
		editor.commit();
	}
	
	@Override
	public void Remove(String sKey) {
		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "(%s).Remove - key=%s\n", preferenceName, sKey);
		} finally {
			CLock.getInstance().myUnlock();
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(sKey);
		editor.commit();
	}
}
