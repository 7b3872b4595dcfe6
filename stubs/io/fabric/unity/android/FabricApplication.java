// Stand-in for the Fabric SDK's Unity application class, which starts the crash-report service;
// here there is no service to start.
package io.fabric.unity.android;

import android.app.Application;

public class FabricApplication extends Application
{
}
