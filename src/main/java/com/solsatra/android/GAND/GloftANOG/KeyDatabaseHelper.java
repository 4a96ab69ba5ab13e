/*
 * Creates and opens the SQLite file glshare.db at schema version 1, with a single table of
 * key/value text rows keyed by an autoincrement _id. KeyStoreTest shows that the first row
 * inserted into a fresh database gets id 1.
 */
package com.solsatra.android.GAND.GloftANOG;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The key store behind KeyProvider: table glshare.
public class KeyDatabaseHelper extends SQLiteOpenHelper
{
  public KeyDatabaseHelper(Context context)
  {
    super(context, "glshare.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE glshare (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
