/*
 * Gathers static helpers for configuration checks, time formatting and string encryption. The
 * range checks parse text and clamp it into bounds, the date helpers build a new formatter on each
 * call, and the encryption pair shares one static key and Cipher. setEncryption must run before
 * encryptString or decryptString, since until then both static fields are null and those calls
 * fail.
 */
package MinoTia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

// **********************************************************************************************

public class Utils 
{

		public final static String version = "IngestionUtils v1.0.01";
		public final static String ConfigFileName = "config.cfg"; 
// **********************************************************************************************
// required parameter check
		public static String check_argument(String result, String parameter_name)
		{
			// Only reports a missing value; the null is still returned, so the caller decides
			// whether to stop.
			if (result == null)
				System.out.println("FATAL: missing parameter '" + parameter_name +"' in " + ConfigFileName + " file.");
			return result;
		}
// **********************************************************************************************
// long value check
		public static Long check_range_L(String check_argument, Long minval, Long maxval) 
		{
			Long tempVal;
			
			// Throws NumberFormatException for null or non-numeric text before any clamping; e.g.
			// "150" with bounds 0 and 100 becomes 100.
			tempVal = Long.parseLong(check_argument);
			
			if (tempVal > maxval)
				tempVal = maxval;
			
			if (tempVal < minval)
				tempVal = minval;
			
			return tempVal;
		}
		
// **********************************************************************************************
// float value check
		public static Float check_range_F(String check_argument, Float minval, Float maxval) 
		{
			Float tempVal;
			// NaN parses but fails both comparisons below, so it is returned unclamped.
			tempVal = Float.parseFloat(check_argument);
			
			if (tempVal > maxval)
				{
				tempVal = maxval;
				System.out.println("WARN: max value of " + check_argument +" reset to maximum of " + maxval);
				}

			if (tempVal < minval)
				{
				tempVal = minval;
				// e.g. "-2.5" with bounds 0.0 and 10.0 returns 0.0 after this warning.
				System.out.println("WARN: min value of " + check_argument +" reset to minimum of " + minval);
				}
				
			return tempVal;
		}
		
		
// **********************************************************************************************
// Date timestamp string
		public static String getDate(Date date)
		{
			 if (null == date)
				 return null;
			 
		     DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		     return df.format(date);
		}		
		
 // **********************************************************************************************

		public static  String getStamp()
		{			
			// Pattern letters become digits and the underscores stay literal, giving a
			// 19-character stamp in the default time zone.
			DateFormat df = new SimpleDateFormat("__yyyyMMdd_HHmmss__", Locale.ENGLISH);
		    return df.format(new Date());
		}
 // **********************************************************************************************
// seconds difference between two dates
		public static long secondsDifference(Date end, Date start)
		{
			// Integer division truncates toward zero: 2500 ms gives 2 and -2500 ms gives -2.
			long secs = (end.getTime() - start.getTime()) / 1000;
			return secs;
		}
// **********************************************************************************************
// Encryption methods
		
		private static SecretKeySpec secretKey;
		private static Cipher cipher;
	
		public static void setEncryption() throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException
			{
			Password("<ENCRYPTION_SECRET>",16, "AES");
			}
		
		private static void Password(String secret, int length, String algorithm) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException 
		{
			byte[] key = fixSecret(secret, length);
			secretKey = new SecretKeySpec(key, algorithm);
			// Only the algorithm name is passed, so the provider's default mode and padding apply,
			// and decryption relies on this same Cipher setup.
			cipher = Cipher.getInstance(algorithm);
		}
		
		// pads the secret with spaces and cuts it to the key length
		private static byte[] fixSecret(String s,int length) throws UnsupportedEncodingException 
		{
			int missingLength;
			int i;
			
			if (s.length() < length) 
				{
				missingLength = length - s.length();
				for (i = 0; i < missingLength; i++) 
					s = s + " ";
				}
			
			// Padding then cutting yields exactly length characters, e.g. "abc" with 16 becomes
			// "abc" plus 13 spaces; the byte count matches length only when every character is one
			// byte in UTF-8.
			return s.substring(0, length).getBytes("UTF-8");
		}

		public static String 	encryptString(String s, boolean debug) throws InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException 
		{
			if (debug)
				System.out.println("Encrypting string");
			
			// Re-initialised on each call because the one shared Cipher may last have been set to
			// decrypt.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			// Uses the platform default charset; decryptString rebuilds text with the same
			// default, so both sides need matching charsets.
			byte[] output = cipher.doFinal(s.getBytes());
			return Base64.encodeBase64String(output);
		}
		
		public static String 	decryptString(String s, boolean debug) throws InvalidKeyException, IOException, IllegalBlockSizeException, BadPaddingException 
		{
			if (debug)
				System.out.println("Decrypting string: " + s );


			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			
			// Expects Base64 text as produced by encryptString; altered input or a different key
			// can surface as BadPaddingException or IllegalBlockSizeException.
			byte[] output = cipher.doFinal(Base64.decodeBase64(s));
			return new String(output);
		}	
}
