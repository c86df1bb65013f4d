/*
 * Holds an id and a name, both final and set only by the constructor.
 */
package com.xiaomi.xms.wearable.node;

/**
 * A device connected to the companion service.
 */
public class Node {
    public final String id;
    public final String name;

    public Node(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
