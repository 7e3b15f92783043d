// Stand-in for the Fabric SDK (crash-reporting service, not served): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
