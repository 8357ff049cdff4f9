/*
 * Hash and encoding helpers: UTF-8 bytes, URL-safe Base64, and MD5, SHA-256 and HMAC-SHA256
 * digests returned as lowercase hex. The SHA-256 and HMAC methods share bytesToHex, while MD5
 * builds the same two-digit hex by zero padding.
 */
package nl.melranex.apps.base.communications;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class Hash
{

   private final static char[] hexArray = "0123456789abcdef".toCharArray();


   /**
    * Callers get null, not an exception, if the UTF-8 encoding fails.
    */
   static public byte[] encodeUTF8(String plaintext)
   {
      try
      {
         return plaintext.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // Should never happen since UTF-8 should always be supported.
         Log.e("Hash", "Programmer set an invalid encoding", e);
         return null;
      }
   }


   static public String encodeBase64(byte[] text)
   {
      // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on one
      // line.
      return Base64.encodeToString(text, Base64.URL_SAFE|Base64.NO_WRAP);
   }


   /**
    * Writes two lowercase hex characters per byte, high nibble first; masking with 0xFF avoids
    * sign extension, so byte -1 gives v=255 and "ff", and byte 10 gives "0a".
    */
   static private String bytesToHex(byte[] bytes)
   {
      char[] hexChars = new char[bytes.length * 2];
      for ( int j = 0; j < bytes.length; j++ )
      {
         int v = bytes[j] & 0xFF;
         hexChars[j * 2] = hexArray[v >>> 4];
         hexChars[j * 2 + 1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
   }

   static public String encodeMd5(String plaintext) throws NoSuchAlgorithmException
   {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      // getBytes() uses the platform default charset, unlike encodeUTF8; the same holds in
      // encodeSha256 and for the HMAC key and message.
      digest.update(plaintext.getBytes());
      byte messageDigest[] = digest.digest();

      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest)
      {
         String h = Integer.toHexString(0xFF & aMessageDigest);
         while (h.length() < 2)
            h = "0" + h;
         hexString.append(h);
      }
      return hexString.toString();
   }

   static public String encodeSha256(String plaintext) throws NoSuchAlgorithmException
   {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(plaintext.getBytes());
      return bytesToHex(digest.digest());
   }


   /**
    * Computes the HMAC-SHA256 of a message with the given key, returned as a hex String
    * @param key
    * @param message
    * @return hex encoded HMAC
    * @throws NoSuchAlgorithmException
    * @throws InvalidKeyException
    */
   public static String encodeSha256_HMAC(String key, String message) throws NoSuchAlgorithmException, InvalidKeyException {
      Mac mac = Mac.getInstance("HmacSHA256");
      SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
      mac.init(secretKey);
      // doFinal resets the Mac to its initialized state, so the later calls recompute the same
      // bytes for the same message.
      byte[] bytes = mac.doFinal(message.getBytes());
      Log.v("Pouce", "before hexing: " +Arrays.toString(bytes));

      Log.v("Pouce", "Base64: " +Base64.encodeToString(mac.doFinal(message.getBytes()), 0));
      return bytesToHex(mac.doFinal(message.getBytes()));
   }

}
