/*
 * Robolectric tests of the key store exposed through KeyProvider's content URI, and of
 * AESEncrypter. Rows are inserted, read, updated and deleted through a ContentResolver, with
 * change notifications and MIME types checked. URIs other than the /key path are refused.
 */
package com.solsatra.android.GAND.GloftANOG;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest
{
  /**
   * The provider accepts only this authority with the path "key".
   */
  private static final Uri KEYS = Uri.parse("content://b1_com.solsatra.android.GAND.GloftANOG.KeyProvider/key");
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  private static ContentValues row(String key, String value)
  {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);
    return values;
  }

  private String valueOf(String key)
  {
    try (Cursor cursor = resolver.query(KEYS, new String[] {"value"}, "key = ?", new String[] {key}, null))
    {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Test
  public void otherAppsKeepKeysThroughTheProvider()
  {
    Uri inserted = resolver.insert(KEYS, row("token", "abc"));
    resolver.insert(KEYS, row("other", "xyz"));
    // The returned URI is the collection URI with the new row id appended; the first row in a
    // fresh database gets 1.
    assertEquals(ContentUris.withAppendedId(KEYS, 1), inserted);
    assertEquals("abc", valueOf("token"));

    // Update and delete return the number of rows matched by the selection.
    assertEquals(1, resolver.update(KEYS, row("token", "def"), "key = ?", new String[] {"token"}));
    assertEquals("def", valueOf("token"));
    assertEquals("xyz", valueOf("other"));

    assertEquals(1, resolver.delete(KEYS, "key = ?", new String[] {"token"}));
    assertNull(valueOf("token"));
    // One change notification per write: two inserts, one update and one delete make four.
    assertEquals(4, shadowOf(resolver).getNotifiedUris().size());
    assertEquals("vnd.android.cursor.dir/mt-key", resolver.getType(KEYS));
  }

  @Test
  public void unknownUrisAreRefused()
  {
    Uri other = Uri.parse("content://b1_com.solsatra.android.GAND.GloftANOG.KeyProvider/other");
    assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, row("k", "v")));
    assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.update(other, row("k", "v"), null, null));
    assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
    // getType returns null for an unknown URI instead of throwing, unlike the other four calls.
    assertNull(resolver.getType(other));
  }

  @Test
  public void aesRoundTripPadsToBlocks()
  {
    String block = "sixteen chars ok";
    String encrypted = AESEncrypter.crypt(block);
    assertNotEquals(block, encrypted);
    assertEquals(block, AESEncrypter.decrypt(encrypted));

    String encryptedShort = AESEncrypter.crypt("score=42");
    assertNotEquals(encrypted, encryptedShort);
    // An 8-character text comes back padded with 8 spaces to a full 16-character block; a
    // 16-character text comes back unchanged.
    assertEquals("score=42        ", AESEncrypter.decrypt(encryptedShort));
  }
}
