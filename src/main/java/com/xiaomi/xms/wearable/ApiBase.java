/*
 * Gives each Api subclass the process-wide ApiClient, looked up from the given context at
 * construction.
 */
package com.xiaomi.xms.wearable;

import android.content.Context;

/**
 * Base of every Api: all of them share the process's one ApiClient.
 */
public class ApiBase {
    public final ApiClient apiClient;

    public ApiBase(Context context) {
        this.apiClient = ApiClient.getInstance(context);
    }
}
