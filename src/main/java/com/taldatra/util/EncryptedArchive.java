/*
 * Opens a zip archive either straight from a file or, when a passphrase is given, by decrypting an
 * embedded block and reading the zip from memory. The encrypted layout is read from the end of the
 * file: a marker string, then the decimal offset where the encrypted block starts; the block ends
 * just before the marker. Decryption uses AES/CBC with a PBKDF2-derived key and, if that throws,
 * plain AES keyed with the passphrase bytes. After open, findEntry, getSize, openStream and
 * readText look up entries by decoded name in the cached header list.
 */
package com.taldatra.util;

import android.net.Uri;

import archive.zip.lib.io.ArchiveBuffer;
import archive.zip.lib.io.ArchiveReader;
import archive.zip.lib.stream.EntryStream;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.Key;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class EncryptedArchive {
	/**
	 * Hex text decoded by hexToBytes into the PBKDF2 salt.
	 */
	static String saltHex = "68756D68616E68696E64757374616E69";
	static String kdfAlgorithm = "PBKDF2WithHmacSHA1";
	private ZipFile  reader = null;
	private String magicHeader = "OPCPLT_V001";
	private String ivHex = "68756D68616E68696E64757374616E69";
	private List<FileHeader> entries;

	/**
	 * Derives a 128-bit AES key from the passphrase with 1000 iterations of PBKDF2-HMAC-SHA1 and
	 * the fixed salt; any failure is rethrown unchanged.
	 */
	private static Key deriveKey(String passphrase) {
		
		try{
			
			SecretKeyFactory factory = SecretKeyFactory.getInstance(kdfAlgorithm);
			PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), hexToBytes(saltHex), 1000, 128);
			SecretKey secKey = factory.generateSecret(spec);
			return new SecretKeySpec(secKey.getEncoded(), "AES");

		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * A malformed hex string surfaces as IllegalStateException.
	 */
	private static byte[] hexToBytes(String hex){
		try {
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * A non-empty passphrase selects the encrypted path and an empty one opens the file as a plain
	 * zip. Errors are only printed, so isOpen stays false when reader was never set.
	 */
	public void open(String filePath,String passPhrase){
		
		if(!passPhrase.equals("")){
			loadEncrypted(filePath,passPhrase);
			return;
		}
		try {
			if( reader != null){
				reader = null;
			}
			reader = new ZipFile(filePath);
			
			entries = reader.getFileHeaders();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Boolean isOpen(){
		
		return reader != null;
	}
	
	/**
	 * Doubled slashes are collapsed so that "a//b.html" matches the entry "a/b.html". Returns null
	 * when no archive is open or on IOException.
	 */
	public InputStream openStream(String path) {

		if ( path.contains("//")) {
			path = path.replace("//", "/");
		}

		try {

			FileHeader entry = findEntry(path);
			if ( reader != null){
				return new EntryStream(reader.getInputStream(entry), entry.getUncompressedSize());
			}
			

		} catch (IOException e) {

			e.printStackTrace();

		}
		return null;
	}

	
	/**
	 * Returns 0 for an unknown entry.
	 */
	public int getSize(String s){ 
		FileHeader entry = findEntry(s);
		if(entry != null)
			return (int) entry.getUncompressedSize();
		return 0;
	}
	
	/**
	 * Percent-decodes the path first, so "a%20b.html" matches the entry "a b.html"; the name
	 * comparison is exact and case-sensitive. Returns null when nothing matches, including when
	 * entries is null, because that exception is caught and printed.
	 */
	public FileHeader findEntry(String path){
		FileHeader entry = null;
		String filePath1 = Uri.decode(path);
		Boolean flag = false;
		try{
			for(int i = 0; i < entries.size() ; i++ ){
				entry = entries.get(i);
				if(entry.getFileName().equals(filePath1)){
					flag = true;
					break;
				}
			}	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Needed because entry still holds the last header examined even when no name matched.
		if(flag){
			return entry;
		}else{
			return null;
		}
		
	}
	
	/**
	 * Decodes the entry as UTF-8 and returns whatever text was read before any error, which is an
	 * empty string for a missing entry.
	 */
	public String readText(String filePath){
		StringBuffer buffer = new StringBuffer();
		try {
			FileHeader entry = findEntry(filePath);
			ZipInputStream entryStream = reader.getInputStream(entry);
						
			int i = (int) entry.getUncompressedSize();
			InputStreamReader inputStreamReader = new InputStreamReader(entryStream, "UTF-8");
		     // The buffer is sized to the uncompressed byte count, with a minimum of 1 so that an
		     // empty entry still gets a usable array.
		     char[] buf = new char[Math.max(i, 1)];
		     int read = 0;
		     
		     while (-1!=(read=inputStreamReader.read(buf))) {
		      buffer.append(buf, 0, read);
		     }
			
			entryStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();	
	}

	private void loadEncrypted(String filePath, String passphrase){
		RandomAccessFile file = null;
		
		try{
			Key key = deriveKey(passphrase);
			byte[] encryptedByteData;
			file = new RandomAccessFile(filePath, "r");
			
			boolean isHeaderAvailable = false;
			
			// Example: length 1000 with an 11-byte marker at 986–996 and footer "900" at 997–999;
			// index starts at 989. The loop first decrements and then tests the bytes at index+1,
			// so it stops with index 985. If there is no marker, index goes negative, seek throws,
			// and the catch below handles it.
			long index = file.length() - magicHeader.getBytes().length;
			
			// Scan backwards for the magic marker; index ends one byte before it
			while(!isHeaderAvailable){
				
				index--;
				file.seek(index + 1);
				// hasMagic compares ignoring case.
				isHeaderAvailable = hasMagic(file);
			}
			
			// The bytes after the marker hold the decimal offset of the encrypted block
			long footerOffset = index + 1 + magicHeader.getBytes().length;
			
			// In the example, footerOffset is 985+1+11 = 997, so 3 footer bytes are read and
			// parsed as 900.
			int footerOffsetLength = (int) (file.length() - footerOffset);
			
			byte[] footerByteData = new byte[footerOffsetLength];
			
			file.seek(footerOffset);
			file.readFully(footerByteData);
			
			long actualFineSize = Long.parseLong(new String(footerByteData));
			long encryptedSize = index - actualFineSize;
			
			// encryptedSize is 985−900 = 85; the +1 makes the block 86 bytes, covering offsets 900
			// through 985, which ends right before the marker.
			int size = (int) encryptedSize + 1;
			
			encryptedByteData = new byte[size];
			
			file.seek(actualFineSize);
			file.readFully(encryptedByteData);
			file.close();
			
			byte[] clearByteData = null;
			
			Cipher cipher = null;
			
			try{
				
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key,new IvParameterSpec(hexToBytes(ivHex)));
				
				clearByteData = cipher.doFinal(encryptedByteData);
				
			}catch(Exception e){
				
				e.printStackTrace();
				// The fallback uses the provider's default AES transformation with the raw
				// passphrase bytes as key, which AES accepts only at 16, 24 or 32 bytes.
				cipher = Cipher.getInstance("AES");
				SecretKey secKey = new SecretKeySpec(passphrase.getBytes(), "AES");

				cipher.init(Cipher.DECRYPT_MODE, secKey);
				clearByteData = cipher.doFinal(encryptedByteData);
			}
		    
		    
			ByteArrayInputStream inputStream = new ByteArrayInputStream(clearByteData);
			// The whole decrypted archive stays in memory; the original file path is passed to the
			// reader alongside the buffer.
			ArchiveBuffer buffer = new ArchiveBuffer(inputStream);
			buffer.setSize(clearByteData.length);
			
			reader = null;
			if( reader == null){
				
				reader = new ArchiveReader(buffer, new File(filePath));
			}
			
			entries = reader.getFileHeaders();
			
			return;
			
		}catch(Exception e){
			
			e.printStackTrace();
		}finally{
			if(file != null){
				try{
					file.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
	}
	  
	private boolean hasMagic(RandomAccessFile file){
		
		try {
			int magicLength = magicHeader.getBytes().length;
			byte[] bytes = new byte[magicLength];
			file.readFully(bytes, 0, magicLength);
			return new String(bytes).equalsIgnoreCase(magicHeader);
		}catch(Throwable t){
			
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Only drops the reference, so isOpen becomes false while the cached entry list is kept.
	 */
	public void close(){
		if( reader != null){
			try{
				reader = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	// Rethrows the original exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
