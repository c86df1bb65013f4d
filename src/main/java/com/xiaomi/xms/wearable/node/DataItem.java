/*
 * Wraps an int type, and the five constants give types 1 to 5.
 */
package com.xiaomi.xms.wearable.node;

/**
 * A status of the band that can be queried and subscribed to, told apart by its type.
 */
public class DataItem {
    public static final DataItem ITEM_CONNECTION = new DataItem(1);
    public static final DataItem ITEM_CHARGING = new DataItem(2);
    public static final DataItem ITEM_SLEEP = new DataItem(3);
    public static final DataItem ITEM_WEARING = new DataItem(4);
    public static final DataItem ITEM_BATTERY = new DataItem(5);

    private final int type;

    /**
     * Any int is accepted and equals is not overridden, so two items with the same type are
     * different objects; compare their getType values instead.
     */
    public DataItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
