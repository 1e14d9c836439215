/*
 * Drives LocalE2BService in Robolectric through its bound Messenger, using the install and send
 * helpers from LocalE2BServiceRun, and checks the id, error, backend and result in each reply
 * bundle. Each test gets a new service from the field initializer, and installModel writes a
 * sparse model file before any request that needs the engine. The tests cover the prompt text of a
 * good reply, recovery after several kinds of failure, and a request still queued when onDestroy
 * runs.
 */
package space.alvania.everweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static space.alvania.everweave.LocalE2BServiceRun.generate;
import static space.alvania.everweave.LocalE2BServiceRun.installModel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalE2BServiceTest {
    /**
     * The state is passed through as raw JSON, while the action, with its escaped quotes, must
     * come back re-encoded as a JSON string, as the two assertions of the first test expect.
     */
    private static final String REQUEST = "{\"state\":{\"hp\":7},\"action\":\"open the \\\"door\\\"\"}";

    private final LocalE2BService service =
            Robolectric.buildService(LocalE2BService.class).create().get();

    @Test
    public void repliesWithTheModelTextForThePromptOfStateAndAction() throws Exception {
        installModel(service, LocalE2BService.MODEL_BYTES);
        Bundle reply = generate(service, "turn-1", REQUEST);
        assertEquals("turn-1", reply.getString("id"));
        assertNull(reply.getString("error"));
        assertEquals("GPU only", reply.getString("backend"));
        String result = reply.getString("result");
        assertTrue(result, result.contains("STATE:\n{\"hp\":7}\n"));
        assertTrue(result, result.contains("SELECTED CHOICE:\n\"open the \\\"door\\\"\"\n"));
    }

    @Test
    public void answersEachFailureWithAnErrorAndKeepsAnswering() throws Exception {
        assertNotInstalled(generate(service, "missing", REQUEST));
        // A file one byte under MODEL_BYTES gets the same not-installed reply as no file at all.
        installModel(service, LocalE2BService.MODEL_BYTES - 1);
        assertNotInstalled(generate(service, "short", REQUEST));
        installModel(service, LocalE2BService.MODEL_BYTES);

        // A file where the GPU cache directory belongs stops the engine; the next request retries.
        File cache = new File(service.getCacheDir(), "e2b-gpu");
        assertTrue(cache.createNewFile());
        Bundle failed = generate(service, "no-engine", REQUEST);
        assertEquals("The GPU-only E2B backend could not initialize", failed.getString("error"));
        assertEquals("not loaded", failed.getString("backend"));
        assertTrue(cache.delete());

        // The first string is not JSON and the second has no action; each string also serves as
        // the request id, so the id must be echoed even on a parse failure.
        for (String bad : new String[] {"not json", "{\"state\":{}}"}) {
            Bundle reply = generate(service, bad, bad);
            assertEquals(bad, reply.getString("id"));
            assertNotNull(reply.getString("error"));
            assertNull(reply.getString("result"));
        }
        Bundle good = generate(service, "after", REQUEST);
        assertNull(good.getString("error"));
        assertEquals("GPU only", good.getString("backend"));
    }

    @Test
    public void finishesARequestStillQueuedWhenTheServiceIsDestroyed() throws Exception {
        installModel(service, LocalE2BService.MODEL_BYTES);
        // One good request runs first, so the queued request later meets the same setup that has
        // just worked.
        assertNull(generate(service, "load", REQUEST).getString("error"));
        // Holds the worker thread so that the next request waits in its queue during onDestroy.
        CountDownLatch destroyed = new CountDownLatch(1);
        // The latch is counted down only in afterSend, after onDestroy, so the queued request sits
        // behind this callback while the service is destroyed.
        new Messenger(service.onBind(new Intent())).send(Message.obtain(null, () -> {
            try {
                destroyed.await();
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }));
        Bundle queued = generate(service, "queued", REQUEST, () -> {
            service.onDestroy();
            destroyed.countDown();
        });
        assertNull(queued.getString("error"));
    }

    /**
     * Shared checks for a missing or short model file.
     */
    private static void assertNotInstalled(Bundle reply) {
        assertEquals("Local E2B model is not installed", reply.getString("error"));
        assertEquals("not loaded", reply.getString("backend"));
        assertNull(reply.getString("result"));
    }
}
