/*
 * Signs outgoing data with the key container registered under "REQUEST" in the application
 * properties, and checks signatures against a certificate from a store. Both signing paths pass
 * the bytes, container name and PIN to Signer and return the signature as URL-safe Base64.
 * Verification uses the RSA check only for the "RS256" name and the generic signature check for
 * any other value.
 */
package ru.fenrebex.esia_digital_profile.signature;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.exception.SystemException;

public class SignUtils {
	/**
	 * verifySignature compares against this value case-sensitively, so "rs256" takes the generic
	 * path.
	 */
	public static final String ALG_RSA = "RS256";

	private static final Logger LOGGER = LoggerFactory.getLogger(SignUtils.class);

	public static String signData(String str) throws UnsupportedEncodingException {
		LOGGER.debug(String.format("Data to sign:\n%s", str));
		// The signature comes back as URL-safe Base64, which is plain ASCII, so decoding it as
		// UTF-8 gives exactly the encoded text.
		return new String(signData(str.getBytes("UTF-8")), "UTF-8");
	}

	public static byte[] signDataCMS(byte[] data) {		
		try {
			KeyInfoContainer keyInfoContainer = AppProperties.getInstance().ES_KEYS.get("REQUEST");
			// The trailing true is passed to Signer as given.
			byte[] dataSig = Signer.createCMSEx(data, keyInfoContainer.getKeyContName(), keyInfoContainer.getKeyContPin(), true);		
			return Base64.getUrlEncoder().encode(dataSig);
		} catch (Exception e) {
			// Any exception from the key lookup or from signing, checked or not, is rethrown as
			// SystemException with the original as its cause.
			throw new SystemException(e, "Sign data error");
		}
	}
	
	public static byte[] signData(byte[] data) {		
		try {
			KeyInfoContainer keyInfoContainer = AppProperties.getInstance().ES_KEYS.get("REQUEST");
			
			byte[] dataSig = Signer.createSignature(data, keyInfoContainer.getKeyContName(), 
					keyInfoContainer.getKeyContPin());
			
			return Base64.getUrlEncoder().encode(dataSig);
		} catch (Exception e) {
			throw new SystemException(e, "Sign data error");
		}
	}
	
	/**
	 * Returns the verifier's verdict; a null container is rejected before any store is opened,
	 * while errors from loading the certificate or verifying reach the caller unwrapped.
	 */
	public static boolean verifySignature(String algorithm, byte[] sign, byte[] signedData, KeyInfoContainer keyInfoContainer) throws Exception {
		boolean checkResult = false;
		if (keyInfoContainer == null)
			throw new SystemException("Не найден ключ проверки подписи");

		Certificate cert = CommonCryptTools.retrieveCertificate(keyInfoContainer.getKeyContName(),
				keyInfoContainer.getCertStorePath(), keyInfoContainer.getCertStorePin());

		if (ALG_RSA.equals(algorithm)) {
			checkResult = CommonCryptTools.verifyRsa(signedData, sign, cert);
		} else {
			// The argument order differs from verifyRsa: here the signature comes first and the
			// data second.
			checkResult = CommonCryptTools.verifySign(sign, signedData, cert, false);
		}

		return checkResult;
	}
}
