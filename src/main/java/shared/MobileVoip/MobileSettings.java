/*
 * Abstract key/value settings store with an encrypted layer and an index-prefixed list view.
 * Subclasses supply raw string and int storage. The byte[]-key overloads encrypt a value with DES,
 * using a key derived from the MD5 digest of the supplied bytes, then Base64-encode it and store
 * it as a string; reads reverse these steps. Encrypt and decrypt cipher pairs are cached per key
 * content in keyCiphers. The inner List class prefixes every key with "[index]" so several records
 * can share one store, with the index moved by Next and Previous.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.Context;

import solredor.MobileVoip.logging.Debug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public abstract class MobileSettings {
    /**
     * Created once in the constructor and used only by createDESKey; if MD5 is unavailable it
     * stays null.
     */
    private MessageDigest md5= null;
    /**
     * Cache of cipher pairs; EncryptionKey compares byte contents, so equal key arrays passed in
     * separate calls share one entry.
     */
    private Map<EncryptionKey, Ciphers> keyCiphers = new HashMap<EncryptionKey, Ciphers>();
    protected String preferenceName;
    private class EncryptionKey{
        /**
         * Held by reference, so callers must not modify a key array after passing it, or its cache
         * entry stops matching.
         */
        private byte[] barrKey;

        public EncryptionKey(byte[] barrKey){
            this.barrKey = barrKey;
        }

        @Override
        public boolean equals(Object aThat) {
            if ( aThat == null ) return false;
            if ( this == aThat ) return true;
            if ( !(aThat instanceof EncryptionKey) ) return false;
            EncryptionKey that = (EncryptionKey)aThat;
            return Arrays.equals(barrKey,that.barrKey);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(barrKey);
        }
    }

    private class Ciphers{
        public Cipher encrypt;
        public Cipher decrypt;
    }

    public MobileSettings(String preferenceName, Context context){
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "MobileSettings created for " + preferenceName);
            try {
                md5 = java.security.MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Debug.Trace(this, "Exception chaught: %s", e.toString());
            }

            this.preferenceName = preferenceName;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    private Ciphers getCiphers(byte[] barrKey){
        EncryptionKey encryptionKey = new EncryptionKey(barrKey);

        // Ciphers are created only on a cache miss; any failure returns null without caching
        // anything, so the next call tries again.
        if (!keyCiphers.containsKey(encryptionKey)){
            CLock.getInstance().myLock();
            try {
                Ciphers ciphers = new Ciphers();
                SecretKey key64 = createDESKey(barrKey);

                ciphers.encrypt = Cipher.getInstance("DES"); //default is DES/ECB/PKCS5Padding
                ciphers.encrypt.init(Cipher.ENCRYPT_MODE, key64);

                ciphers.decrypt = Cipher.getInstance("DES");
                ciphers.decrypt.init(Cipher.DECRYPT_MODE, key64);


                keyCiphers.put(encryptionKey, ciphers);
            } catch (NoSuchPaddingException e) {
                Debug.Trace(this, "Exception caught: %s", e.toString());
                return null;
            } catch (NoSuchAlgorithmException e) {
                Debug.Trace(this, "Exception caught: %s", e.toString());
                return null;
            } catch (InvalidKeyException e) {
                Debug.Trace(this, "Exception caught: %s", e.toString());
                return null;
            }
            finally{
                CLock.getInstance().myUnlock();
            }
        }
        return keyCiphers.get(encryptionKey);
    }

    private SecretKey createDESKey(byte[] barrKey){
        byte[] desKey = new byte[8];
        // DES takes an 8-byte key, so only the first 8 of the 16 MD5 digest bytes are used,
        // whatever the length of the supplied key array.
        ByteBuffer.wrap(md5.digest(barrKey)).get(desKey, 0, 8);
        return new SecretKeySpec(desKey, "DES");
    }

    abstract public Boolean Contains(String key);

    abstract public void Remove(String key) ;

    private String encrypt(byte[] barrKey, String text){
        CLock.getInstance().myLock();
        try {
            Ciphers ciphers = getCiphers(barrKey);
            // Null ciphers mean setup failed; null is returned, and the calling Set passes it on
            // as the value to store.
            if (ciphers == null){
                return null;
            }

            //Create the cipher block
            byte[] utf8 = text.getBytes("UTF8");
            byte[] enc = ciphers.encrypt.doFinal(utf8);

            // Base64 turns the binary ciphertext into text so it can be stored through the string
            // Set.
            return Base64.encodeBytes(enc);


        } catch (BadPaddingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
            return null;
        } catch (IllegalBlockSizeException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
            return null;
        } catch (UnsupportedEncodingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
            return null;
        }
        finally{
            CLock.getInstance().myUnlock();
        }
    }

    private String decrypt(byte[] barrKey, String base64Text){
        CLock.getInstance().myLock();
        try {
            Ciphers ciphers = getCiphers(barrKey);
            if (ciphers == null)
                return null;

            // Reverses encrypt: Base64 decode, DES decrypt, then UTF-8 decode; each caught failure
            // falls through to the final return null.
            byte[] dec = Base64.decode(base64Text);
            byte[] utf8 = ciphers.decrypt.doFinal(dec);

            //Transform the bytes to String
            return new String(utf8, "UTF8");
        } catch (BadPaddingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IllegalBlockSizeException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (UnsupportedEncodingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IOException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        }
        finally{
            CLock.getInstance().myUnlock();
        }

        return null;
    }

    private String encryptNumber(byte[] barrKey, int number){
        return encrypt(barrKey, Integer.toString(number));
    }

    /**
     * Returns -1 both when decryption yields null and when the decrypted text is not an integer.
     */
    private int decryptNumber(byte[] barrKey, String base64EncryptedNumber){
        CLock.getInstance().myLock();
        try {
            String value = decrypt(barrKey, base64EncryptedNumber);
            if (value == null) {
                Debug.Trace(this, "Decryption resulted in a null String");
                return -1;
            }

            return Integer.parseInt(value);
        }
        catch (NumberFormatException e){
            Debug.Trace(this, "Exception caught: %s", e.toString());
            return -1;
        }
        finally{
            CLock.getInstance().myUnlock();
        }

    }

    abstract public String GetString(String key, String def);

    /**
     * Reads the raw stored string, with an empty default, and decrypts it; returns null when
     * decryption fails.
     */
    public String GetString(byte[] barrKey, String key){
        return decrypt(barrKey, GetString(key, ""));
    }

    public String GetString (String key){
        return GetString(key, "");
    }

    abstract public int GetInt(String key, int def);

    public int GetInt (byte[] barrKey, String key){
        // Encrypted numbers are stored as strings, so they are read with GetString and parsed only
        // after decryption.
        return decryptNumber(barrKey, GetString(key));
    }

    public int GetInt (String key){
        return GetInt(key, 0);
    }

    abstract public void Set(String key, int value);
    public void Set(byte[] barrKey, String key, int value){
        // Stores the integer as its encrypted decimal text through the string Set, not the int
        // Set.
        Set(key, encryptNumber(barrKey, value));
    }

    abstract public void Set(String key, String value);

    public void Set(byte[] barrKey, String key, String value){
        Set(key, encrypt(barrKey, value));
    }

    public List GetList(){
        return new List(this);
    }
    abstract public Map<String,?> GetAll();

    abstract public void Clear();

    /**
     * View over the same store in which every key is prefixed with "[index]"; e.g. at index 2,
     * Set("name", v) writes the key "[2]name".
     */
    public class List{
        /**
         * Starts at 0; Next and Previous change it without bounds, so after one Previous from 0
         * keys look like "[-1]name".
         */
        private int index = 0;
        private MobileSettings mobileSettings;

        private List(MobileSettings mobileSettings){
            this.mobileSettings = mobileSettings;
        }

        public void Next(){
            index++;
        }

        public void Previous(){
            index--;
        }

        public int GetIndex(){
            return index;
        }
        private String getListKey(String key){
            return String.format(Locale.US, "[%d]%s", index, key);
        }

        public Boolean Contains(String key){
            return mobileSettings.Contains(getListKey(key));
        }

        public String GetString(byte[] barrKey, String key){
            return mobileSettings.GetString(barrKey, getListKey(key));
        }

        public String GetString (String key){
            return GetString(key, "");
        }

        public String GetString(String key, String def){
            return mobileSettings.GetString(getListKey(key), def);
        }

        public int GetInt (byte[] barrKey, String key){
            return mobileSettings.GetInt(barrKey, getListKey(key));
        }

        public int GetInt (String key){
            return GetInt(key, 0);
        }

        public int GetInt(String key, int def){
            return mobileSettings.GetInt(getListKey(key), def);
        }



        public void Set(byte[] barrKey, String key, int value){
            mobileSettings.Set(barrKey, getListKey(key), value);
        }

        public void Set(byte[] barrKey, String key, String value){
            mobileSettings.Set(barrKey, getListKey(key), value);
        }

        public void Set(String key, int value) {
            mobileSettings.Set(getListKey(key), value);
        }

        public void Set(String key, String value){
            mobileSettings.Set(getListKey(key), value);
        }

        public void Remove(String key){
            mobileSettings.Remove(getListKey(key));
        }

        public Map<String,?> GetAll(){
            // Keeps only the current index's entries and strips the prefix; e.g. at index 1,
            // "[1]name" becomes "name", while "[12]name" is left out because it does not start
            // with "[1]".
            String indexPrefix = String.format(Locale.US,"[%d]", index);
            Map<String,Object> result = new HashMap <String,Object>();
            for (Map.Entry<String,?> entry : mobileSettings.GetAll().entrySet()) {
                if (entry.getKey().startsWith(indexPrefix))
                    result.put(entry.getKey().substring(indexPrefix.length()), entry.getValue());
            }
            return result;
        }

        public Map<ListKey,?> GetTotalList() {
            Map<ListKey,Object> result = new HashMap <ListKey,Object>();
            for (Map.Entry<String,?> entry : mobileSettings.GetAll().entrySet()) {
                if (entry.getKey().startsWith("[")) {
                    // The search starts at position 2 so at least one index character sits between
                    // the brackets; a key with no closing bracket gives -1, which the next check
                    // skips. E.g. "[3]name" yields index 3 and Key "name".
                    int endTag = entry.getKey().indexOf(']',2);
                    if (endTag > 1) {
                        int index = Integer.parseInt(entry.getKey().substring(1, endTag));
                        ListKey listKey = new ListKey();
                        listKey.index = index;
                        listKey.Key = entry.getKey().substring(endTag+1);
                        result.put(listKey, entry.getValue());
                    }
                }
            }
            return result;
        }

        public void Clear(){
            // Keys are collected first and removed afterwards, so no removal happens during the
            // iteration over GetAll's map; every bracket-prefixed key is removed for all indexes,
            // not only the current one.
            ArrayList<String> toBeDeleted = new ArrayList<String>();
            for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
                if (entry.getKey().startsWith("["))
                    toBeDeleted.add(entry.getKey());
            }

            for (String key : toBeDeleted){
                mobileSettings.Remove(key);
            }
        }

        public class ListKey{
            public String Key;
            public int index;
        }
    }
}
