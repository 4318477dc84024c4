/*
 * Checks NativeObjectBridge, which wraps an object or a class under an id and lets the native side
 * call methods, construct instances and read or write fields by name. Loose values such as
 * doubles, strings, lists, maps and JsFunctionWrapper are converted to the Java parameter types.
 * Results of invokeMethod and newInstance come back as methodInvoked calls keyed by callback id,
 * and are null when no member fits or the call throws. Functions registered in
 * NativeSide.jsFunctions stand in for interfaces such as Comparator, Runnable and TextWatcher.
 */
package net.brineza.nativeqml.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brineza.AppTest;
import net.brineza.nativeside.NativeSide;

import org.junit.Test;

public class NativeObjectBridgeTest extends AppTest {
    /**
     * Values passed as the thread argument of invokeMethod and newInstance.
     */
    private static final int CURRENT = 0, UI = 1, BACKGROUND = 2;

    public static class Counter {
        /**
         * Target for the static field checks; being static, it keeps its value across tests in the
         * same JVM.
         */
        public static int count;
    }

    /** The result that methodInvoked reported for the callback id. */
    private static Object result(long callbackId) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, since results for the UI and background
        // threads arrive later; the list is read under its lock so appends from other threads do
        // not interfere.
        for (int wait = 0; wait < 500; wait++) {
            synchronized (NativeSide.calls) {
                for (NativeSide.Call call : NativeSide.calls) {
                    // callbackId is boxed to a Long, so it matches only a recorded id that is also
                    // a Long.
                    if (call.name.equals("methodInvoked") && call.args[1].equals(callbackId)) {
                        return call.args[2];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no methodInvoked for " + callbackId);
    }

    @Test
    public void invokesMethodsWithConvertedParameters() throws Exception {
        NativeObjectBridge text = new NativeObjectBridge(1, new StringBuilder("abc"));
        // A single non-list argument counts as one parameter, and 1.0 is narrowed to the int
        // index, giving 'b'.
        text.invokeMethod("charAt", 1.0, CURRENT, 10, false);
        assertEquals('b', result(10));
        text.invokeMethod("append", "d", UI, 11, false);
        assertEquals("abcd", result(11).toString());
        text.invokeMethod("length", Collections.emptyList(), BACKGROUND, 12, false);
        assertEquals(4, result(12));

        NativeObjectBridge arrays = new NativeObjectBridge(2, Arrays.class);
        // The outer list is the parameter list, and the inner list fills the varargs array of
        // asList.
        arrays.invokeMethod("asList", Collections.singletonList(Arrays.asList("x", "y")), CURRENT, 13, true);
        assertEquals(Arrays.asList("x", "y"), result(13));
        // On a class target, methods of Class itself are found as well.
        arrays.invokeMethod("getSimpleName", Collections.emptyList(), CURRENT, 14, false);
        assertEquals("Arrays", result(14));

        // An unknown name, an argument that cannot convert, and an index that makes charAt throw
        // each report null.
        text.invokeMethod("noSuchMethod", 1, CURRENT, 15, false);
        text.invokeMethod("charAt", "x", CURRENT, 16, false);
        text.invokeMethod("charAt", 99, CURRENT, 17, false);
        assertNull(result(15));
        assertNull(result(16));
        assertNull(result(17));
    }

    @Test
    public void createsInstances() throws Exception {
        NativeObjectBridge points = new NativeObjectBridge(3, Point.class);
        // Doubles 1.0 and 2.0 convert to the int constructor parameters; strings match no
        // constructor, and a bridge around an instance rather than a class cannot construct.
        points.newInstance(Arrays.asList(1.0, 2.0), CURRENT, 20);
        assertEquals(new Point(1, 2), result(20));
        points.newInstance(Arrays.asList("a", "b"), CURRENT, 21);
        assertNull(result(21));
        new NativeObjectBridge(8, new Point()).newInstance(Collections.emptyList(), CURRENT, 22);
        assertNull(result(22));
    }

    @Test
    public void readsAndWritesFields() {
        Point point = new Point(1, 2);
        NativeObjectBridge bridge = new NativeObjectBridge(4, point);
        assertEquals(1, bridge.getField("x"));
        // 7.0 is narrowed into the int field, while a string that cannot convert leaves x
        // unchanged.
        bridge.setField("y", 7.0);
        bridge.setField("x", "text");
        assertEquals(new Point(1, 7), point);

        NativeObjectBridge counter = new NativeObjectBridge(5, Counter.class);
        // 3L is stored as int 3 and the boolean is ignored; a bridge around an instance returns
        // null for a static field.
        counter.setStaticField("count", 3L);
        counter.setStaticField("count", true);
        assertEquals(3, counter.getStaticField("count"));
        assertNull(new NativeObjectBridge(6, point).getStaticField("count"));
    }

    @Test
    public void jsFunctionsServeAsInterfaces() throws Exception {
        // The function's double result serves as the Comparator's int, and comparing the second
        // argument to the first sorts the list descending.
        NativeSide.jsFunctions.put(30L, args -> ((Comparable<Object>) args[1]).compareTo(args[0]) * 1.0);
        List<String> list = new ArrayList<>(Arrays.asList("b", "c", "a"));
        new NativeObjectBridge(7, Collections.class).invokeMethod("sort", Arrays.asList(list, new JsFunctionWrapper(30)), CURRENT, 40, true);
        assertEquals(Arrays.asList("c", "b", "a"), list);

        List<Object> seen = new ArrayList<>();
        NativeSide.jsFunctions.put(31L, args -> seen.add("run"));
        // The wrapper acts as a Runnable, and it has already run when invokeMethod returns.
        new NativeObjectBridge(8, activity).invokeMethod("runOnUiThread", new JsFunctionWrapper(31), CURRENT, 41, false);
        assertEquals(Collections.singletonList("run"), seen);

        EditText editText = new EditText(activity);
        NativeSide.jsFunctions.put(32L, args -> seen.add("after " + args[0]));
        NativeSide.jsFunctions.put(33L, args -> seen.add("changed " + args[0]));
        // A map acts as a listener: entries whose key names an interface method and whose value is
        // a function implement that method, other entries are ignored, and methods without an
        // entry do nothing.
        Map<String, Object> watcher = new HashMap<>();
        watcher.put("afterTextChanged", new JsFunctionWrapper(32));
        watcher.put("onTextChanged", new JsFunctionWrapper(33));
        watcher.put("ignored", "not a function");
        new NativeObjectBridge(9, editText).invokeMethod("addTextChangedListener", watcher, CURRENT, 42, false);
        assertNotNull(NativeSide.last("methodInvoked"));
        editText.setText("hi");
        // setText fires onTextChanged before afterTextChanged, each with the new text as its first
        // argument.
        assertEquals(Arrays.asList("run", "changed hi", "after hi"), seen);
    }
}
