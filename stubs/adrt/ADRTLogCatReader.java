// Stand-in for the on-device IDE's log reader, which hands an app's log to the IDE's debugger.
// That IDE is a host program not rebuilt here, so this stand-in only lets the app start.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String debuggerPackage) {
    }
}
