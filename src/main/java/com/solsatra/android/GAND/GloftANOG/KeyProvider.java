/*
 * Exposes the SQLite table glshare through one content URI, whose path is "key". onCreate sets the
 * static authority, content URI and matcher and creates the database helper, so every other method
 * depends on it having run. Each query, insert, update and delete call rejects other URIs with
 * IllegalArgumentException, works on glshare and, except query, notifies observers of the URI.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class KeyProvider extends ContentProvider
{
  /**
   * Public but null until onCreate has run.
   */
  public static Uri contentUri;
  private static String authority;
  private static UriMatcher uriMatcher;
  private KeyDatabaseHelper dbHelper;

  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int match = uriMatcher.match(uri);
    // The writable database is opened before the URI check, so an invalid URI still opens it.
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    if (match != 1)
      throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
    // A null selection deletes every row; the count of removed rows is returned.
    int count = db.delete("glshare", selection, selectionArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  public String getType(Uri uri)
  {
    // Unlike the data methods, this returns null for an unknown URI instead of throwing.
    if (uriMatcher.match(uri) != 1)
      return null;
    return "vnd.android.cursor.dir/mt-key";
  }

  public Uri insert(Uri uri, ContentValues values)
  {
    if (uriMatcher.match(uri) != 1)
      throw new IllegalArgumentException("Invalid URI for insert");
    long rowId = this.dbHelper.getWritableDatabase().insert("glshare", null, values);
    // SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException.
    if (rowId > 0L)
    {
      Uri rowUri = ContentUris.withAppendedId(uri, rowId);
      // Observers of the collection URI are notified, not the new row's URI.
      getContext().getContentResolver().notifyChange(uri, null);
      return rowUri;
    }
    throw new SQLException("Failed to insert row into " + uri);
  }

  public boolean onCreate()
  {
    authority = "b1_com.solsatra.android.GAND.GloftANOG.KeyProvider";
    contentUri = Uri.parse("content://" + authority + "/key");
    // the only path served is "key", matched as code 1
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(authority, "key", 1);
    this.dbHelper = new KeyDatabaseHelper(getContext());
    return true;
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables("glshare");
    if (uriMatcher.match(uri) != 1)
      throw new IllegalArgumentException("Unknown URI");
    Cursor cursor = builder.query(this.dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    // The cursor watches this URI, so notifyChange from insert, update or delete reaches anyone
    // observing it.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    int match = uriMatcher.match(uri);
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    if (match != 1)
      throw new IllegalArgumentException("Unknown URI");
    // A null selection updates every row; the number of changed rows is returned.
    int count = db.update("glshare", values, selection, selectionArgs);
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }
}
