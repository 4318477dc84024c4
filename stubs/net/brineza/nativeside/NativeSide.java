// Stand-in for the Qt app's native side (its C++ code behind JNI, not part of this code): Robolectric
// shadows hand each call of a native method here. Every call is recorded with its arguments and printed;
// JS functions are the ones registered under their pointers.
package net.brineza.nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class NativeSide
{
    /** One call from Java to the native side. */
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }
    }

    public static final List<Call> calls = new ArrayList<Call>();
    public static final Map<Long, Function<Object[], Object>> jsFunctions = new ConcurrentHashMap<Long, Function<Object[], Object>>();

    static void record(String name, Object... args)
    {
        synchronized (calls) {
            calls.add(new Call(name, args));
        }
        System.out.println("native side <- " + name + Arrays.deepToString(args));
    }

    /** The arguments of the latest call of that name, or null when there was none. */
    public static Object[] last(String name)
    {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).name.equals(name)) {
                    return calls.get(i).args;
                }
            }
        }
        return null;
    }
}
