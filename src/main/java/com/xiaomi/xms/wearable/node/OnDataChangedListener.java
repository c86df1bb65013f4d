/*
 * Given to NodeApi.subscribe, it receives the item and its new Bundle.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Bundle;

public interface OnDataChangedListener {
    void onDataChanged(DataItem dataItem, Bundle data);
}
