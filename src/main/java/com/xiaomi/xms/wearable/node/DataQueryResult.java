/*
 * Fields the query does not set keep their defaults, false and 0.
 */
package com.xiaomi.xms.wearable.node;

/**
 * Answer to a data item query; only the field of the queried item is set.
 */
public class DataQueryResult {
    public boolean isConnected;
    public boolean isCharging;
    public boolean isSleeping;
    public boolean isWearing;
    public int battery;
}
