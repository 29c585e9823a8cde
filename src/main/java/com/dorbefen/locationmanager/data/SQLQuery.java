package com.dorbefen.locationmanager.data;

/**
 * A query on the log store: by default every entry, oldest first.
 */
public class SQLQuery {
    private long start = 0;
    private long end = Long.MAX_VALUE;

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getSelection() {
        return "timestamp BETWEEN ? AND ?";
    }

    public String[] getSelectionArgs() {
        return new String[] {String.valueOf(start), String.valueOf(end)};
    }

    public String getOrderBy() {
        return "timestamp ASC, id ASC";
    }
}
