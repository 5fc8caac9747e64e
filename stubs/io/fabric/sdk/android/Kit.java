// Stand-in for Fabric's Kit (not served here): the type of the kits Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
