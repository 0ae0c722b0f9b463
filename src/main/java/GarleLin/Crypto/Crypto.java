/*
 * Supplies AES in counter mode and HMAC-SHA1 through the standard javax.crypto API, with each open
 * cipher or HMAC stored in a map under an int system reference. A cipher is used by OpenCipher,
 * then ResetEncrypt or ResetDecrypt with an IV, then any number of Encrypt or Decrypt calls that
 * work in place, and finally CloseCipher. An HMAC is used by SHA1HMACInit, repeated SHA1HMACUpdate
 * calls, then SHA1HMACFinal, which also drops it from its map. Failures inside try blocks are
 * printed and traced, then reported as false.
 */
package GarleLin.Crypto;

import solredor.MobileVoip.logging.Debug;

import java.security.Key;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java wrapper for the crypto engine in the common library.
 */
public class Crypto
{
    /**
     * The only cipher id handled; any other value reaches the default branch, so OpenCipher
     * returns false.
     */
    public static final int CIPHER_AES_CM = 0;

	/* Singleton management */
	private static Crypto s_cInstance = null;

	/**
	 * @return Get or create the singleton
	 */
	public static Crypto getInstance()
	{
		// Created lazily on the first call; later calls return the same object.
		if (s_cInstance == null)
		{
			s_cInstance = new Crypto();
		}

		return s_cInstance;
	} /* getInstance() */

	private Crypto()
	{

	}

	/***************
	 * Crypto Methods
	 */
	public boolean OpenCipher(int systemReference, int cipher, byte [] key)
	{
		Debug.EnterFunction();
		
		boolean result = false;
		try
		{
			switch (cipher)
			{
			case CIPHER_AES_CM:
				try
				{
					// Two separate Cipher objects, so encryption and decryption each keep their
					// own counter position.
					Cipher encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
					Cipher decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");

					// SecretKeySpec throws on a null or empty key, which the catch below turns
					// into false. A key that is not 16, 24 or 32 bytes is only rejected when
					// ResetEncrypt or ResetDecrypt calls init.
					CipherInstance instance = new CipherInstance(encryptCipher, decryptCipher, new SecretKeySpec(key, "AES"));
					
					// Opening again under the same reference replaces the earlier pair.
					this.cipherReferences.put(systemReference, instance);
				
					result = true;

					Debug.Trace(this, "Cipher AES/CTR/NoPadding opened");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Debug.Trace(this, "Could not create cipher: %s", e.getMessage());
				}
				break;

			default:
				Debug.Trace(this, "Unknown cipher");
				break;
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
		
		return result;
	}

	public void CloseCipher(int systemReference)
	{
		Debug.EnterFunction();
		try
		{
			// Removing a reference that was never opened leaves the map unchanged.
			this.cipherReferences.remove(systemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	public boolean ResetEncrypt(int systemReference, byte[] iv)
	{
		CipherInstance ci = this.cipherReferences.get(systemReference);
		try
		{
			// Re-initialising with the IV restarts the counter stream. This must come before
			// Encrypt. An unknown reference leaves ci null, and the resulting NullPointerException
			// is caught and returns false.
			ci.getEncryptCipher().init(Cipher.ENCRYPT_MODE, ci.getKey(), new IvParameterSpec(iv));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.Trace(this, "Could not reset encryption: %s", e.getMessage());
			return false;
		}
	}

	public boolean ResetDecrypt(int systemReference, byte[] iv)
	{
		CipherInstance ci = this.cipherReferences.get(systemReference);
		try
		{
			ci.getDecryptCipher().init(Cipher.DECRYPT_MODE, ci.getKey(), new IvParameterSpec(iv));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.Trace(this, "Could not reset encryption: %s", e.getMessage());
			return false;
		}
	}

	public boolean Encrypt(int systemReference, byte[] iv, byte[] inOutData)
	{
		CipherInstance instance = this.cipherReferences.get(systemReference);
		try
		{
			// In-place update works because CTR without padding outputs exactly as many bytes as
			// it takes in. The counter carries over between calls, so chunks must arrive in stream
			// order. A cipher that has not been reset throws IllegalStateException, which is
			// caught and returns false.
			instance.getEncryptCipher().update(inOutData, 0, inOutData.length, inOutData, 0);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.Trace(this, "Could not encrypt data: %s", e.getMessage());
			return false;
		}
	}

	public boolean Decrypt(int systemReference, byte[] iv, byte[] inOutData)
	{
		CipherInstance instance = this.cipherReferences.get(systemReference);
		try
		{
			instance.getDecryptCipher().update(inOutData, 0, inOutData.length, inOutData, 0);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.Trace(this, "Could not encrypt data: %s", e.getMessage());
			return false;
		}
	}

	/*****************
	 * Hashing methods
	 */
	public boolean SHA1HMACInit(int systemReference, byte[] key)
	{
		try
		{
			Mac hmac = Mac.getInstance("HmacSHA1");

			// Key bytes are used as the HMAC-SHA1 key; any earlier Mac under the same reference is
			// replaced by the put below.
			hmac.init(new SecretKeySpec(key, "HmacSHA1"));

			this.hmacReferences.put(systemReference, hmac);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.Trace(this, "Could not create SHA1 HMAC: %s", e.getMessage());
			return false;
		}
	}

	public boolean SHA1HMACUpdate(int systemReference, byte[] data)
	{
		Mac hmac = this.hmacReferences.get(systemReference);
		hmac.update(data);
		
		return true;
	}

	public boolean SHA1HMACFinal(int systemReference, byte[] output)
	{
		try
		{
			// The Mac is removed before doFinal, so the entry is gone even if doFinal fails. The
			// output array needs at least 20 bytes from index 0, or ShortBufferException makes
			// this return false.
			Mac hmac = this.hmacReferences.remove(systemReference);
			
			hmac.doFinal(output, 0);
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.Trace(this, "Could not create SHA1 HMAC (Final): %s", e.getMessage());
			return false;
		}
	}
	
	/* Native methods */
	public native int Init();

	/**
	 * Helper class to store the encrypt and decrypt initialized ciphers for the 
	 * native source in pairs
	 */
	private class CipherInstance
	{
		private Cipher encryptCipher = null;
		private Cipher decryptCipher = null;
		private Key    key           = null;
		
		public CipherInstance(Cipher encryptCipher, Cipher decryptCipher, Key key)
		{
			this.encryptCipher = encryptCipher;
			this.decryptCipher = decryptCipher;
			this.key = key;
		}
		
		public Cipher getEncryptCipher()
		{
			return this.encryptCipher;
		}

		public Cipher getDecryptCipher()
		{
			return this.decryptCipher;
		}

		public Key getKey()
		{
			return this.key;
		}
	}
	

	/* Member variables */
	private final HashMap<Integer, CipherInstance> cipherReferences = new HashMap<Integer, CipherInstance>();
	private final HashMap<Integer, Mac> hmacReferences = new HashMap<Integer, Mac>();
}
