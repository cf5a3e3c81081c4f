/*
 * Stores account credentials in a local SQLite table, encrypting login and password with the
 * application-wide secret key on insert and decrypting them when rows are read back into
 * AccountCredentials objects. The inner helper creates the table, and on any schema version change
 * it drops and recreates the table, so saved accounts do not survive an upgrade. Callers must call
 * open() before any insert, query, delete or purge, because db stays null until then, and close()
 * closes the helper.
 */
package com.callenia.tokonda.android.communicator.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callenia.tokonda.android.TokondaApplication;
import com.callenia.tokonda.android.service.entities.AccountCredentials;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class TokondaDatabase
{
    private static final String TAG = "TokondaDatabase";
    /**
     * The same key encrypts in saveAccount and decrypts in cursorToAccountCredentials, so a row
     * only reads back under the key it was written with.
     */
    private static final SecretKey secret = TokondaApplication.secret;

    private byte[] login;
    private byte[] pass;

    /**
     * cursorToAccountCredentials reads columns by index 0 to 4, so this order must match those
     * getString and getBlob calls.
     */
    private String[] ACCOUNTS_COLUMNS = {"a_key", "login", "password", "protocol", "info"};
    private SQLiteDatabase db;
    private TokondaDBHelper dbHelper;

    public TokondaDatabase(Context c)
    {
        dbHelper = new TokondaDBHelper(c);
    }

    public void open() throws SQLException
    {
        // This is the only place db is assigned, so every other method depends on this call having
        // run first.
        db = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        dbHelper.close();
    }

    public void emptyDatabase()
    {
        // Drops and recreates the accounts table, deleting every saved account.
        dbHelper.purgeDatabase(db);
    }

    /**
     * Appends each byte's signed decimal value with no separator, so {1, -2} gives "1-2".
     */
    private String printByteArray(byte[] array)
    {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < array.length; i++)
        {
            r.append(array[i]);
        }
        return r.toString();
    }


    /**
     * Insert is the last step inside the try, so any encoding or encryption exception prints a
     * stack trace and stores nothing. A duplicate a_key breaks the primary key, and
     * SQLiteDatabase.insert then returns -1 instead of throwing.
     */
    public void saveAccount(AccountCredentials ac)
    {
        ContentValues cv = new ContentValues();
        cv.put("a_key", ac.getKey());

        try
        {
            // Text is encoded as UTF-8 before encryption, matching the new String(..., "UTF-8")
            // used after decryption.
            byte[] encryptedLogin = SimpleCrypto.encrypt(secret, ac.getLogin().getBytes("UTF-8"));
            login = encryptedLogin;


            cv.put("login", encryptedLogin);
            byte[] encryptedPass = SimpleCrypto.encrypt(secret, ac.getPass().getBytes("UTF-8"));
            pass = encryptedPass;

            cv.put("password", encryptedPass);

            // Stored as text through Converters and turned back with protocolFromString on read.
            cv.put("protocol", Converters.stringFromProtocol(ac.getProtocol()));

            cv.put("info", ac.getAddInfo());
            db.insert("accounts", null, cv);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteAccountByKey(String key)
    {
        String[] whereArgs =
                {
                key
                };
        // If no row matches the key, nothing is deleted and no error is raised.
        db.delete("accounts", "a_key = ?", whereArgs);
    }

    /**
     * Builds a map keyed by a_key, and an empty table gives an empty map.
     */
    public Map<String, AccountCredentials> getAccountsCredentials()
    {
        HashMap<String, AccountCredentials> map = new HashMap<String, AccountCredentials>();

        Cursor cursor = db.query("accounts", ACCOUNTS_COLUMNS, null, null, null, null, null);

        AccountCredentials ac;
        while (cursor.moveToNext())
        {
            ac = cursorToAccountCredentials(cursor);
            // a row that does not decrypt is skipped
            if (ac != null)
            {
                map.put(ac.getKey(), ac);
            }
        }

        cursor.close();
        return map;
    }

    /**
     * a_key is the primary key, so at most one row matches. An unknown key gives an empty cursor,
     * which cursorToAccountCredentials sees as after-last and maps to null. A row that fails to
     * decrypt also gives null.
     */
    public AccountCredentials getAccountCredentialsByKey(String key)
    {
        String[] args =
                {
                        key
                };
        Cursor cursor = db.query("accounts", ACCOUNTS_COLUMNS, "a_key = ?", args, null, null, null);
        cursor.moveToFirst();
        AccountCredentials ac = cursorToAccountCredentials(cursor);
        cursor.close();
        return ac;
    }

    private AccountCredentials cursorToAccountCredentials(Cursor cursor)
    {
        AccountCredentials ac;
        // Guards against an empty or exhausted cursor, so callers get null instead of a read
        // error.
        if (cursor.isAfterLast())
        {
            ac = null;
        }
        else
        {
            ac = new AccountCredentials();
            try
            {
                ac.setKey(cursor.getString(0));

                byte[] encLogin = cursor.getBlob(1);
                byte[] clearLogin = SimpleCrypto.decrypt(secret, encLogin);
                ac.setLogin(new String(clearLogin, "UTF-8"));

                byte[] encPass = cursor.getBlob(2);
                byte[] clearPass = SimpleCrypto.decrypt(secret, encPass);
                ac.setPass(new String(clearPass, "UTF-8"));

                ac.setProtocol(Converters.protocolFromString(cursor.getString(3)));
                ac.setAddInfo(cursor.getString(4));

            }
            catch (Exception e)
            {
                // Any failure while decrypting or converting discards the partly filled object.
                e.printStackTrace();
                ac = null;
            }
        }
        return ac;
    }

    private class TokondaDBHelper extends SQLiteOpenHelper
    {
        private static final String DB_NAME = "tokonda.db";
        /**
         * Whenever the installed version is lower than this value, onUpgrade runs and wipes the
         * table.
         */
        private static final int DB_VER = 6;

        private static final String TABLE_ACCOUNTS = "accounts";
        private static final String COL_KEY = "a_key";
        private static final String COL_LOGIN = "login";
        private static final String COL_PASS = "password";
        private static final String COL_PROTOCOL = "protocol";
        private static final String COL_INFO = "info";

        /**
         * Every column except the key is NOT NULL, so saving an account whose add-info is null
         * fails the insert.
         */
        private static final String DATABASE_CREATE = "CREATE TABLE "
                + TABLE_ACCOUNTS + "("
                + COL_KEY + " TEXT PRIMARY KEY, "
                + COL_LOGIN + " BLOB NOT NULL, "
                + COL_PASS + " BLOB NOT NULL, "
                + COL_PROTOCOL + " TEXT NOT NULL, "
                + COL_INFO + " TEXT NOT NULL);";

        public TokondaDBHelper(Context c)
        {
            super(c, DB_NAME, null, DB_VER);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE);
        }

        public void purgeDatabase(SQLiteDatabase db)
        {
            // IF EXISTS keeps the drop harmless when the table is absent, and onCreate then
            // restores the empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Data is discarded, not migrated, for every old and new version pair.
            purgeDatabase(db);
        }
    }
}
