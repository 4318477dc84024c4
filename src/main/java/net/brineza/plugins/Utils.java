package net.brineza.plugins;

import android.util.Log;

public class Utils {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
