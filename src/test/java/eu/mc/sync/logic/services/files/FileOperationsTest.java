/*
 * Tests of FileOperations: write with stale base is a conflict; secret is masked on read and kept
 * on write back; paths outside the sandbox or hidden are refused; folder ops list move copy and
 * delete; patch and upload in pieces; hello and roots show the plugins but not the own folder;
 * archive is made and read back.
 */
package eu.mc.sync.logic.services.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOperationsTest {

    @TempDir
    Path dir;

    private final Gson gson = new Gson();
    /**
     * The server root and the operations object are rebuilt before each test, so no test sees
     * another's files.
     */
    private Path server;
    private FileOperations operations;
    /**
     * Every call in this class runs as this one caller.
     */
    private final FileOperations.Caller writer = new FileOperations.Caller(true, "alex");

    @BeforeEach
    void setUp() throws IOException {
        server = Files.createDirectories(dir.resolve("server"));
        // The plug-in folder holds the settings file with mode=write and a config.yml with a
        // token; the tests expect this folder to stay hidden.
        Path data = Files.createDirectories(server.resolve("plugins/McSync"));
        Files.writeString(data.resolve("mc-sync-files.properties"), "mode=write\n");
        Files.writeString(data.resolve("config.yml"), "api:\n  token: abc\n");
        // Any problem reported while reading the settings file fails the test at once.
        FilesSettings.Source settings = new FilesSettings.Source(data.resolve("mc-sync-files.properties").toFile(), problem -> {
            throw new AssertionError(problem);
        });
        // The data folder is passed twice. The work folder lies outside the server root, the
        // message sink discards everything and the supplier always returns false.
        operations = new FileOperations(gson, settings, server.toFile(), data.toFile(), data.toFile(),
                dir.resolve("work").toFile(), message -> { }, () -> false, null);
    }

    /**
     * The fields become the JSON header, and op is added on top of them.
     */
    private FileFrame call(String op, Map<String, Object> fields, byte[] payload) {
        JsonObject header = gson.toJsonTree(fields).getAsJsonObject();
        header.addProperty("op", op);
        try {
            // Through the wire form, as a request arrives.
            return operations.handle(FileFrame.decode(new FileFrame(header, payload).encode(gson), gson), writer);
        } catch (FileAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Arguments alternate name and value. For example, call("read", "path", "a.txt", "version", t)
     * becomes {path: a.txt, version: t}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private FileFrame call(String op, Object... pairs) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put((String) pairs[i], pairs[i + 1]);
        }
        return call(op, fields, new byte[0]);
    }

    /**
     * A null error means the operation succeeded.
     */
    private static String error(FileFrame answer) {
        return answer.string("error");
    }

    private static byte[] body(FileFrame answer) throws IOException {
        // The payload is decompressed only when the answer marks its encoding as gzip.
        return "gzip".equals(answer.string("encoding"))
                ? new GZIPInputStream(new ByteArrayInputStream(answer.payload())).readAllBytes() : answer.payload();
    }

    @Test
    void writeWithStaleBaseIsAConflict() throws Exception {
        Files.writeString(server.resolve("motd.txt"), "one");
        // The hash from stat is the base a write must name to show which content it replaces.
        String base = call("stat", "path", "motd.txt").string("hash");
        Map<String, Object> fields = new HashMap<>(Map.of("path", "motd.txt", "base", base));
        // The base matches the current file, so the write goes through.
        assertNull(error(call("write", fields, "two".getBytes(StandardCharsets.UTF_8))));
        // The same base again is stale now: the file changed under it.
        FileFrame stale = call("write", fields, "three".getBytes(StandardCharsets.UTF_8));
        assertEquals("conflict", error(stale));
        // The stale write left the file as it was.
        assertEquals("two", Files.readString(server.resolve("motd.txt")));
        // The older content is kept and can be read back as a version.
        JsonArray versions = gson.fromJson(new String(body(call("history", "path", "motd.txt")), StandardCharsets.UTF_8), JsonArray.class);
        // History is an array of arrays. The first element's first value is a time, which read
        // takes as "version".
        long time = versions.get(0).getAsJsonArray().get(0).getAsLong();
        assertEquals("one", new String(body(call("read", "path", "motd.txt", "version", time)), StandardCharsets.UTF_8));
    }

    @Test
    void secretIsMaskedOnReadAndKeptOnWriteBack() throws Exception {
        Files.writeString(server.resolve("server.properties"), "motd=Hi\nrcon.password=hunter2\n");
        FileFrame read = call("read", "path", "server.properties");
        String shown = new String(body(read), StandardCharsets.UTF_8);
        // Only the value of rcon.password is replaced by the mask; motd is shown as stored.
        assertEquals("motd=Hi\nrcon.password=" + SecretFiles.MASK + "\n", shown);
        // stat and a write's answer give the size of the masked view, as read does.
        assertEquals(read.number("size", -1), call("stat", "path", "server.properties").number("size", -1));
        // Writing back the masked view, based on the hash that read returned.
        Map<String, Object> fields = new HashMap<>(Map.of("path", "server.properties", "base", read.string("hash")));
        byte[] edited = shown.replace("Hi", "Hello").getBytes(StandardCharsets.UTF_8);
        FileFrame written = call("write", fields, edited);
        assertNull(error(written));
        // The reported size is the length of the masked bytes that were sent.
        assertEquals(edited.length, written.number("size", -1));
        // The real secret survives because the masked value came back unchanged.
        assertEquals("motd=Hello\nrcon.password=hunter2\n", Files.readString(server.resolve("server.properties")));
        // A " #" inside quotes is part of the secret; only one after the closing quote starts a comment.
        Files.writeString(server.resolve("db.yml"), "password: \"abc #def\" # note\n");
        assertEquals("password: \"" + SecretFiles.MASK + "\" # note\n",
                new String(body(call("read", "path", "db.yml")), StandardCharsets.UTF_8));
    }

    @Test
    void pathsOutsideTheSandboxOrHiddenAreRefused() {
        assertEquals("forbidden", error(call("read", "path", "../outside.txt")));
        // world/../../.. resolves above the server root, so the listing is refused.
        assertEquals("forbidden", error(call("list", "path", "world/../../..")));
        // The plug-in's own folder, with its token, answers as if it were not there.
        assertEquals("not-found", error(call("read", "path", "plugins/McSync/config.yml")));
        // Deleting the hidden folder fails in the same way as a missing path, and the file stays
        // on disk.
        assertEquals("not-found", error(call("delete", "paths", new String[]{"plugins/McSync"})));
        assertTrue(Files.exists(server.resolve("plugins/McSync/config.yml")));
    }

    @Test
    void folderOpsListMoveCopyAndDelete() throws Exception {
        assertNull(error(call("mkdir", "path", "notes")));
        // A second mkdir of the same path reports "exists".
        assertEquals("exists", error(call("mkdir", "path", "notes")));
        call("write", Map.of("path", "notes/a.txt"), "A".getBytes(StandardCharsets.UTF_8));
        assertNull(error(call("rename", "from", "notes/a.txt", "to", "notes/b.txt")));
        // The whole folder is copied, including the renamed b.txt.
        assertNull(error(call("copy", "from", "notes", "to", "copy")));
        JsonArray listed = gson.fromJson(new String(body(call("list", "path", "copy")), StandardCharsets.UTF_8), JsonArray.class);
        // Each listing entry is an array whose first element is the name.
        assertEquals("b.txt", listed.get(0).getAsJsonArray().get(0).getAsString());
        // "b.t" matches both notes/b.txt and copy/b.txt, which makes 2 results.
        assertEquals(2, gson.fromJson(new String(body(call("search", "query", "b.t")), StandardCharsets.UTF_8), JsonArray.class).size());
        // One delete takes several paths at once.
        assertNull(error(call("delete", "paths", new String[]{"notes", "copy"})));
        assertFalse(Files.exists(server.resolve("notes")));
        // Code stays untouched unless the operator allows it.
        assertEquals("code", error(call("write", Map.of("path", "plugins/evil.jar"), new byte[]{'P', 'K', 3, 4})));
    }

    @Test
    void patchAndUploadInPieces() throws Exception {
        Files.writeString(server.resolve("a.txt"), "hello world");
        String base = call("stat", "path", "a.txt").string("hash");
        byte[] insert = "there".getBytes(StandardCharsets.UTF_8);
        String target = FileHashes.of("hello there".getBytes(StandardCharsets.UTF_8));
        // At offset 6 the patch deletes the 5 bytes "world" and inserts "there". The target is the
        // hash of the expected result, "hello there".
        Map<String, Object> patch = new HashMap<>(Map.of("path", "a.txt", "base", base, "at", 6, "del", 5, "target", target));
        assertNull(error(call("patch", patch, insert)));
        assertEquals("hello there", Files.readString(server.resolve("a.txt")));

        // The first piece carries 3 of the declared 6 bytes, and the answer returns an upload id.
        FileFrame first = call("upload", Map.of("path", "big.bin", "size", 6, "offset", 0), new byte[]{1, 2, 3});
        assertEquals(3, first.number("received", 0));
        Map<String, Object> next = Map.of("path", "big.bin", "size", 6, "offset", 3, "upload", first.string("upload"));
        // The second piece, at offset 3 with the same upload id, completes the file.
        assertNull(error(call("upload", next, new byte[]{4, 5, 6})));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Files.readAllBytes(server.resolve("big.bin")));
        // Once the upload is complete, no part file is left in the server root.
        assertEquals(0, server.toFile().list((folder, name) -> FileUploads.isPart(name)).length);
    }

    @Test
    void helloAndRootsShowThePluginsButNotTheOwnFolder() throws Exception {
        // hello reports the mode read from the settings file.
        assertEquals("write", call("hello").string("mode"));
        for (String name : new String[]{"Foo", "McSync"}) {
            // Two jars, each holding a plugin.yml, named Foo and McSync.
            try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(server.resolve("plugins/" + name + ".jar")))) {
                jar.putNextEntry(new ZipEntry("plugin.yml"));
                jar.write(("name: " + name + "\nversion: 1.0\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Only Foo gets a data folder.
        Files.createDirectories(server.resolve("plugins/Foo"));
        JsonArray groups = gson.fromJson(new String(body(call("roots")), StandardCharsets.UTF_8), JsonArray.class);
        // Group 1 lists plugins/Foo, and the plug-in's own folder is left out.
        assertEquals("[\"plugins/Foo\"]", groups.get(1).getAsJsonObject().get("paths").toString());
        assertEquals("[]", groups.get(2).getAsJsonObject().get("paths").toString());
    }

    @Test
    void archiveIsMadeAndReadBack() throws Exception {
        Files.createDirectories(server.resolve("config"));
        Files.writeString(server.resolve("config/mod.toml"), "token = \"s3cret\"\n");
        Files.writeString(server.resolve("config/readme.txt"), "hi");
        FileFrame made = call("archive", "paths", new String[]{"config"});
        // The token from the archive answer is what reads the zip back.
        FileFrame read = call("read", "archive", made.string("token"));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body(read)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("hi", entries.get("config/readme.txt"));
        // The secret in the toml file is masked inside the archive too.
        assertEquals("token = \"" + SecretFiles.MASK + "\"\n", entries.get("config/mod.toml"));
        call("discard", "token", made.string("token"));
        // Once discarded, the token no longer finds an archive.
        assertEquals("not-found", error(call("read", "archive", made.string("token"))));
    }
}
