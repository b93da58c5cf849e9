// Stand-in for Fabric's Kit: Fabric only sets up the Twitter sign-in service, which cannot be
// reached from a JVM test run. A kit is what Fabric.with receives.
package io.fabric.sdk.android;

public abstract class Kit {
}
