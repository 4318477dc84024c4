// Stand-in for the Qt app's native side (its C++ code behind JNI, not part of this code): Robolectric
// shadow that hands the native callback of NativeObjectBridge to NativeSide.
package net.brineza.nativeside;

import net.brineza.nativeqml.dynamic.NativeObjectBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeObjectBridge.class)
public class ShadowNativeObjectBridge
{
    @Implementation
    protected static void methodInvoked(long nativePtr, long callbackId, Object result)
    {
        NativeSide.record("methodInvoked", nativePtr, callbackId, result);
    }
}
