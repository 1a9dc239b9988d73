/*
 * Encrypts a string with the public key of an X.509 certificate stored in the app's assets and
 * returns the ciphertext as Base64 without line breaks. The caller chooses the cipher
 * transformation and the charset that turns the text into bytes. Every failure, checked or
 * unchecked, is rethrown unchanged to the caller.
 */
package com.taldatra.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class RsaEncryptor{

	/**
	 * Raw ciphertext of the most recent call, shared by all callers.
	 */
	static byte[] lastEncrypted;
	
	public static String encrypt(String toEncrypt,String assetKey,String algorithm,String characterSet,Context context){
		
		String encryptedString = null;
		
		try { 
			  
			   AssetManager am = context.getResources().getAssets();
			 
			   // The certificate is parsed again on every call, and its stream is closed even when
			   // parsing fails.
			   InputStream fish = am.open(assetKey);   
			   BufferedInputStream bis = new BufferedInputStream(fish);
			   Certificate cert;
			   try {
			   CertificateFactory cf = CertificateFactory
			     .getInstance("X509");
 
			   cert = cf.generateCertificate(bis);
			   } finally {
				   bis.close();
			   }
			   PublicKey publicKey = cert.getPublicKey();
			
			   Cipher pkCipher = Cipher.getInstance(algorithm);  
			   pkCipher.init(Cipher.ENCRYPT_MODE, publicKey);
			   // characterSet must name a charset Java supports, or getBytes throws
			   // UnsupportedEncodingException.
			   byte[] toEncryptArray = toEncrypt.getBytes(characterSet);
			   lastEncrypted = pkCipher.doFinal(toEncryptArray);    
			   encryptedString = Base64.encodeToString(lastEncrypted,Base64.NO_WRAP);  
			   return encryptedString;
				
		 }catch (Throwable t){
			 
			 throw sneakyThrow(t);
		 }
		
	}
	
	// Rethrows the original exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
