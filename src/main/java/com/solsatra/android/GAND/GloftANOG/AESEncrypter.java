/*
 * Encrypts and decrypts strings with AES in ECB mode, carrying ciphertext as Base64 text. The key
 * text is built once, when the class loads, and both methods read it. crypt pads the input with
 * spaces to a multiple of 16 characters, encrypts it and Base64-encodes the result. decrypt
 * reverses the Base64 and the cipher but does not strip those spaces.
 */
package com.solsatra.android.GAND.GloftANOG;

import com.solsatra.android.GAND.GloftANOG.GLUtils.Base64Coder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypter
{
  /**
   * Set once during class initialization and shared by crypt and decrypt.
   */
  private static String aesKey = getValue();

  /**
   * Only static members are meant to be used, so the class is never instantiated.
   */
  private AESEncrypter() {}

  // Builds the Base64 key text from a seed byte and a table of deltas.
  private static String getValue()
  {
    // The array has 25 slots, but only the first 24 become the string, so the last slot is never
    // read.
    byte[] keyBytes = new byte[25];
    // 22 Base64 characters and "==": a 16-byte AES key
    byte[] deltas = { 0, 12, -11, -15, 48, 2, -18, -13, 0, -21, 60, -35, -8, -18, 67, -47, 19, -44, 39, 6, -15, 46, -58, 0, 0 };
    // This is the seed byte; each later byte is the previous byte plus its delta, so byte i is 65
    // plus the sum of deltas 1..i.
    keyBytes[0] = 65;
    // The loop starts at 1 and stops before 24, so deltas[0] and deltas[24] are never used.
    for (int i = 1; i < 24; i++)
      keyBytes[i] = ((byte)(keyBytes[(i - 1)] + deltas[i]));
    return new String(keyBytes, 0, 24);
  }

  public static String PadString(String text)
  {
    // For example, length 20 gives 20 % 16 = 4 and i = 12, so the text is padded to 32; length 32
    // or an empty string gives i = 16 and is returned unchanged.
    int i = 16 - text.length() % 16;
    if ((i > 0) && (i < 16))
    {
      StringBuffer buffer = new StringBuffer(i + text.length());
      buffer.insert(0, text);
      while (i > 0)
      {
        buffer.append(" ");
        i--;
      }
      text = buffer.toString();
    }
    return text;
  }

  public static String crypt(String text)
  {
    SecretKeySpec keySpec;
    Cipher cipher;
    byte[] encrypted = null;
    try
    {
      keySpec = new SecretKeySpec(Base64Coder.decodeLines(aesKey), "ECB");
      cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, keySpec);
      // PKCS5 padding is still added after the space padding, so 32 single-byte characters encrypt
      // to 48 bytes.
      encrypted = cipher.doFinal(PadString(text).getBytes());
    }
    catch (Exception e)
    {
    }
    return new String(Base64Coder.encode(encrypted));
  }

  public static String decrypt(String text)
  {
    SecretKeySpec keySpec;
    Cipher cipher;
    byte[] decrypted = null;
    try
    {
      keySpec = new SecretKeySpec(Base64Coder.decodeLines(aesKey), "ECB");
      cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, keySpec);
      // Any exception leaves decrypted null; the PKCS5 padding is removed, but trailing spaces
      // added by crypt remain.
      decrypted = cipher.doFinal(Base64Coder.decodeLines(text));
    }
    catch (Exception e)
    {
    }
    // null when the text can't be decrypted
    return decrypted == null ? null : new String(decrypted);
  }
}
