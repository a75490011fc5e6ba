// Stand-in for the hybrid runtime's Application (io.dcloud), which can't be had here: the runtime
// starts itself in onCreate; this stand-in only logs that it was started.
package io.dcloud.application;

import android.app.Application;
import android.util.Log;

public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("DCloudApplication", "runtime started");
    }
}
