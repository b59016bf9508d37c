package com.dorbefen.locationmanager.data;

/**
 * Which log records to read: all of them, oldest first.
 */
public class SQLQuery {
    /**
     * The only order; create() always uses it.
     */
    private static final String ORDER_ASC = "ASC";

    private final String order;

    private SQLQuery(String order) {
        this.order = order;
    }

    /**
     * Always ascending.
     */
    public static SQLQuery create() {
        return new SQLQuery(ORDER_ASC);
    }

    public String getOrder() {
        return order;
    }
}
