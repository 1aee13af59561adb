// Stand-in for Couchbase Lite's Android binding (couchbase-lite-android), running the served
// couchbase-lite-java-core on sqlite-jdbc instead of the binding's native SQLite library.
package com.couchbase.lite.android;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.JDBC;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * java-core's SQLite storage on one sqlite-jdbc connection. Transactions behave as Android's SQLiteDatabase ones:
 * they belong to the thread that began them (other threads wait), they nest, and the outermost endTransaction
 * commits only when every level was marked successful.
 */
public class AndroidSQLiteStorageEngine implements SQLiteStorageEngine {

    private static final String[] CONFLICT_CLAUSES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final ReentrantLock lock = new ReentrantLock();
    private Connection connection;
    private int transactionDepth;
    private boolean levelSuccessful;
    private boolean levelFailed;

    private interface Work<T> {
        T run() throws java.sql.SQLException;
    }

    private <T> T locked(Work<T> work) {
        lock.lock();
        try {
            return work.run();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getErrorCode() & 0xff, e);
        } finally {
            lock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    @Override
    public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
        if (encryptionKey != null) {
            throw new SQLException(SQLException.SQLITE_ENCRYPTION_NOTAVAILABLE, "Encryption not available");
        }
        return locked(() -> {
            if (connection == null) {
                Connection opened = JDBC.createConnection(JDBC.PREFIX + path, new Properties());
                try {
                    SQLiteCollators.register(opened);
                } catch (java.sql.SQLException e) {
                    opened.close();
                    throw e;
                }
                connection = opened;
            }
            return true;
        });
    }

    @Override
    public int getVersion() {
        return locked(() -> {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("PRAGMA user_version")) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        });
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void beginTransaction() {
        lock.lock();
        try {
            if (transactionDepth == 0) {
                // Android's SQLiteDatabase.beginTransaction issues BEGIN EXCLUSIVE, but this
                // issues BEGIN IMMEDIATE. IMMEDIATE takes the write lock at once, yet in
                // rollback-journal mode it does not block readers on other connections.
                execSQL("BEGIN IMMEDIATE");
                levelFailed = false;
            }
            transactionDepth++;
            levelSuccessful = false;
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    @Override
    public void endTransaction() {
        try {
            levelFailed |= !levelSuccessful;
            levelSuccessful = false;
            if (--transactionDepth == 0) {
                execSQL(levelFailed ? "ROLLBACK" : "COMMIT");
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        // Android's SQLiteDatabase throws IllegalStateException when the thread holds no
        // transaction or the level is already marked successful. Here the flag is set with no
        // check and without taking the lock.
        levelSuccessful = true;
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        locked(() -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
            return null;
        });
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        locked(() -> {
            try (PreparedStatement statement = prepare(sql, bindArgs)) {
                statement.execute();
            }
            return null;
        });
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return locked(() -> {
            try (PreparedStatement statement = prepare(sql, selectionArgs);
                 ResultSet rs = statement.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new RowsCursor(rows);
            }
        });
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
    }

    /** Returns the new row id, or -1 when no row was inserted (e.g. ignored on conflict). */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_CLAUSES[conflictAlgorithm])
                .append(" INTO ").append(table).append(" (");
        List<Object> args = new ArrayList<>();
        if (values == null || values.size() == 0) {
            sql.append(nullColumnHack).append(") VALUES (NULL)");
        } else {
            for (Map.Entry<String, Object> value : values.valueSet()) {
                sql.append(args.isEmpty() ? "" : ",").append(value.getKey());
                args.add(value.getValue());
            }
            sql.append(") VALUES (?").append(",?".repeat(args.size() - 1)).append(')');
        }
        return locked(() -> {
            try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
                if (statement.executeUpdate() == 0) {
                    return -1L;
                }
            }
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT last_insert_rowid()")) {
                rows.next();
                return rows.getLong(1);
            }
        });
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Android's SQLiteDatabase.update throws IllegalArgumentException for null or empty
        // values. Here empty values leave SET with no columns, so SQLite rejects the statement and
        // locked rethrows that as an SQLException. Null values fail with a NullPointerException.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            sql.append(args.isEmpty() ? "" : ",").append(value.getKey()).append("=?");
            args.add(value.getValue());
        }
        return changeRows(sql, whereClause, whereArgs, args);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return changeRows(new StringBuilder("DELETE FROM ").append(table), whereClause, whereArgs, new ArrayList<>());
    }

    private int changeRows(StringBuilder sql, String whereClause, String[] whereArgs, List<Object> args) {
        if (whereClause != null && !whereClause.isEmpty()) {
            sql.append(" WHERE ").append(whereClause);
        }
        if (whereArgs != null) {
            args.addAll(Arrays.asList(whereArgs));
        }
        return locked(() -> {
            try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
                return statement.executeUpdate();
            }
        });
    }

    @Override
    public void close() {
        locked(() -> {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            return null;
        });
    }

    @Override
    public boolean supportEncryption() {
        return false;
    }

    /** Keys are only derived for encrypted databases, which this engine does not open. */
    @Override
    public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
        return null;
    }

    /** The rows of a query, read in full so that no statement stays open on the connection. */
    private static final class RowsCursor implements Cursor {
        private final List<Object[]> rows;
        private int position = -1;

        RowsCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        private Object value(int column) {
            Object value = rows.get(position)[column];
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        }

        @Override
        public boolean moveToNext() {
            if (position < rows.size()) {
                position++;
            }
            return position < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || position >= rows.size();
        }

        @Override
        public String getString(int column) {
            Object value = value(column);
            if (value instanceof byte[]) {
                return new String((byte[]) value, StandardCharsets.UTF_8);
            }
            return value == null ? null : value.toString();
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            Object value = value(column);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return value == null ? 0 : new BigDecimal(getString(column).trim()).longValue();
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public byte[] getBlob(int column) {
            Object value = value(column);
            if (value instanceof byte[] || value == null) {
                return (byte[]) value;
            }
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isNull(int column) {
            return rows.get(position)[column] == null;
        }
    }
}
