/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android): a component handed to Fabric.with. The real
 * SDK cannot be had here.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
