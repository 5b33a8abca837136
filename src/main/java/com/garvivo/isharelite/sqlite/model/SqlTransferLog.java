/*
 * Keeps a capped history of file transfers in a local SQLite table, one row per transfer. addLog
 * first prunes the oldest row when the table holds more than LOG_THRESHOLD rows, then inserts and
 * returns the new row id. Callers pass that id to updateTransferStatus, isEntryExist and
 * getPendingPayloads. getPendingPayloads rebuilds the stored payload JSON in chunks and parses it
 * into a queue. getRecyclableLogs reads the newest rows on a worker thread and groups them under
 * per-day header entries for a listener, and the public methods open a database handle and close
 * it when done.
 */
package com.garvivo.isharelite.sqlite.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvivo.isharelite.constant.TransferStatus;
import com.garvivo.isharelite.listener.TransferLogListener;
import com.garvivo.isharelite.model.PayloadInfo;
import com.garvivo.isharelite.model.TransferLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import timber.log.Timber;

/**
 * As a SQLiteOpenHelper, no database is opened at construction; the framework runs onCreate or
 * onUpgrade on the first getWritableDatabase or getReadableDatabase call.
 */
public class SqlTransferLog extends SQLiteOpenHelper {

    /**
     * Log Table
     */
    private static final String TABLE_NAME = "transfer_logs";

    /**
     * Column names are shared by CREATE_TABLE, the inserts, updates and every query, so renaming
     * one changes the schema and needs a DB_VERSION bump to take effect.
     */
    private static final String ROW_ID = "row_id";
    private static final String DEVICE_ID = "device_id";
    private static final String ENDPOINT_ID = "endpoint_id";
    private static final String DEVICE_NAME = "device_name";
    private static final String TRANSFER_TYPE = "transfer_type";
    private static final String TOTAL_BYTES = "total_bytes";
    private static final String TOTAL_FILES = "total_files";
    private static final String STATUS = "status";
    private static final String TIME = "time";
    private static final String DATE = "date";
    private static final String AVATAR_VERSION = "avatar_version";
    private static final String AVATAR_COLOR = "avatar_color";
    private static final String PAYLOAD_INFO = "payload_info";
    private static final String DEVICE_TYPE = "device_type";

    /**
     * Used both as the pruning limit in checkThreshold and as the LIMIT in getAllLogs. Example:
     * with 26 rows stored, addLog sees 26 > 25, deletes one, then inserts, leaving 26 rows, while
     * getAllLogs shows only the newest 25.
     */
    private static final long LOG_THRESHOLD = 25;

    /**
     * Table connectivity details
     */
    private static final String DB_NAME = "QUICK_DROP.DB";
    /**
     * Raising this makes onUpgrade run on existing installs, which discards all stored history.
     */
    private static final int DB_VERSION = 2;

    /**
     * Sql Query for creating table
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
            + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICE_ID + " TEXT NOT NULL, "
            + ENDPOINT_ID + " TEXT NOT NULL, "
            + DEVICE_NAME + " TEXT NOT NULL, "
            + DEVICE_TYPE + " INTEGER NOT NULL, "
            + TRANSFER_TYPE + " INTEGER NOT NULL, "
            + TOTAL_BYTES + " TEXT NOT NULL, "
            + TOTAL_FILES + " TEXT NOT NULL, "
            + PAYLOAD_INFO + " TEXT , "
            + STATUS + " INTEGER NOT NULL, "
            + AVATAR_VERSION + " TEXT , "
            + AVATAR_COLOR + " TEXT , "
            + DATE + " TEXT NOT NULL, "
            + TIME + " TEXT NOT NULL"
            + ");";

    public SqlTransferLog(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Timber.d("SQLite onUpgrade called");
        // No migration is done for any version pair; the table and all its rows are dropped and
        // rebuilt empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns the AUTOINCREMENT id of the new row, -1 if SQLiteDatabase.insert fails, and 0 when
     * the log is null or an exception is caught, so callers should treat values below 1 as no row.
     */
    public long addLog(TransferLog transferLog) {

        Timber.d("Adding logs to the database");

        long rowId = 0;

        try {

            if (transferLog != null) {
                // Get the database instance.
                SQLiteDatabase sqLiteDatabase = getWritableDatabase();

                /**
                 * Will delete one entry from
                 * the database to keep it
                 * within threshold.
                 */
                checkThreshold(sqLiteDatabase);

                // Pruning runs before the insert, so the threshold check counts only existing rows
                // and removes at most one per call.
                ContentValues contentValues = new ContentValues();
                contentValues.put(DEVICE_ID, transferLog.getDeviceId());
                contentValues.put(ENDPOINT_ID, transferLog.getEndpointId());
                contentValues.put(DEVICE_NAME, transferLog.getDeviceName());
                contentValues.put(DEVICE_TYPE, transferLog.getDeviceType());
                contentValues.put(TRANSFER_TYPE, transferLog.getTransferType());
                // Byte and file totals are stored as text and parsed back with Long.parseLong in
                // getAllLogs, so they must stay plain decimal strings.
                contentValues.put(TOTAL_BYTES, String.valueOf(transferLog.getTotalBytes()));
                contentValues.put(TOTAL_FILES, String.valueOf(transferLog.getTotalFiles()));
                contentValues.put(STATUS, transferLog.getStatus());
                contentValues.put(TIME, transferLog.getTime());
                contentValues.put(DATE, transferLog.getDate());
                contentValues.put(AVATAR_VERSION, transferLog.getAvatarSignature());
                contentValues.put(AVATAR_COLOR, transferLog.getAvatarColor());

                // With a null or empty payload list the column stays NULL, which
                // getPendingPayloads reads as nothing pending.
                if (transferLog.getPayloads() != null && !transferLog.getPayloads().isEmpty()) {
                    Timber.d("Adding payload info in database");
                    Timber.d("Json[sql]: %s", new Gson().toJson(transferLog.getPayloads()));
                    contentValues.put(PAYLOAD_INFO, new Gson().toJson(transferLog.getPayloads()));
                }
                rowId = sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
                sqLiteDatabase.close();
            }

        } catch (Exception e) {
            Timber.e(e);
        }
        Timber.d("Auto increment row id for last insert: %d", rowId);
        return rowId;
    }

    /**
     * Besides the status, the row gets the current date and time, so an updated transfer moves
     * into today's group in getRecyclableLogs; COMPLETED also drops the pending payload JSON.
     */
    public void updateTransferStatus(long rowId, int status) {
        try {
            Timber.d("Updating rowId: %d", rowId);
            // The day string must match the format callers store through addLog, because
            // getRecyclableLogs groups rows by exact string equality of the date.
            DateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // COMPLETED also clears the stored payload list for the row.
            if (status == TransferStatus.COMPLETED) {
                contentValues.put(STATUS, status);
                contentValues.putNull(PAYLOAD_INFO);
            } else {
                contentValues.put(STATUS, status);
            }
            Date date = new Date();
            contentValues.put(DATE, dayFormat.format(date));
            contentValues.put(TIME, timeFormat.format(date));
            // An unknown row id matches nothing and leaves the table unchanged without error.
            sqLiteDatabase.update(TABLE_NAME, contentValues, ROW_ID + " = ?", new String[]{String.valueOf(rowId)});
            sqLiteDatabase.close();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Reads the newest LOG_THRESHOLD rows by descending row id, newest first, without the payload
     * column. If any row fails to parse, the loop stops and only the rows read so far are
     * returned.
     */
    private List<TransferLog> getAllLogs() {

        List<TransferLog> transferLogs = new LinkedList<>();

        // Select all query
        StringBuilder cmdStringBuilder = new StringBuilder();
        cmdStringBuilder.append("SELECT ");
        cmdStringBuilder.append(ROW_ID).append(",");
        cmdStringBuilder.append(DEVICE_ID).append(",");
        cmdStringBuilder.append(ENDPOINT_ID).append(",");
        cmdStringBuilder.append(DEVICE_NAME).append(",");
        cmdStringBuilder.append(TRANSFER_TYPE).append(",");
        cmdStringBuilder.append(TOTAL_BYTES).append(",");
        cmdStringBuilder.append(TOTAL_FILES).append(",");
        cmdStringBuilder.append(STATUS).append(",");
        cmdStringBuilder.append(TIME).append(",");
        cmdStringBuilder.append(DATE).append(",");
        cmdStringBuilder.append(AVATAR_VERSION).append(",");
        cmdStringBuilder.append(AVATAR_COLOR).append(",");
        cmdStringBuilder.append(DEVICE_TYPE);
        cmdStringBuilder.append(" FROM ");
        cmdStringBuilder.append(TABLE_NAME);
        cmdStringBuilder.append(" ORDER BY ");
        cmdStringBuilder.append(ROW_ID);
        cmdStringBuilder.append(" DESC LIMIT ").append(LOG_THRESHOLD).append(" ");

        Timber.d("Select query: %s", cmdStringBuilder.toString());

        // Get reference of writable database
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(cmdStringBuilder.toString(), null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            try {
                do {
                    TransferLog transferLog = new TransferLog();
                    // Row ids are read as text and narrowed to int, matching the int ids taken by
                    // isEntryExist and getPendingPayloads.
                    transferLog.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ROW_ID))));
                    transferLog.setDeviceId(cursor.getString(cursor.getColumnIndex(DEVICE_ID)));
                    transferLog.setEndpointId(cursor.getString(cursor.getColumnIndex(ENDPOINT_ID)));
                    transferLog.setDeviceName(cursor.getString(cursor.getColumnIndex(DEVICE_NAME)));
                    transferLog.setTransferType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(TRANSFER_TYPE))));
                    transferLog.setTotalBytes(Long.parseLong(cursor.getString(cursor.getColumnIndex(TOTAL_BYTES))));
                    transferLog.setTotalFiles(Long.parseLong(cursor.getString(cursor.getColumnIndex(TOTAL_FILES))));
                    transferLog.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
                    transferLog.setTime(cursor.getString(cursor.getColumnIndex(TIME)));
                    transferLog.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
                    transferLog.setAvatarSignature(cursor.getString(cursor.getColumnIndex(AVATAR_VERSION)));
                    transferLog.setDeviceType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(DEVICE_TYPE))));
                    transferLog.setAvatarColor(cursor.getString(cursor.getColumnIndex(AVATAR_COLOR)));
                    // Adding to list
                    transferLogs.add(transferLog);
                } while (cursor.moveToNext());
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        cursor.close();
        // return list
        sqLiteDatabase.close();
        return transferLogs;
    }

    /**
     * Counts rows with the given id; since ROW_ID is the primary key the count is 0 or 1.
     */
    public boolean isEntryExist(int rowId) {
        SQLiteDatabase db = getReadableDatabase();
        String countQuery = "SELECT " + "COUNT(" + ROW_ID + ")" + " FROM " + TABLE_NAME + " WHERE " + ROW_ID + " = ?";
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(rowId)});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return count > 0;
    }

    /**
     * Reassembles the stored payload JSON from pieces of at most 2^20 characters each, so no
     * single cursor value is longer than one chunk, then parses it with Gson into a queue.
     */
    public Queue<PayloadInfo> getPendingPayloads(int rowId) {
        SQLiteDatabase sqLite = getReadableDatabase();
        // LENGTH of a NULL column is NULL, which getInt reads as 0, and a missing row leaves
        // length at its initial 0.
        String selectQuery = "SELECT  LENGTH("+PAYLOAD_INFO+") FROM " + TABLE_NAME + " WHERE " + ROW_ID + " = ?";
        Cursor cursor = sqLite.rawQuery(selectQuery, new String[]{String.valueOf(rowId)});
        int length = 0;
        if (cursor.moveToFirst()) {
            length = cursor.getInt(0);
        }
        cursor.close();
        // A NULL payload column or an unknown row has nothing pending.
        if (length == 0) {
            sqLite.close();
            return new LinkedList<>();
        }

        // Calculate chunk size and iteration step size.
        int chunkSize = (int) Math.pow(2, 20);
        // Only used for logging. Example: length 2,500,000 gives 2 + 1 = 3, matching the loop's
        // three starts at 1, 1,048,577 and 2,097,153.
        int step = (length / chunkSize) + 1;

        Timber.d("length: %d, chunk size: %d, steps: %d", length, chunkSize, step);
        // Read the payload info in chunks of chunkSize characters.
        StringBuilder builder = new StringBuilder();
        // SQL substr is 1-based, so i starts at 1 and each piece covers characters i to i +
        // chunkSize - 1; the last piece is shorter.
        for (int i = 1; i < length + 1; i += chunkSize) {
            // The builder is empty only before the first SELECT, so UNION ALL goes between pieces
            // and never before the first.
            if (builder.length() > 1) {
                builder.append(" UNION ALL ");
            }
            builder.append("SELECT substr(");
            builder.append(PAYLOAD_INFO).append(",").append(i).append(",");
            builder.append(chunkSize);
            builder.append(") FROM ");
            builder.append(TABLE_NAME);
            builder.append(" WHERE ");
            builder.append(ROW_ID);
            builder.append(" = ").append(rowId);
        }
        builder.append(";");
        Timber.d("Generated sql query: %s", builder.toString());

        Cursor payloadInfoCursor = sqLite.rawQuery(builder.toString(), null);

        StringBuilder payloadBuilder = new StringBuilder();
        // Each result row holds one piece, and appending them in cursor order rebuilds the full
        // JSON string.
        while (payloadInfoCursor.moveToNext()) {
            payloadBuilder.append(payloadInfoCursor.getString(0));
        }
        payloadInfoCursor.close();
        sqLite.close();
        Timber.d("Complete payload info: %s", payloadBuilder.toString());

        Type type = new TypeToken<Queue<PayloadInfo>>() {
        }.getType();
        return new Gson().fromJson(payloadBuilder.toString(), type);
    }

    private void checkThreshold(SQLiteDatabase sqLiteDatabase) {
        // If total entries exceeds the threshold, the oldest entry will be deleted.
        if (getCount(sqLiteDatabase) > LOG_THRESHOLD) {
            deleteOldData(sqLiteDatabase);
        }
    }

    private long getCount(SQLiteDatabase sqLiteDatabase) {
        // Counts every row in the table, not only those getAllLogs returns.
        long count = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME);
        Timber.d("Log record count: %d", count);
        return count;
    }

    private void deleteOldData(SQLiteDatabase sqLiteDatabase) {
        try {
            // AUTOINCREMENT ids only grow, so the smallest id is the oldest inserted row.
            String deleteTopEntry = "DELETE FROM " + TABLE_NAME + " WHERE " + ROW_ID + " = (SELECT MIN(" + ROW_ID + ") FROM " + TABLE_NAME + ")";
            Timber.d("Delete query: %s", deleteTopEntry);
            sqLiteDatabase.execSQL(deleteTopEntry);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Work runs on a new thread and onLogsFetched is called on that thread, so a listener that
     * touches views must switch to the main thread itself.
     */
    public void getRecyclableLogs(TransferLogListener transferLogListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps dates in order of first appearance; rows arrive newest
                // first, so groups follow the order in which each date first appears among them.
                Map<String, List<TransferLog>> recyclableLogs = new LinkedHashMap<>();
                List<TransferLog> finalRecyclableLogs = new LinkedList<>();

                for (TransferLog transferLog : getAllLogs()) {
                    // Example: rows dated A, A, B yield A -> two logs and B -> one log.
                    if (!recyclableLogs.containsKey(transferLog.getDate())) {
                        List<TransferLog> logs = new LinkedList<>();
                        logs.add(transferLog);
                        recyclableLogs.put(transferLog.getDate(), logs);
                    } else {
                        List<TransferLog> logs = recyclableLogs.get(transferLog.getDate());
                        if (logs == null) {
                            logs = new LinkedList<>();
                        }
                        logs.add(transferLog);
                        recyclableLogs.put(transferLog.getDate(), logs);
                    }
                }

                for (Map.Entry<String, List<TransferLog>> entry : recyclableLogs.entrySet()) {
                    // Add a timestamp header for each day.
                    TransferLog timestampHeader = new TransferLog();
                    timestampHeader.setDate(entry.getKey());
                    timestampHeader.setTimestampHeader(true);
                    finalRecyclableLogs.add(timestampHeader);
                    finalRecyclableLogs.addAll(entry.getValue());
                }
                // With no rows stored the listener receives an empty list.
                transferLogListener.onLogsFetched(finalRecyclableLogs);
            }
        }).start();
    }

    /**
     * Deletes every row but keeps the table; AUTOINCREMENT keeps its counter, so later ids
     * continue above the deleted ones.
     */
    public void clearTransferHistory() {
        try {
            Timber.d("Clearing transfer history");
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.execSQL("delete from " + TABLE_NAME);
            sqLiteDatabase.close();
        } catch (Exception exception) {
            Timber.e(exception);
        }
    }
}
