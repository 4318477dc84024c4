// Stand-in for the Qt app's native side (its C++ code behind JNI, not part of this code): Robolectric
// shadow that runs the JS function registered in NativeSide under the wrapper's pointer.
package net.brineza.nativeside;

import net.brineza.nativeqml.dynamic.JsFunctionWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JsFunctionWrapper.class)
public class ShadowJsFunctionWrapper
{
    @Implementation
    protected static Object callFunction(long nativePtr, Object[] args)
    {
        NativeSide.record("callFunction", nativePtr, args);
        return NativeSide.jsFunctions.get(nativePtr).apply(args);
    }
}
