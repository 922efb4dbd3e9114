package com.quanovel.lib.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanovel.lib.events.SessionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores serialized events as BLOB rows in a table named like the database file, and keeps the
 * loaded rows in mItems.
 */
public class SqliteObjectPersistor<T extends SessionEvent> extends SQLiteOpenHelper {
    private static final String TAG = SqliteObjectPersistor.class.getSimpleName();
    /**
     * Also used as the LIMIT of the load query, so at most 50 stored rows are read on construction
     * even when more exist.
     */
    public static final int MAX_IN_MEMORY_ITEMS = 50;
    private static final int OBJECTDB_VERSION = 1;
    private static final String CREATEDB_STATEMENT = "CREATE TABLE IF NOT EXISTS %s " +
            " (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL);";
    private static final String ID_COLUMN = "id",
            DATA_COLUMN = "data";
    private final String mName;
    private List<T> mItems;

    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(String.format(CREATEDB_STATEMENT, mName));
        } catch (SQLiteException ex) {
            Logger.e("Error creating database", ex);
            throw ex;
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists. Raising OBJECTDB_VERSION without real upgrade code makes opening
        // an existing database throw here.
        throw new UnsupportedOperationException("No upgrade script as there is only 1 version of this db");
    }

    public SqliteObjectPersistor(Context context, String dbName) throws IOException {
        // The database file and the table share the name "tf_" + dbName, so "events" gives
        // "tf_events".
        super(context, "tf_" + dbName, null, OBJECTDB_VERSION);
        mName = "tf_" + dbName;
        // Loading here opens the database in the constructor, so table creation and any open
        // failure happen at construction.
        mItems = readItems();
    }

    private synchronized List<T> readItems() throws IOException {
        Cursor cursor = queryItems();
        // The limit is only the initial capacity; writeObject can grow mItems past 50.
        List<T> result = new ArrayList<T>(MAX_IN_MEMORY_ITEMS);
        if (cursor != null) {
            StringBuilder sb = new StringBuilder();
            if (cursor.getCount() > 0) {
                int idIndex = cursor.getColumnIndex(ID_COLUMN);
                int dataIndex = cursor.getColumnIndex(DATA_COLUMN);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int key = cursor.getInt(idIndex);
                    T value = addItem(key, cursor.getBlob(dataIndex));

                    if (value != null) {
                        result.add(value);
                    } else {
                        // Keys of rows that fail to deserialize are collected as a comma-separated
                        // list such as "3,7" and then deleted.
                        if (sb.length() != 0) sb.append(',');
                        sb.append(key);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // remove corrupted items
            if (sb.length() != 0) {
                removeObjects(sb.toString());
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked") // for the cast to T
    private T addItem(int key, byte[] data) throws IOException {
        T result = null;
        try {

            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            result = (T) ois.readObject();
            // The row id becomes the persistent id that later removals use to find the row.
            result.setPersistentId(key);
            ois.close();
        } catch (ClassNotFoundException e) {
            // Leaves result null, so the row counts as corrupted and is deleted by readItems.
            Logger.wtf("Unknown class deserializing object", e);
        } catch (Throwable t) {
            // Unreadable row: null is returned so the caller removes it.
            Logger.e("Error adding item from sqlite cache.", t);
        }
        return result;
    }


    private Cursor queryItems() {
        try {
            return getReadableDatabase().query(mName,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    String.valueOf(MAX_IN_MEMORY_ITEMS));
        } catch (SQLException e) {
            Logger.wtf("Database can not be opened", e);
            return null;
        }
    }

    /**
     * @param item The Object to persist
     * @return 1 if written, 0 if not
     */
    public synchronized int writeObject(T item) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(item);
            oos.close();
            byte[] data = bos.toByteArray();
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues v = new ContentValues(1);
            v.put(DATA_COLUMN, data);
            // insert returns -1 on failure, otherwise the new row id.
            long result = sqLiteDatabase.insert(mName, null, v);

            if (result != -1) {
                Logger.d(TAG, "Event with id " + result + " written");
                item.setPersistentId(result);
                // Only items that were actually inserted join mItems and receive a row id.
                mItems.add(item);
                return 1;
            } else {
                Logger.e(TAG, "Event " + item + " has NOT been written to DB");
            }
        } catch (IOException e) {
            // serialization failed, the item is not saved
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        }

        return 0;
    }

    /**
     * Persists an array of T by writing each item individually.
     *
     * @param items The events to persist
     * @return The number of items successfully persisted.
     */
    public synchronized int writeObjects(final T[] items) {
        int result = 0;
        for (final T item : items) {
            result += writeObject(item);
        }
        return result;
    }

    /**
     * Removes the given event from the collection and the persistent store (DB)
     *
     * @param item The object to remove
     * @return 1 if the object was deleted, 0 if not
     */
    public synchronized int removeObject(T item) {
        int result = 0;
        // An item not found in mItems (by equals) is not deleted from the database either.
        if (mItems.remove(item)) {
            long key = item.getPersistentId();
            if (key != -1) {
                result = removeObjects(new String[] { String.valueOf(key) });
            }
        }
        return result;
    }

    /**
     * Removes the array of items from the collection and the persistent store (DB)
     *
     * @param items the events to remove
     * @return The number of rows deleted, or -1 if no item has a persistent id.
     */
    public synchronized int removeObjects(final T[] items) {
        String idsToDelete = getIdsString(items);
        int deletedObjects = -1;

        // If no item has a persistent id, nothing is touched and -1 is returned.
        if (idsToDelete.length() != 0) {
            Logger.d(TAG, "Deleting " + idsToDelete + " from the db.");
            deletedObjects = removeObjects(idsToDelete);
            mItems.removeAll(Arrays.asList(items));

            if (deletedObjects != items.length) {
                Logger.wtf(TAG, "Error keeping data in sync with db");
            }
            readItemSafely();
        }

        return deletedObjects;
    }

    // Verbose Helpers for removeObjects(T[] items)
    private static <T extends SessionEvent> String getIdsString(T[] items) {
        StringBuilder sb = new StringBuilder();
        for (T item : items) {
            if (item.getPersistentId() != -1) {
                if (sb.length() != 0) sb.append(',');
                sb.append(item.getPersistentId());
            }
        }
        return sb.toString();
    }

    /**
     * Re-reads the stored items, so rows beyond the first load come in, logging instead of
     * throwing on failure.
     */
    private void readItemSafely() {
        try {
            mItems = readItems();
        } catch (IOException e) {
            Logger.wtf(TAG, e);
        }
    }

    /**
     * Removes the rows with the given ids from the persistent store (DB) in one transaction
     *
     * @param ids an array of the ids to remove from the DB
     * @return The number of ids successfully deleted.
     */
    private int removeObjects(String[] ids) {
        int result = 0;
        // Opening the database happens outside the try, so a failure there propagates to the
        // caller.
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            // All deletes share one transaction. If one throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back the whole batch.
            sqLiteDatabase.beginTransaction();
            for (String id : ids) {
                result += sqLiteDatabase.delete(mName, ID_COLUMN + "=?", new String[] { id });
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Removes the rows with the given ids from the persistent store (DB)
     *
     * @param ids a comma-separated list of the ids to remove from the DB
     * @return The number of ids successfully deleted.
     */
    private int removeObjects(String ids) {
        try {
            // Expects digits joined by commas, such as "3,7", because ids are placed directly into
            // the IN clause.
            return getWritableDatabase().delete(mName, ID_COLUMN + " IN (" + ids + ")", null);
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        }
        return 0;
    }

    /**
     * @return The count of events currently held in memory.
     */
    public synchronized int getObjectCount() {
        return mItems.size();
    }

    /**
     * Returns the item at the given index in the collection
     *
     * @return The T at that index
     */
    public synchronized T getObject(int index) {
        return mItems.get(index);
    }

    /**
     * Erases all events in memory and persistent store.
     */
    public synchronized void clear() {
        Logger.d(TAG, "Deleted " + mItems.size() + " events from memory cache.");
        // clear memory
        mItems.clear();

        // clear disk
        try {
            // A null where clause deletes every row but keeps the table.
            int deleted = getWritableDatabase().delete(mName, null, null);
            Logger.d(TAG, "Deleted " + deleted + " events from db.");
        } catch (Exception e) {
            Logger.wtf("Database can not be opened", e);
        }
    }

    public synchronized void destroy() {
        // clear disk
        try {
            // Unlike clear, this removes the table itself; onCreate runs only for a new database
            // file, so this helper does not recreate it.
            getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + mName);
        } catch (SQLException e) {
            Logger.wtf("Database can not be opened", e);
        }

        // clear memory
        mItems.clear();
    }
}
