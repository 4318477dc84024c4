package net.brineza.helper;

import android.content.Context;

import org.qtproject.qt5.android.bindings.QtApplication;

public class VPlayApplication extends QtApplication {
    private static Context s_context;

    @Override
    public void onCreate() {
        super.onCreate();
        s_context = getApplicationContext();
    }

    public static Context getContext() {
        return s_context;
    }
}
