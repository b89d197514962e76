/*
 * Generates the RSA key pair through the BC provider and encrypts text for a contact from that
 * contact's Base64 public key. It also decrypts received Base64 text with the locally stored
 * private key. encrypt returns raw bytes, so callers must Base64-encode them before they can pass
 * through decrypt.
 */
package com.norlalor.securetext.utility;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {
	public final static String ALGORITHM = "RSA";	

	private static RSAUtil rsaUtil = null;	
	
	private PrivateKey privateKey = null;
	
	private RSAUtil() {		
	}
	
	public static RSAUtil getInstance() {
		if(rsaUtil == null)
			rsaUtil = new RSAUtil();
		return rsaUtil;
		
	}		

	public void generateKey(String userInput) throws NoSuchAlgorithmException, NoSuchProviderException {
		
		Debug.trace("USERINPUT", "User Inputs length : " +userInput.length());
		
		// User input only supplements the system entropy, it never replaces it
		SecureRandom random = new SecureRandom();
		random.setSeed(userInput.getBytes());
		KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM,"BC");
		
		// The key size comes from the KEY_SIZE preference, 2048 when unset.
		generator.initialize(PrefHelper.getInt("KEY_SIZE", 2048), random);		
		KeyPair pair = generator.generateKeyPair();
		
		// Stores the private key first; storing the public key also writes the shareable export
		// file.
		KeyStorageUtility.getInstance().storePrivateKey(pair.getPrivate());
		KeyStorageUtility.getInstance().storePublicKey(pair.getPublic());
		
	}

	public byte[] encrypt(String text, String encodedKey) {			
		PublicKey publicKey = null;  
		try {
			// If the key cannot be decoded, publicKey stays null, cipher.init fails below, and the
			// method returns null.
			publicKey = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)));
		} catch (InvalidKeySpecException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		byte[] cipherText = null;
		try {
			final Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// Text is encoded with the platform default charset, matching the new String in
			// decrypt.
			cipherText = cipher.doFinal(text.getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherText;	
	}
	
	public String decrypt(String text) {

		// The private key is loaded once and cached; a failed load leaves the field null, so the
		// next call tries again.
		if(privateKey == null) {
			privateKey = KeyStorageUtility.getInstance().getPrivate();
		}
		byte[] decryptedText = null;
		if(privateKey != null) {
			try {
				final Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				decryptedText = cipher.doFinal(Base64.decode(text,Base64.DEFAULT));
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// An empty string stands for both a missing key and any decryption failure.
			return decryptedText == null ? "" : new String(decryptedText);
		}
		else{
			return "";
		}
	}
	
}
