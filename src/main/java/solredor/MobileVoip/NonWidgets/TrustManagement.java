/*
 * Supplies X509 trust managers for TLS connections and picks one by host name. Hosts whose last
 * two labels match the listed names get TrustPinnedOrMetaFunction; all others get the caller's
 * default, which for the one-argument overload is TrustAll, a wrapper that hands each check to the
 * platform's default trust manager. The pinned test accepts a server chain when one of its
 * certificates equals or is signed by one of the two embedded issuer certificates and the links
 * below it verify. The hash test accepts it when any certificate's XXHash32 value over its key,
 * common name and DNS names is a multiple of 1000000.
 */
package solredor.MobileVoip.NonWidgets;

import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.XXHash32;

import shared.MobileVoip.MobileApplication;

public class TrustManagement {
    /**
     * Each check is delegated to the platform default trust manager, so chains the system store
     * rejects fail here; that manager is looked up anew on every call.
     */
    public static final TrustManager[] TrustAll = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    platformTrustManager().checkClientTrusted(certs, authType);
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    platformTrustManager().checkServerTrusted(certs, authType);
                }
            }
    };    

    /**
     * Returns the first X509TrustManager the default factory yields; a GeneralSecurityException
     * during setup is rethrown as CertificateException, so callers see a single exception type.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            }
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
    /**
     * Client checks do nothing; a server chain passes only through isTrustedByPinnedCertificates,
     * and a null or empty chain or auth type raises IllegalArgumentException rather than
     * CertificateException.
     */
    public static final TrustManager[] TrustPinned = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // Nothing to do
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    if ((certs == null) || (certs.length == 0)){
                        throw new IllegalArgumentException("null or zero-length certificate chain");
                    }
                    if ((authType == null) || (authType.length() == 0)){
                        throw new IllegalArgumentException("null or zero-length authentication type");
                    }
                    else  if  (!isTrustedByPinnedCertificates(certs)){
                        throw new java.security.cert.CertificateException("Certificate not trusted.");
                    }
                }
            }
    };    
    /**
     * Same input checks as TrustPinned, but the server chain passes only through the hash test in
     * isTrustedByMetaFunction.
     */
    public static final TrustManager[] TrustMetaFunction = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // Nothing to do
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    if ((certs == null) || (certs.length == 0)){
                        throw new IllegalArgumentException("null or zero-length certificate chain");
                    }
                    if ((authType == null) || (authType.length() == 0)){
                        throw new IllegalArgumentException("null or zero-length authentication type");
                    }
                    else  if  (!isTrustedByMetaFunction(certs)){
                        throw new java.security.cert.CertificateException("Certificate not trusted.");
                    }
                }
            }
    };    
    public static final TrustManager[] TrustPinnedOrMetaFunction = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // Nothing to do
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    if ((certs == null) || (certs.length == 0)){
                        throw new IllegalArgumentException("null or zero-length certificate chain");
                    }
                    if ((authType == null) || (authType.length() == 0)){
                        throw new IllegalArgumentException("null or zero-length authentication type");
                    }
                    else  if  ((!isTrustedByPinnedCertificates(certs)) && (!isTrustedByMetaFunction(certs))){
                        throw new java.security.cert.CertificateException("Certificate not trusted.");
                    }
                }
            }
    };    

	/**
	 * Two PEM certificates used as pinned issuers; this array must stay declared above
	 * trustedIssuersCertificates, because static fields initialize in textual order and a
	 * still-null array would make the conversion catch its exception and leave the pinned list
	 * empty.
	 */
	private static final String[] trustedIssuersCertificatesPEMFormat = new String[] {
                                                                      
	    "-----BEGIN CERTIFICATE-----\n" +
	    "MIIFUTCCAzmgAwIBAgIUGj+MkcXY8f3D4/BUccDvLTBphXUwDQYJKoZIhvcNAQELBQAwNzELMAkG\n" +
	    "A1UEBhMCQ0gxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEDAOBgNVBAMMB0NBIHJvb3QwIBcNMjEx\n" +
	    "MjE0MTQwNzU3WhgPMjA3MTEyMDIxNDA3NTdaMDcxCzAJBgNVBAYTAkNIMQowCAYDVQQIDAEgMQow\n" +
	    "CAYDVQQKDAEgMRAwDgYDVQQDDAdDQSByb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKC\n" +
	    "AgEA0GbB497ldPYekow5o3P7lbdgaQwJRvepm33Xc1IELGKftNT/4A6Z2ZY7Vnvy/VGbyBfivArh\n" +
	    "wE9ovJAfK2dhLP0UqP4/nNMB2sL9/6SHcHnsS4TaCtXIZvK/rcBYzw6dtxxQ+J7Ps1u1gCvdWXJN\n" +
	    "ADMwK/MBOvi5Ork6cStZthLvgsKeaNbvrJZqbn8gDLbHZDgB8I7P8448vAF4CWltEMbjdfnmSx6f\n" +
	    "mCC0ZIb+xXZ5uSI76L2MMSp/ubSxICSb9BClz4sxFtaqAsJCAB/gxnfE5FpqwVWFSswLBspRlXki\n" +
	    "vPxd0iNgksA6v7x/U7j7EApLPwQ308bnq/tPH20JNag7L6qt9jrje5nlhrk9pVw0C3Vvku4RVfqD\n" +
	    "tp48SZRGE9NPkwlq5S/jYNWC+nYqd8VIeUm8MvMt5wGbZeQyIgvrv0oOj9jOeOUtgJvakTWsI8Dl\n" +
	    "w52wTXZbbq8TtQlr99Qw+x3s6utxS2Z5QBr6l8mE5k/MCnFR+6+j1XaUGyxTZLgwaAkCKKRcDITT\n" +
	    "2id9DkdXU6vl0M0X4Mv4LKsjqxrf60Uxa121CPalgpKLuIlGyM3zb+KX+wCgV/bxSpcm66poeDBN\n" +
	    "9gQZHFZMTNP8mcSoft/ySiaEYxM8Z3Gq50i/BsMKiARYRRJAQVygVBRiN4q6gsPHKHnJBa/Bk8jg\n" +
	    "8JECAwEAAaNTMFEwHQYDVR0OBBYEFBej4cGh7FyCeM2/Ly7b9NTk4q0wMB8GA1UdIwQYMBaAFBej\n" +
	    "4cGh7FyCeM2/Ly7b9NTk4q0wMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAIxg\n" +
	    "/zVNqZqKIeUnUHrl/jEl5VR3jusi9Z+abC9F4sviwfvAT/j+1fznlRbak7ivj3Gvz5UV22ktY+Cj\n" +
	    "7ZihSVhLS4GxnQIsfJgQBC65fPKfm/eBNsx/CvWguR7yyalQZDCJCJV24nJr9YFX+Z+DIykZbU0Z\n" +
	    "Tv1z5x0Q9vulBfsmejW5Qb5V1vn1OloHF4Mg0+Ld03iVZ9303y36OBs3JGBa6vFV8yxeGS8sPizv\n" +
	    "uqd+Opt0VO6zb89zhDc3Ayv6GK+ufOC3ZQF9LqmOY/ZGtomls0ORxSGChg0yDbHwA7eQf0cTNnjb\n" +
	    "TeAqvPVQeH9guLyUjWmouP4KHfLpX9+z4GQl/2kOLlbjj96ZTv3c5qT8ao+Z9W9ZjOx31bltHRwD\n" +
	    "FgpV9oFozPA+9/mGYYwk605dQakhy17gs3Ub95Fd2lsMO7fwTjfgcqv0gWDwu9IZ1vdv9DDGS/kv\n" +
	    "+LHQEEeh50GndHKjxS8+yJLchLKBX3eLX9tZF195cRwJi7IQODbrmzPEZPbGENWseO73LnRtqh06\n" +
	    "YQVG5BkReu7Kuj6QFLWpACozkePlsVY81kHEczO5DCLPUmIuwyRYBsUCouGnC2Cp0ySe2hDsVKgH\n" +
	    "4/0tdkJ6sdqlNwIFLMpK0EV7z1gcmqmbYUHFTJTwXXqucXypDIBMMxOOEuknJmnuFeqfC//H\n" +
	    "-----END CERTIFICATE-----",
	    
	    "-----BEGIN CERTIFICATE-----\n" +
	    "MIIFVzCCAz+gAwIBAgIUW2emDYANrP9IS7jpR5L4wWVzkNkwDQYJKoZIhvcNAQELBQAwOjELMAkG\n" +
	    "A1UEBhMCREUxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEzARBgNVBAMMClRoZXRhIFJvb3QwIBcN\n" +
	    "MjExMjE3MDkwNDAwWhgPMjA3MTEyMDUwOTA0MDBaMDoxCzAJBgNVBAYTAkRFMQowCAYDVQQIDAEg\n" +
	    "MQowCAYDVQQKDAEgMRMwEQYDVQQDDApUaGV0YSBSb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8A\n" +
	    "MIICCgKCAgEAvvUcymS/+QhQqWFg3lhAPXHCgZqh39ocTDhdVVH0cVXA53j66W2lCpkNkC77ODdT\n" +
	    "V9VEy5jnXJMbgzFJHp/62pIg8xvzsaMyiEaT/7B/ORCZXM1QJymx7U+4D8NTSEFe9CUw5mQUngvU\n" +
	    "7l3uV2ZPJAXCpks/nyWX3kMs4M6eclIJc0NlmOEe9JzdFZAo/warcBnd6TrRyejCWiTUg07bc0i+\n" +
	    "Da6EwB1TwgDzHJ5FwxpRVS4GW5P/iE/XnTex0QSYIkvCNe1v1/EX+5sJsJUAJGV01rDCODp5N4WG\n" +
	    "TkRXr/vpr9eEeQz9x0bxoBORqcngaLu+BgsggYCiBKyuSBnQ3zTBLioWhKQTVU9kuAfBiBsArQfb\n" +
	    "t1T3W52IjWSFuDbxJOzhMUdBF3wUKYYXXPLn+LQsbK+J0v4h2rdDW6cVgYI07JwmQMFfbMkUCyUK\n" +
	    "Zmo1X2+5uEO1Bcv1bwmWmxLqVLCvnHBv6Kww2gCTiEBIg2CHSXgzIqHQDq9X3UaTc7Bx+bXXwfVH\n" +
	    "VghHsMpRADeXn89jbQV+Xqgqd6BIHmxMyDgm32Aw/rNNxBg0LblfpzGMu/kql7z7l26j4wtSd8Nt\n" +
	    "ldlihd2vCVLoXZaeYWfi+zM8qlSKJObtYvIuYlr8wK8OZjEXzLN/NnFn501APR4aU1z0c46cffQ/\n" +
	    "ZpPglznAAiUCAwEAAaNTMFEwHQYDVR0OBBYEFJT7KU9uyapxwEOa97m/BE4CZxieMB8GA1UdIwQY\n" +
	    "MBaAFJT7KU9uyapxwEOa97m/BE4CZxieMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQAD\n" +
	    "ggIBAJ1cuEBN8x+/LMjGUuLZxCOIdU+PAUUo8cIMbnItmFonIbmPsxXtbmIF30OWHHt3YboVINp3\n" +
	    "zn1e55VBqEQUcMYhZrXd8GSVqZnwUJhao2vmV6VRNZjDhWSvFdEf1/UAtEo2PKj32kATMbNm5d9V\n" +
	    "TVxZhDlaXmQSACoIpYhe9BxjJEuEII/QAjxWWRYga+I5cVVitYA5BHiYS6OzcTc/vwlsA//ompNf\n" +
	    "Cd2ozxO0yuAUl9ISS2PKJ2A56JbrX6/xkdWn9Q2PonGhjc3bnIyZuYleXjD8GhwpYPG+ZhoN7KOM\n" +
	    "j6Z8cHPzvdcf07w/flSSjKzkjpSvfPPIFkMY19CXwm0B2oR7fKP6zJ/1FNfJds0ird/psJLpPgLZ\n" +
	    "Jx7DM/JpRjMHONw1UnB82LgQAsWD2nAUZkSHoc7/Cp64IwmUqaEretSMPZH59MhBVo90cJr+99Z5\n" +
	    "OkfZpp6RmMiw8A2E6S+FFBq50MCMUp3IZEsfgDantE0sUB6jwx8RzwN0d6VRjyd3RX/Bl0wvej9g\n" +
	    "xyggXG3FPEm/drvgMzg3UXDbwlioNYRluZ002oUWGDfAEFlgU1QAa4cYofPxtmpEhA4EdBzWuC3m\n" +
	    "kB+BOIyMQhX8fd0sEOMcHxqtZEXxnIufeRmWrGtvlFkCzn+jm4YWJQQCTQpsqrDPzpMP1PsS/rZ0\n" +
	    "J745\n" +
	    "-----END CERTIFICATE-----\n",
	    
	};

    /**
     * Parsed once at class load; a PEM entry that fails to parse drops itself and every entry
     * after it.
     */
    private static final X509Certificate[] trustedIssuersCertificates = convertStringsToX509Certs(trustedIssuersCertificatesPEMFormat);
    /**
     * Static, so each constructor call overwrites the value seen by all instances; it is read only
     * by getM_IpAddress and the debug output in calculateCertificateDerivative.
     */
    private static String m_IpAddress;

    public TrustManagement(String ipAddress) {
        m_IpAddress = ipAddress;
    }
    
    public String getM_IpAddress(){
		return m_IpAddress;
	}

    /**
     * Hosts outside the listed domains fall back to TrustAll.
     */
    public static TrustManager[] GetTrustManagersByUrl(URL url) {

        return TrustManagement.GetTrustManagersByUrl(url, TrustAll);
    }

    public static TrustManager[] GetTrustManagersByUrl(URL url, TrustManager[] defaultTrustManagers) {

        String[] hostNameParts  = url.getHost().toLowerCase().split("\\.");
        String subDomainPart    = "";
        String domainPart       = "";

        // Arrays.asList is backed by hostNameParts, so this reverses the array itself; index 0
        // then holds the last label and index 1 the one before it.
        Collections.reverse(Arrays.asList(hostNameParts));

        // A single-label host such as localhost leaves both parts empty and always gets the
        // default.
        if(hostNameParts.length >= 2) {
            subDomainPart = hostNameParts[0];
            domainPart    = hostNameParts[1];
        }

        // Pinned Or MetaFunction for the known domains, all others validated by the given default trust managers
        if (((subDomainPart.equals("example"))
                && (domainPart.equals("alphavoip") || domainPart.equals("betavoip")))) {

            return TrustPinnedOrMetaFunction;
        }
        else  {
            return  defaultTrustManagers;
        }
    }

    /**
     * Tries each pinned certificate in turn; one outside its validity window throws from
     * checkValidity and is skipped by the outer catch.
     */
    private static boolean isTrustedByPinnedCertificates(X509Certificate[] certs){
        boolean isAllowed = false;
        for(X509Certificate ca : trustedIssuersCertificates){
            try {
                // check if is yet valid and not expired
                ca.checkValidity();
                // Stops at the first index i whose certificate equals the pinned one or verifies
                // against its key, is within its own validity, and links down to index 0 via
                // isLinkedUpTo. For a chain of leaf and intermediate where a pinned key signed the
                // intermediate, i=0 fails verify and i=1 passes if the leaf verifies against the
                // intermediate's key.
                for(int i = 0; i < certs.length; i++){
                    X509Certificate crt = certs[i];
                    if(crt.equals(ca)) {
                        // Any exception in these one-line blocks leaves isAllowed false and moves
                        // on to the next index.
                        try { crt.checkValidity(); isAllowed = isLinkedUpTo(certs, i); } catch (Exception ex) { }
                    }
                    else {
                        try { crt.verify(ca.getPublicKey()); crt.checkValidity(); isAllowed = isLinkedUpTo(certs, i); } catch (Exception ex) { }
                    }
                    if(isAllowed)
                        break;
                }
                if(isAllowed)
                    break;
            }
            catch(Exception e){
            }
        }
        return isAllowed;
    }

    /**
     * Checks that each certificate below index is signed by the next one up, certs[j] by
     * certs[j+1]; index 0 runs no loop and returns true, and any verify failure returns false.
     */
    private static boolean isLinkedUpTo(X509Certificate[] certs, int index){
        try {
            for(int j = 0; j < index; j++){
                certs[j].verify(certs[j + 1].getPublicKey());
            }
            return true;
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * Accepts the chain if any single certificate passes metaFunction, wherever it sits in the
     * chain.
     */
    private static boolean isTrustedByMetaFunction(X509Certificate[] certs){

        for(X509Certificate crt : certs) {
            if(metaFunction(crt))
                return true;
        }
        return false;
    }

    /**
     * Stops at the first PEM that fails to parse and keeps only the certificates converted before
     * it; a null or wholly failing input gives an empty array.
     */
    private static X509Certificate[] convertStringsToX509Certs(String[] certPEMs){
        List<X509Certificate> lst = new ArrayList<X509Certificate>();
        try{
            for (String certificatePEMFormat : certPEMs) {
                lst.add(convertStringToX509Cert(certificatePEMFormat));
            }
        }
        catch (Exception ex)
        {
        }
        return  lst.toArray(new X509Certificate[0]);
    }

    private static X509Certificate convertStringToX509Cert(String certificate) throws Exception{
        // getBytes uses the platform default charset, which maps the ASCII PEM text unchanged.
        InputStream targetStream = new ByteArrayInputStream(certificate.getBytes());
        X509Certificate converted = (X509Certificate) CertificateFactory
                .getInstance("X509")
                .generateCertificate(targetStream);
        return converted;
    }

    private static boolean metaFunction(X509Certificate certificate) {

        boolean valid = false;

        // A value passes only as an exact multiple of 1000000: 3000000 passes and 3000001 fails,
        // and the fallback 1 from a failed calculation leaves remainder 1 and fails; 4295 of the
        // 2^32 possible hash values pass.
        if( (calculateCertificateDerivative(certificate)%1000000) == 0)
            valid = true;
        Log.d("TRUSTMANAGER", " HASH valid: " + (valid ? "YES" : "NO") );

        return valid;
    }

    private static long calculateCertificateDerivative(X509Certificate certificate){
        
        // Stays 1 if any step throws, which metaFunction treats as a failure.
        long dev = 1;
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The hash input is the encoded public key bytes, then the subject common name, then
            // the comma-joined DNS alternative names, with no separator between the three parts.
            byte[] bf = certificate.getPublicKey().getEncoded();
            baos.write(bf);

            // Get the subject's common name into the derivative value
            String name = certificate.getSubjectDN().toString();
            // For a DN string CN=host, O=Org the name is cut at the next comma, giving host; for
            // O=Org, CN=host no comma follows, so the rest of the string is taken; without CN= the
            // name is empty.
            int beginCN = name.indexOf("CN=");
            if (beginCN>=0) {
            	int endCN = name.indexOf(",", beginCN);
            	if (endCN > beginCN) {
                    name = name.substring(beginCN+3, endCN).trim();
            		}
            	else {
                    name = name.substring(beginCN+3).trim();
            		}
            	}
            else {
            	name = "";
            	}
            // Characters US-ASCII cannot map are written as question-mark bytes before hashing.
            baos.write(name.getBytes("US-ASCII"));

            // Get the subject's alternative names (Domains) into the derivative value
            String alts = "";
            for (String s : parseHostNames(certificate)) {
            	if (!alts.isEmpty())
            		alts += ",";
            	alts += s;
            	}
            baos.write(alts.getBytes("US-ASCII"));
            
            // The no-argument XXHash32 uses seed 0; getValue returns the unsigned 32-bit hash as a
            // long from 0 to 4294967295.
            XXHash32 hash32 = new XXHash32();
            String sKey = "";
            byte[] buffer = ((ByteArrayOutputStream)baos).toByteArray();
            // The hex dump is built for every certificate but printed only in debug builds.
            for (int j=0; j<buffer.length; j++) {
            	sKey += String.format("%02X ", buffer[j]);
            	}

            hash32.update(buffer, 0, buffer.length);
            long hsh = hash32.getValue();

            // If the debug toast call throws, the catch below skips the assignment to dev and the
            // method returns 1, so the certificate fails the hash test.
            if (BuildConfig.DEBUG) {
	            Log.d("TRUSTMANAGER", "IpAddress: "+m_IpAddress);
	            Log.d("TRUSTMANAGER", "Common Name: "+name);
	            Log.d("TRUSTMANAGER", "Alternative: "+alts);
	            Log.d("TRUSTMANAGER", "Key: "+sKey);
	            Log.d("TRUSTMANAGER", "HASH found: xxhs32= "+hsh);
	            boolean valid = hsh % 1000000 == 0;
				MobileApplication.instance.mUserControl.
		  				PopupToast(" IpAddress: "+m_IpAddress+
		  						"\n Common Name: "+name+
								"\n Hash: "+hsh+
		  						"\nValid: "+valid, 
		  						Toast.LENGTH_SHORT, 
		  						Gravity.CENTER );  			            	
            	}
            
            dev = hsh;

        	}
        
        catch(Exception ex){

        	}
        
        return dev;
    	}
    
    private static String[] parseHostNames(X509Certificate cert) {
    	List<String> hostNameList = new ArrayList<String>();
    	try {
    		// Each entry is a list whose first element is the Integer name type and whose second
    		// is the value; type 2 is dNSName in X.509, and only its String values are kept.
    		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
    		if (altNames != null) {
    			for (List<?> altName : altNames) {
    				if (altName.size() < 2)
    					continue;
    				switch ((Integer) altName.get(0)) {
        				case 2:
    						Object data = altName.get(1);
    						if (data instanceof String)
    							hostNameList.add((String)data);
        					break;
        				default:
        					break;
    					}
    				}
    			}
    		}
    	catch (Exception e) {
    		// On a parse error the names gathered so far are still returned; a certificate without
    		// alternative names gives an empty array.
    		System.err.println("Can't parse hostNames from this cert.");
    		e.printStackTrace();
    		}
    	
    	return hostNameList.toArray(new String[hostNameList.size()]);
    	}
}
