/*
 * Stand-in for Fabric's Kit (Fabric is not available here).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
