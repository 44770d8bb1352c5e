/*
 * Tests of FileService: unsigned request is answered as unsigned.
 */
package eu.mc.sync.logic.services.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileServiceTest {

    @TempDir
    Path dir;

    @Test
    void unsignedRequestIsAnsweredAsUnsigned() throws Exception {
        File server = dir.resolve("server").toFile();
        // The proxy answers four methods by name; any other method returns false if it returns
        // boolean, and null otherwise.
        InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
            case "serverDirectory" -> server;
            // Both the data and the storage directory are the plug-in folder under the server
            // root.
            case "dataDirectory", "storageDirectory" -> new File(server, "plugins/McSync");
            case "getApiToken" -> "the-token";
            default -> method.getReturnType() == boolean.class ? (Object) false : null;
        };
        PlatformAdapter platform = (PlatformAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlatformAdapter.class}, handler);
        Gson gson = new Gson();
        List<byte[]> answers = new ArrayList<>();
        // fetch throws, so the test fails if the service tries to fetch this inline request;
        // answer collects every frame that is sent back.
        FileService service = new FileService(platform, gson, new FileService.Relay() {
            @Override public byte[] fetch(String requestId, long maxBytes) {
                throw new AssertionError("inline requests are not fetched");
            }
            @Override public void answer(String requestId, byte[] frame) {
                answers.add(frame);
            }
        });
        // The finally block stops the service even when an assertion fails.
        try {
            JsonObject header = new JsonObject();
            header.addProperty("op", "list");
            // A listing of the root that asks for a write grant and carries no signature.
            header.addProperty("grant", "write");
            header.addProperty("path", "");
            // The frame is encoded, then Base64-encoded, and handed over inline as a string.
            service.serve("r1", Base64.getEncoder().encodeToString(new FileFrame(header).encode(gson)));
            // The answer is read right after serve returns, so the test relies on this refusal
            // being answered before then.
            FileFrame answer = FileFrame.decode(answers.get(0), gson);
            assertEquals("unsigned", answer.string("error"));
            assertEquals(false, answer.flag("ok"));
        } finally {
            service.shutdown();
        }
    }
}
