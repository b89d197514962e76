/*
 * Persists this device's RSA key pair and exchanges public keys with contacts. Each key is
 * Java-serialized into its own app-private file. Storing the public key also writes a shareable
 * text file to external storage holding name~~mobile~~Base64 key~~registration id, with those
 * values read from preferences. importPublicKey reads such a file from a contact and saves its
 * four fields as a ContactInfo, while the getters reload the stored keys and return null when they
 * cannot.
 */
package com.norlalor.securetext.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.norlalor.securetext.BaseApplication;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.model.ContactInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

public class KeyStorageUtility {

	private final String PRIVATE_KEY = "private.key";
	private final String PUBLIC_KEY = "public.key";
	
	private static KeyStorageUtility fileUtility = null;
	
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static KeyStorageUtility getInstance() {
		if(fileUtility == null)
			fileUtility = new KeyStorageUtility();
		return fileUtility;
	}
	
	public void storePublicKey (PublicKey publicKey) {		
		try {
			FileOutputStream publicKeyFos = BaseApplication.getAppContext().openFileOutput(PUBLIC_KEY, Context.MODE_PRIVATE);
			ObjectOutputStream publicKeyOS= new ObjectOutputStream(publicKeyFos);
			publicKeyOS.writeObject(publicKey); // writing Key to the file
			publicKeyOS.close();
			Debug.trace("TAG", "Store public key successfully");
			// Runs only when the app-private write succeeded, since an IOException jumps past it.
			storeSharePublicKey(publicKey);
		} catch (IOException e) {
			e .printStackTrace();
		}
	}
	
	private void storeSharePublicKey (PublicKey publicKey) {
		
		// Base64.DEFAULT inserts line breaks into the encoded key. importPublicKey joins the lines
		// it reads without them, so the key comes back as one unbroken Base64 string.
		String encodedKey = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
		// These preferences are read at store time, so name, number and registration id must be
		// saved before key generation or those fields come out empty.
		String myName = PrefHelper.getString("MY_NAME", "");
		String myNumber = PrefHelper.getString("MY_MOBILE", "");
		String regId = PrefHelper.getString("REGISTRATIONID", "");
		String sharePublicKeyString = myName + "~~" +  myNumber+ "~~" + encodedKey + "~~" + regId;
		try {
			File publicKeyFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+ myName +"_"+ PUBLIC_KEY);
			// Any earlier export for the same name is removed before the new one is written.
			if(publicKeyFile.isFile()) {
				publicKeyFile.delete();
			}
			Writer out = new OutputStreamWriter(new FileOutputStream(publicKeyFile));
			try {
				out.write(sharePublicKeyString);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e .printStackTrace();
		}
	}
	
	public String getPublicKey () {		
		String s = null;
		try {			
			FileInputStream fis = BaseApplication.getAppContext().openFileInput(PUBLIC_KEY);
			ObjectInputStream inputStream = new ObjectInputStream(fis);
			PublicKey publicKey = (PublicKey) inputStream.readObject();
			inputStream.close();
			// Returns the key in the same Base64 form as the export file, or null when the file is
			// missing or cannot be read back as a PublicKey.
			s = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
			Debug.trace("KEY", "Key Size : " +s.length());
			System.out.println(s);
		} catch (Exception ex) {
			s = null;
		}
		return s;
	}
	
	public void storePrivateKey (PrivateKey privateKey) {		
		try {
			FileOutputStream privateKeyFos = BaseApplication.getAppContext().openFileOutput(PRIVATE_KEY, Context.MODE_PRIVATE);
			ObjectOutputStream privateKeyOS= new ObjectOutputStream(privateKeyFos);
			privateKeyOS.writeObject(privateKey); 
			privateKeyOS.close();
			Debug.trace("TAG", "Store private key successfully");
		} catch (IOException e) {
			e .printStackTrace();
		}
	}
	
	public PrivateKey getPrivate() {		
		PrivateKey key = null;
		try {			
			FileInputStream fis = BaseApplication.getAppContext().openFileInput(PRIVATE_KEY);
			ObjectInputStream inputStream = new ObjectInputStream(fis);
			// Any failure, including a missing file, leaves key null, and callers must handle
			// that.
			key = (PrivateKey) inputStream.readObject();
			inputStream.close();
		} catch (Exception ex) {			
		}
		return key;
	}
	
	public boolean importPublicKey (String pathOfPublicKey) {
		
		File file = new File(pathOfPublicKey);
		if(file.isFile()) {
			if(checkFileType(pathOfPublicKey)) {
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedReader r = new BufferedReader(new InputStreamReader(fis));
					
					String line = "",fileContent = "";
					while((line = r.readLine()) != null)
						fileContent += line;
					r.close();
					
					if(fileContent.contains("~~")) {
						// The -1 limit keeps trailing empty fields, so a file with no registration
						// id such as "A~~1~~K~~" still splits into four parts. A name or key
						// containing ~~ changes the count, and the file is rejected.
						String[] splitFileContent = fileContent.split("~~", -1);
						if(splitFileContent != null &&  splitFileContent.length == 4) {
							String name = splitFileContent[0];
							String mobileNo = splitFileContent[1];
							String publicKey = splitFileContent[2];
							String regId = splitFileContent[3];
							
							ContactInfo contactInfo = new ContactInfo();
							contactInfo.setName(name);
							contactInfo.setMobile(mobileNo);
							contactInfo.setPublicKey(publicKey);
							contactInfo.setRegistrationId(regId);
							contactInfo.setTime(Calendar.getInstance().getTimeInMillis());
							contactInfo.setUnreadNotification(0);
							contactInfo.setSendMessageOption(-1);
							AccessDB.getInstance().addContactInformation(contactInfo);
							return true;
						}
						else{
							Toast.makeText(BaseApplication.getAppContext(), "File Not Valid", Toast.LENGTH_SHORT).show();	
						}
					}
					else {
						Toast.makeText(BaseApplication.getAppContext(), "File Not Valid", Toast.LENGTH_SHORT).show();						
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(BaseApplication.getAppContext(), "File Not Valid", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Toast.makeText(BaseApplication.getAppContext(), "File Not Found", Toast.LENGTH_SHORT).show();
		}
		// Reached on every rejection and on read errors, after a Toast or a printed stack trace.
		return false;
	}
	
	/**
	 * Accepts a path when the part after the last dot of its final segment contains "key". For
	 * example, "/sdcard/A_public.key" passes and "keys.txt" fails, while a name with no dot such
	 * as "mykey" passes because the whole name is checked.
	 */
	private boolean checkFileType(String filePath) {
		boolean flag = false;
		String[] filePathSplit = filePath.split("/");
		String[] fileNameWithExtensionSplit = filePathSplit[filePathSplit.length-1].split("\\.");
		if(fileNameWithExtensionSplit.length >= 1 && fileNameWithExtensionSplit[fileNameWithExtensionSplit.length-1].contains("key")) {
			flag = true;
		}
		return flag;
	}
}
