/*
 * Runs the builder end to end on an application jar assembled in a temporary folder and inspects
 * what it writes. classBytes and zip build the archive in memory, build places the classes in a
 * nested jar and calls main with folder, include and exclude options plus the test's own, and
 * endpoint looks one endpoint up by method name. One test checks the kept and instrumented copies
 * with the REST scan off; the other reads the Spring endpoints back from rest.json.
 */
package com.callarel.jacoco.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callarel.bridge.tools.json.JSONArray;
import com.callarel.bridge.tools.json.JSONObject;
import com.callarel.bridge.tools.json.JSONUtil;

import demo.builder.DemoController;
import demo.builder.excluded.Skipped;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallarelBuilderTest {

    @TempDir
    Path dir;

    static byte[] classBytes(Class<?> type) throws Exception {
        // The leading slash makes the resource name absolute, so the path is the class name with
        // dots turned into slashes.
        try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
            return bytes.toByteArray();
        }
    }

    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        // Taken after the try block, so closing the stream has already written the zip's central
        // directory; bytes read inside the block would not form a complete archive.
        return bytes.toByteArray();
    }

    /**
     * Runs the builder on an application jar whose classes sit in a nested jar.
     */
    File build(String options) throws Exception {
        Map<String, byte[]> inner = new HashMap<>();
        // Nested classes such as DemoController$UserForm are separate class files and are added
        // one by one.
        for (Class<?> type : new Class[]{DemoController.class, DemoController.UserForm.class, DemoController.Node.class, Skipped.class}) {
            inner.put(type.getName().replace('.', '/') + ".class", classBytes(type));
        }
        Map<String, byte[]> outer = new HashMap<>();
        // The classes sit only inside lib/inner.jar, so the scanner reaches them only by opening
        // the nested jar.
        outer.put("lib/inner.jar", zip(inner));
        File app = dir.resolve("app.jar").toFile();
        Files.write(app.toPath(), zip(outer));
        // The caller's options come last in the string; includes demo.builder.* together with
        // excludes demo.builder.excluded.* is what keeps Skipped out.
        CallarelBuilder.main(new String[]{app.getPath(), "includes=demo.builder.*,excludes=demo.builder.excluded.*,"
                + "classesFolder=" + dir.resolve("jacoco-classes") + ",sourcesFolder=" + dir.resolve("source-classes") + "," + options});
        return dir.resolve("source-classes").toFile();
    }

    @Test
    void includedClassesAreInstrumentedAndKeptAndExcludedOnesAreNot() throws Exception {
        File sources = build("restScan=false");
        byte[] original = classBytes(DemoController.class);
        // The kept copy is named by the dotted class name plus .class and must equal the original
        // bytes.
        assertArrayEquals(original, Files.readAllBytes(new File(sources, "demo.builder.DemoController.class").toPath()));
        // The instrumented copy is named by the dotted class name alone, without an extension.
        byte[] instrumented = Files.readAllBytes(dir.resolve("jacoco-classes/demo.builder.DemoController"));
        assertNotEquals(original.length, instrumented.length);
        // ISO-8859-1 turns each byte into one char, so the field name read by the instrumented
        // code can be searched for in the raw bytes.
        assertTrue(new String(instrumented, StandardCharsets.ISO_8859_1).contains("$callarelAccess"));
        assertFalse(new File(sources, "demo.builder.excluded.Skipped.class").exists());
        assertFalse(dir.resolve("jacoco-classes/demo.builder.excluded.Skipped").toFile().exists());
        assertFalse(new File(sources, "rest.json").exists());
    }

    static JSONObject endpoint(JSONArray endpoints, String methodName) {
        for (Object endpoint : endpoints) {
            if (methodName.equals(((JSONObject) endpoint).getStr("methodName"))) {
                return (JSONObject) endpoint;
            }
        }
        throw new AssertionError(methodName + " not in " + endpoints);
    }

    @Test
    void springControllersAreWrittenToRestJson() throws Exception {
        File sources = build("restScan=true,restScanPlugins=spring");
        // rest.json is keyed first by plugin, here spring, then by class name, each holding an
        // array of endpoints.
        JSONArray endpoints = JSONUtil.readJSONObject(new File(sources, "rest.json"), StandardCharsets.UTF_8)
                .getJSONObject("spring").getJSONArray("demo.builder.DemoController");
        // One endpoint per handler of DemoController: list, create, upload, root and nodes.
        assertEquals(5, endpoints.size());

        JSONObject list = endpoint(endpoints, "list");
        assertEquals("/api/users", list.getStr("url"));
        // getStr gives a JSON array back as its text, so lists are compared in that form.
        assertEquals("[\"GET\"]", list.getStr("requestMethods"));
        assertEquals("[\"X-A=1\"]", list.getStr("headers"));
        assertEquals("[\"listUsers\"]", list.getStr("names"));
        assertEquals("params", list.getStr("requestType"));
        assertEquals("(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", list.getStr("methodDesc"));
        assertTrue(list.getInt("methodLine") > 0);
        // the path variable is not a request parameter
        assertEquals("[{\"name\":\"q\",\"type\":\"String\",\"required\":true,\"body\":false,\"file\":false}]",
                list.getStr("requestParams"));

        JSONObject create = endpoint(endpoints, "create");
        // The request body makes the type raw, and its UserForm yields two fields, name and age.
        assertEquals("raw", create.getStr("requestType"));
        JSONObject body = create.getJSONArray("requestParams").getJSONObject(0);
        assertTrue(body.getBool("body"));
        assertEquals("object", body.getStr("type"));
        assertEquals(2, body.getJSONArray("params").size());

        JSONObject upload = endpoint(endpoints, "upload");
        assertEquals("/api/upload", upload.getStr("url"));
        assertEquals("form-data", upload.getStr("requestType"));
        assertEquals("file", upload.getJSONArray("requestParams").getJSONObject(0).getStr("type"));

        // "/" on the method adds nothing to the class path; an unannotated object gives its fields
        JSONObject root = endpoint(endpoints, "root");
        assertEquals("/api", root.getStr("url"));
        // method = RequestMethod.PUT on a plain RequestMapping is read as PUT.
        assertEquals("[\"PUT\"]", root.getStr("requestMethods"));
        assertEquals("x-www-form-urlencoded", root.getStr("requestType"));
        assertEquals("age", root.getJSONArray("requestParams").getJSONObject(1).getStr("name"));

        // paths given as path; arrays of files and of basic types; a field of its own class
        JSONObject nodes = endpoint(endpoints, "nodes");
        assertEquals("/api/nodes", nodes.getStr("url"));
        assertEquals("form-data", nodes.getStr("requestType"));
        StringBuilder params = new StringBuilder();
        for (Object param : nodes.getJSONArray("requestParams")) {
            JSONObject json = (JSONObject) param;
            params.append(json.getStr("name")).append(':').append(json.getStr("type")).append(':').append(json.getBool("required")).append(' ');
        }
        // Each part is name:type:required; the body comes first with an empty name and required
        // false, the arrays keep the element type with array appended, and required = false on s
        // gives false.
        assertEquals(":object:false files:file array:true tags:String array:true c:char:true s:Short:false ", params.toString());
        // Node declares name then parent, so index 1 is parent, itself typed object.
        JSONObject parent = nodes.getJSONArray("requestParams").getJSONObject(0).getJSONArray("params").getJSONObject(1);
        assertEquals("parent", parent.getStr("name"));
        assertEquals("object", parent.getStr("type"));
    }
}
