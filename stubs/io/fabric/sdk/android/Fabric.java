// Stand-in for Fabric (io.fabric.sdk.android), which is not served here. Keeps the kits it was
// started with so they can be looked up, and logs the start to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;
    private final List<Object> kits;

    private Fabric(List<Object> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        // Every call replaces the kits, while in the library only the first call to with() sets
        // Fabric up.
        singleton = new Fabric(new ArrayList<>(Arrays.asList(kits)));
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return singleton;
    }

    public static <T> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric == null) return null;
        for (Object kit : fabric.kits) if (type.isInstance(kit)) return type.cast(kit);
        return null;
    }
}
