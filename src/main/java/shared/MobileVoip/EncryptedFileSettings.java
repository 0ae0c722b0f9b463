/*
 * Read-only settings store whose values come from an app-private file decrypted with DES in CFB8
 * mode. The key and the IV are the same eight bytes, derived from hashes of the device identifier
 * and the package name, so the same device and package always yield the same key. load must run to
 * fill namedValues; until it succeeds, every getter sees an empty map, and the writing overrides
 * do nothing at any time.
 */
package shared.MobileVoip;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import solredor.MobileVoip.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedFileSettings extends MobileSettings {
    /**
     * Key-to-value pairs from the last load, cleared just before decryption; GetAll returns this
     * map itself, not a copy.
     */
    private HashMap<String, String> namedValues = new HashMap<String, String>();

    private Context context;

    public EncryptedFileSettings(String preferenceName, Context context) {
        super(preferenceName, context);
        this.context = context;
    }

    /**
     * On Android O and later, or when no device id is available, a fixed fallback string is hashed
     * in its place.
     */
    private byte[] getKeyFeed() {
        
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            deviceId = tm.getDeviceId();
        }

        if (deviceId == null) {
            deviceId = "hfuifeihfueihfehfeish";
        }

        String packageName = context.getPackageName();
        if(packageName == null) {
            packageName = "jce777483jfjeoif";
        }

        // Casting the device hash to long before Math.abs keeps it non-negative for every int
        // value; the shift by 31 moves it above the package hash's bits.
        long hashId = Math.abs((long)deviceId.hashCode()) << 31 | Math.abs(packageName.hashCode());
        byte[] keyFeed = new byte[8];

        for (int i = 0; i < 8 ; i++) {
            // Little-endian: byte 0 takes the lowest eight bits of hashId, byte 7 the highest.
            keyFeed[i] = (byte) (hashId >> (i * 8));
        }

        return keyFeed;
    }

    /**
     * Returns null when the key cannot be built; errors are only printed, and load treats null as
     * failure.
     */
    private SecretKey getSecretKey() {
        SecretKey key = null;
        try {
            DESKeySpec ks = new DESKeySpec(getKeyFeed());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            key = skf.generateSecret(ks);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch(InvalidKeySpecException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return key;
    }

    public boolean load() {
        SecretKey key = getSecretKey();
        if(key == null) return false;

        try {
            // Opened before clearing, so a missing file throws into the catch, leaves earlier
            // values in place and makes load return false.
            final FileInputStream fis = context.openFileInput(preferenceName);
            
            namedValues.clear();

            Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");
            // The IV reuses the key bytes; CFB8 needs no padding, so the plaintext is exactly as
            // long as the file.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(getKeyFeed()));
            CipherInputStream cis = new CipherInputStream(fis, c);

            InputStreamReader isr = new InputStreamReader(cis);
            BufferedReader buffreader = new BufferedReader(isr);
            String line;
            while (( line = buffreader.readLine()) != null) {
                // Each line is key, tab, value; a line without a tab, or with a trailing tab that
                // split drops, maps its key to an empty string, and lines with more than one tab
                // are skipped.
                String[] la = line.split("\t");
                if(la.length == 2) {
                    namedValues.put(la[0], la[1]);
                }
                else if(la.length == 1) {
                    namedValues.put(la[0], "");
                }
            }
            // Closing the cipher stream also closes the file stream under it.
            cis.close();
        }
        catch(Throwable t) {
            Log.e("MobileVoip", "", t);
            return false;
        }

        return true;
    }

    // Deprecated parent members (no-ops, settings here are read-only)

    @Override
    @Deprecated
    public void Set(String key, int value) {
    }

    @Override
    @Deprecated
    public void Set(String key, String value) {
    }

    @Override
    @Deprecated
    public void Clear() {
    }

    @Override
    @Deprecated
    public void Remove(String key) {
    }

    // Parent members backed by the loaded values

    @Override
    public Boolean Contains(String key) {
        return namedValues.containsKey(key);
    }

    @Override
    public String GetString(String key, String def) {
        String value = namedValues.get(key);
        if (value != null)
            return value;
        else
            return def;
    }

    @Override
    public int GetInt(String key, int def) {
        int iRetVal = def;
        try {
            // Stored text that is not an integer makes parseInt throw, so the default is returned;
            // a missing key parses the default's own string.
            iRetVal = Integer.parseInt(GetString(key, Integer.toString(def)));
        } catch (Exception e) { }
        
        return iRetVal;
    }

    @Override
    public Map<String, ?> GetAll() {
        return namedValues;
    }

    public void deleteFile() {
        if (fileExists()) {
            context.deleteFile(preferenceName);
        }
    }

    public boolean fileExists() {
        // getFileStreamPath resolves the name inside the app's private files directory, the same
        // place openFileInput reads.
        File file = context.getFileStreamPath(preferenceName);
        return file != null && file.exists();
    }

}
