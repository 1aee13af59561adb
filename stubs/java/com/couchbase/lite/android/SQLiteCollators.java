// Stand-in for Couchbase Lite's Android binding (couchbase-lite-android), running the served
// couchbase-lite-java-core on sqlite-jdbc instead of the binding's native SQLite library.
package com.couchbase.lite.android;

import com.couchbase.lite.Manager;
import com.couchbase.lite.storage.SQLiteJsonCollator;

import org.sqlite.Collation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The collations java-core's SQL names: JSON, JSON_ASCII and JSON_RAW for view keys, REVID for revision ids.
 * java-core registers them through native code (SQLiteJsonCollator.register / SQLiteRevCollator.register);
 * here they are Java, and Unicode string order is java-core's own SQLiteJsonCollator.compareStringsUnicode.
 */
final class SQLiteCollators {

    private static final int UNICODE = 0;
    private static final int ASCII = 1;
    private static final int RAW = 2;

    // Value types, and their order. JSON/JSON_ASCII: CouchDB view collation, null < false < true < numbers
    // < strings < arrays < objects. JSON_RAW: CouchDB raw (Erlang term) order, numbers < false < null < true
    // < objects < arrays < strings, strings by code unit.
    private static final int NULL = 0, FALSE = 1, TRUE = 2, NUMBER = 3, STRING = 4, ARRAY = 5, OBJECT = 6;
    private static final int[] VIEW_ORDER = {0, 1, 2, 3, 4, 5, 6};
    private static final int[] RAW_ORDER = {2, 1, 3, 0, 6, 5, 4};

    private SQLiteCollators() {
    }

    static void register(Connection connection) throws SQLException {
        Collation.create(connection, "JSON", new JsonCollation(UNICODE));
        Collation.create(connection, "JSON_ASCII", new JsonCollation(ASCII));
        Collation.create(connection, "JSON_RAW", new JsonCollation(RAW));
        Collation.create(connection, "REVID", new Collation() {
            @Override
            protected int xCompare(String revId1, String revId2) {
                return compareRevIds(revId1, revId2);
            }
        });
    }

    private static final class JsonCollation extends Collation {
        private final int mode;

        JsonCollation(int mode) {
            this.mode = mode;
        }

        @Override
        protected int xCompare(String json1, String json2) {
            if (json1.equals(json2)) {
                return 0;
            }
            try {
                return compareValues(mode, Manager.getObjectMapper().readValue(json1, Object.class),
                        Manager.getObjectMapper().readValue(json2, Object.class));
            } catch (IOException e) {
                return json1.compareTo(json2);
            }
        }
    }

    private static int typeOf(Object value) {
        if (value == null) {
            return NULL;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? TRUE : FALSE;
        } else if (value instanceof Number) {
            return NUMBER;
        } else if (value instanceof String) {
            return STRING;
        }
        return value instanceof List ? ARRAY : OBJECT;
    }

    private static int compareValues(int mode, Object value1, Object value2) {
        int type1 = typeOf(value1);
        int type2 = typeOf(value2);
        if (type1 != type2) {
            int[] order = mode == RAW ? RAW_ORDER : VIEW_ORDER;
            return Integer.compare(order[type1], order[type2]);
        }
        switch (type1) {
            case NUMBER:
                return Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
            case STRING:
                return mode == UNICODE ? SQLiteJsonCollator.compareStringsUnicode((String) value1, (String) value2)
                        : ((String) value1).compareTo((String) value2);
            case ARRAY: {
                List<?> list1 = (List<?>) value1;
                List<?> list2 = (List<?>) value2;
                for (int i = 0; i < list1.size() && i < list2.size(); i++) {
                    int result = compareValues(mode, list1.get(i), list2.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(list1.size(), list2.size());
            }
            case OBJECT: {
                Iterator<? extends Map.Entry<?, ?>> entries1 = ((Map<?, ?>) value1).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> entries2 = ((Map<?, ?>) value2).entrySet().iterator();
                while (entries1.hasNext() && entries2.hasNext()) {
                    Map.Entry<?, ?> entry1 = entries1.next();
                    Map.Entry<?, ?> entry2 = entries2.next();
                    int result = compareValues(mode, entry1.getKey(), entry2.getKey());
                    if (result == 0) {
                        result = compareValues(mode, entry1.getValue(), entry2.getValue());
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return Boolean.compare(entries1.hasNext(), entries2.hasNext());
            }
            default:
                return 0;
        }
    }

    /** Revision ids "generation-digest": by generation number, then digest; anything else as plain text. */
    private static int compareRevIds(String revId1, String revId2) {
        int dash1 = revId1.indexOf('-');
        int dash2 = revId2.indexOf('-');
        if (dash1 > 0 && dash2 > 0) {
            try {
                int result = Long.compare(Long.parseLong(revId1.substring(0, dash1)),
                        Long.parseLong(revId2.substring(0, dash2)));
                return result != 0 ? result : revId1.substring(dash1 + 1).compareTo(revId2.substring(dash2 + 1));
            } catch (NumberFormatException e) {
                // not a revision id: compared as text below
            }
        }
        return revId1.compareTo(revId2);
    }
}
