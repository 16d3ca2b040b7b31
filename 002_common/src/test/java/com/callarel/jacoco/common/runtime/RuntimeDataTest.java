/*
 * Checks per-name recording through real instrumented code: fixture types are read from the
 * classpath, their class file version byte rewritten, then instrumented with the field runtime on
 * Holder and defined in fresh loaders. RuntimeData reads the static user field as the current
 * name, so setting user before each call picks the store that call lands in. collect turns what
 * RuntimeData.collect emits into T/F strings by short class name.
 */
package com.callarel.jacoco.common.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callarel.jacoco.common.instr.CallarelInstrumenter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.junit.jupiter.api.Test;

class RuntimeDataTest {

    /**
     * Stands where java.lang.UnknownError stands in the agent: the class holding the data field.
     */
    public static class Holder {
        /**
         * Must carry the ACCESS_FIELD_NAME name, since startup and the generated accessor both use
         * it on the class given to the runtime.
         */
        public static Object $callarelAccess;
    }

    /**
     * Three probes, one per method with the implicit constructor first, so a call to a alone shows
     * as FTF.
     */
    public static class Target {
        static int count;

        public static void a() {
            count++;
        }

        public static void b() {
            count--;
        }
    }

    public interface Greeter {
        static int a() {
            return 1;
        }

        static int b() {
            return 2;
        }
    }

    public interface Consts {
        Object VALUE = new Object();
    }

    static String user;

    /**
     * A fresh loader per define lets Target be defined twice, at versions 52 and 55, since one
     * loader defines a name only once; the parent resolves Holder to the very class startup
     * filled.
     */
    static class Loader extends ClassLoader {
        Loader() {
            super(RuntimeDataTest.class.getClassLoader());
        }

        Class<?> define(Class<?> type, int version) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
                for (int b; (b = in.read()) >= 0; ) {
                    bytes.write(b);
                }
            }
            byte[] source = bytes.toByteArray();
            // Byte 7 is the low byte of the class file major version: 52 is Java 8, 55 is Java 11.
            source[7] = (byte) version;
            byte[] instrumented = new CallarelInstrumenter(new CallarelModifiedSystemClassRuntime(Holder.class))
                    .instrument(source, type.getName());
            return defineClass(type.getName(), instrumented, 0, instrumented.length);
        }
    }

    /**
     * Probes by class and class file version, as "FTF", of what collect gives for the name.
     */
    static Map<String, String> collect(RuntimeData data, String name, boolean reset) {
        ExecutionDataStore store = new ExecutionDataStore();
        data.collect(store, info -> { }, name, reset);
        Map<String, String> result = new TreeMap<>();
        for (ExecutionData execution : store.getContents()) {
            StringBuilder probes = new StringBuilder();
            for (boolean probe : execution.getProbes()) {
                probes.append(probe ? 'T' : 'F');
            }
            // Stripping up to the last $ turns RuntimeDataTest$Target into Target; both Target
            // copies have different bytes, so different ids, and their probe strings are joined by
            // a comma.
            result.merge(execution.getName().replaceAll(".*\\$", ""), probes.toString(), (x, y) -> x + "," + y);
        }
        return result;
    }

    @Test
    void eachCallIsRecordedUnderTheStoreNameCurrentAtThatCall() throws Exception {
        RuntimeData data = new RuntimeData(() -> user);
        new CallarelModifiedSystemClassRuntime(Holder.class).startup(data);
        // class field (Java 8 class), condy (Java 11 class), interface field and local strategies
        Class<?> target = new Loader().define(Target.class, 52);
        Class<?> condyTarget = new Loader().define(Target.class, 55);
        Class<?> greeter = new Loader().define(Greeter.class, 52);
        Class<?> consts = new Loader().define(Consts.class, 52);

        // alice calls a, bob calls b, and the null user calls b and touches Consts, which lands
        // under DEFAULT_NAME.
        for (String name : new String[]{"alice", "bob", null}) {
            user = name;
            String method = "alice".equals(name) ? "a" : "b";
            target.getMethod(method).invoke(null);
            condyTarget.getMethod(method).invoke(null);
            greeter.getMethod(method).invoke(null);
            if (name == null) {
                consts.getField("VALUE").get(null);
            }
        }

        Map<String, String> alice = collect(data, "alice", false);
        assertEquals("FTF,FTF", alice.get("Target"));
        assertEquals("TF", alice.get("Greeter"));
        assertEquals("FFT,FFT", collect(data, "bob", false).get("Target"));
        Map<String, String> fallback = collect(data, StoreNameServiceImpl.DEFAULT_NAME, false);
        assertEquals("FT", fallback.get("Greeter"));
        assertEquals("T", fallback.get("Consts"));
        // Merging all names ORs alice's FTF with the FFT of bob and of the default name, giving
        // FTT; Greeter's TF and FT give TT; reset is true here.
        Map<String, String> merged = collect(data, null, true);
        assertEquals("FTT,FTT", merged.get("Target"));
        assertEquals("TT", merged.get("Greeter"));
        // The reset zeroes probes but keeps entries, so Target still appears, now as FFF.
        assertEquals("FFF,FFF", collect(data, "alice", false).get("Target"));
    }

    @Test
    void resetClearsOnlyTheNamedStore() throws Exception {
        RuntimeData data = new RuntimeData(() -> user);
        user = "alice";
        data.getExecutionData(1L, "X", 1).getProbes()[0] = true;
        user = "bob";
        data.getExecutionData(1L, "X", 1).getProbes()[0] = true;
        data.reset("alice");
        assertEquals("F", collect(data, "alice", false).get("X"));
        assertEquals("T", collect(data, "bob", false).get("X"));
        data.reset(null);
        assertEquals("F", collect(data, "bob", false).get("X"));
    }
}
