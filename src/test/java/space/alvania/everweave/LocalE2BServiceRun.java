package space.alvania.everweave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs LocalE2BService in Robolectric as the app binds it, with a blank placeholder
 * where the model belongs, sends the request given as -Drequest once and prints the reply.
 * Surefire's default includes don't match its name, so only -Dtest=LocalE2BServiceRun runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalE2BServiceRun {
    @Test
    public void run() throws Exception {
        LocalE2BService service = Robolectric.buildService(LocalE2BService.class).create().get();
        installModel(service, LocalE2BService.MODEL_BYTES);
        Bundle reply = generate(service, "run", System.getProperty("request", ""));
        System.out.println("id: " + reply.getString("id"));
        System.out.println("backend: " + reply.getString("backend"));
        System.out.println("error: " + reply.getString("error"));
        System.out.println("result: " + reply.getString("result"));
    }

    /** Puts a sparse file of the given length where the service looks for the model. */
    static void installModel(Context context, long bytes) throws Exception {
        File model = new File(context.getFilesDir(), LocalE2BService.MODEL_FILE);
        try (RandomAccessFile file = new RandomAccessFile(model, "rw")) {
            file.setLength(bytes);
        }
    }

    /** Sends MSG_GENERATE through the bound Messenger and waits for the MSG_RESULT reply. */
    static Bundle generate(LocalE2BService service, String id, String request) throws Exception {
        return generate(service, id, request, () -> {});
    }

    /** As above, running afterSend once the request is queued and before waiting for the reply. */
    static Bundle generate(LocalE2BService service, String id, String request, Runnable afterSend)
            throws Exception {
        BlockingQueue<Bundle> replies = new LinkedBlockingQueue<>();
        HandlerThread client = new HandlerThread("client");
        client.start();
        try {
            Message message = Message.obtain(null, LocalE2BService.MSG_GENERATE);
            message.replyTo = new Messenger(new Handler(client.getLooper(),
                    reply -> reply.what == LocalE2BService.MSG_RESULT && replies.add(reply.getData())));
            Bundle data = new Bundle();
            data.putString("id", id);
            data.putString("request", request);
            message.setData(data);
            new Messenger(service.onBind(new Intent())).send(message);
            afterSend.run();
            Bundle reply = replies.poll(30, TimeUnit.SECONDS);
            if (reply == null) throw new AssertionError("No reply to " + id);
            return reply;
        } finally {
            client.quitSafely();
        }
    }
}
