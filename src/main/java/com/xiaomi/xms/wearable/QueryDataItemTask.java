/*
 * Queries the current value of one data item on a node and converts the service's reply into a
 * DataQueryResult. The reply carries the item and a Bundle. onResult picks the one result field
 * that matches the item's type and reads it from the Bundle under a fixed key. Failure statuses
 * become exceptions, with a generic one as fallback.
 */
package com.xiaomi.xms.wearable;

import android.os.Bundle;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.DataQueryResult;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class QueryDataItemTask extends TaskWork<DataQueryResult> {

    public final ApiClient client;
    public final String nodeId;
    public final DataItem dataItem;

    public QueryDataItemTask(ApiClient client, String nodeId, DataItem dataItem) {
        this.client = client;
        this.nodeId = nodeId;
        this.dataItem = dataItem;
    }

    @Override
    public void doWork() {
        this.client.service.queryData(this.nodeId, this.dataItem, new QueryDataItemCallback());
    }

    public class QueryDataItemCallback extends IDataCallback.Stub {

        @Override
        public void onResult(DataItem item, Bundle bundle) {
            // Only one field is filled per reply; the others keep whatever defaults
            // DataQueryResult gives them.
            DataQueryResult dataQueryResult = new DataQueryResult();
            if(item.getType() == DataItem.ITEM_CONNECTION.getType()) {
                // Connection status is an int, not a boolean: 1 means connected, and any other
                // value gives false, as does a missing key through the default 0.
                dataQueryResult.isConnected = bundle.getInt("connection_status", 0) == 1;
            } else if(item.getType() == DataItem.ITEM_CHARGING.getType()) {
                dataQueryResult.isCharging = bundle.getBoolean("charging_status");
            } else if(item.getType() == DataItem.ITEM_SLEEP.getType()) {
                dataQueryResult.isSleeping = bundle.getBoolean("sleep_status");
            } else if(item.getType() == DataItem.ITEM_WEARING.getType()) {
                dataQueryResult.isWearing = bundle.getBoolean("wearing_status");
            } else if(item.getType() == DataItem.ITEM_BATTERY.getType()) {
                // Bundle.getInt and getBoolean return 0 and false for a missing key, so an absent
                // value looks the same as a real zero or false.
                dataQueryResult.battery = bundle.getInt("battery_status");
            }
            // An item whose type matches none of the branches still completes with an unfilled
            // DataQueryResult rather than an error.
            completionSource.setResult(dataQueryResult);
        }

        @Override
        public void onFailure(Status status) {
            Exception exception = ExceptionUtil.convertStatusToException(status);
            if(exception != null) {
                completionSource.setException(exception);
            } else {
                completionSource.setException(new Exception("query failed"));
            }
        }
    }
}
