package com.dorbefen.locationmanager.data;

/**
 * A query on the log store: every entry, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getOrderBy() {
        return "timestamp ASC, id ASC";
    }
}
