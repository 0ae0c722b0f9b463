/*
 * A checked exception that carries an integer result code. The one-argument constructor builds the
 * message from that code, so code 5 gives "Error 5 occurred".
 */
package GarleLin;

import java.util.Locale;

/**
 * Elementare Exception für diverse API
 */
public class VCCBException extends Exception {

	private static final long serialVersionUID = -6084438643904726654L;
	
	private int mResultCode;
	
	public VCCBException(int resultCode, String message) {
		super(message);

		mResultCode = resultCode;
	}

	public VCCBException(int resultCode) {
		super(String.format(Locale.US, "Error %s occurred", resultCode));
		
		mResultCode = resultCode;
	}

	public int GetResultCode() {
		return mResultCode;
	}
}
