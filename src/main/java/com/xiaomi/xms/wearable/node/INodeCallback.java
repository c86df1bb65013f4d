/*
 * Answers ICompanionService.getConnectedNodes with a list of Node objects, or with a failure
 * Status in onFailure. Stub attaches itself under its descriptor and is its own binder.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

import java.util.List;

/**
 * Binder callback with the nodes the companion service reports as connected.
 */
public interface INodeCallback extends IInterface {
    void onNodesConnected(List<Node> nodes);
    void onFailure(Status status);

    public static abstract class Stub extends Binder implements INodeCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.node.INodeCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
