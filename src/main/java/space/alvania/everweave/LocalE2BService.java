/*
 * Runs on-device text generation for a bound client over Messenger messages. Each MSG_GENERATE
 * message carries an id and a request JSON string and is handled on one HandlerThread, which owns
 * the lazily created Engine. A request checks the model file, loads the engine once, builds a
 * prompt from the request, and runs it in a fresh Conversation. The service then replies with
 * MSG_RESULT carrying the same id, the raw output or an error text, and the backend label.
 */
package space.alvania.everweave;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.ai.edge.litertlm.Backend;
import com.google.ai.edge.litertlm.Conversation;
import com.google.ai.edge.litertlm.ConversationConfig;
import com.google.ai.edge.litertlm.Engine;
import com.google.ai.edge.litertlm.EngineConfig;

import java.io.File;

import org.json.JSONObject;

public final class LocalE2BService extends Service {
    public static final String MODEL_FILE = "gemma-4-E2B-it.litertlm";
    /**
     * The model must sit in getFilesDir() under MODEL_FILE with exactly this length, or every
     * request fails as not installed.
     */
    public static final long MODEL_BYTES = 2_588_147_712L;
    public static final int MSG_GENERATE = 1;
    public static final int MSG_RESULT = 2;

    private Messenger messenger;
    private HandlerThread workerThread;
    /**
     * Created and used only on the worker thread, then reused for all later requests.
     */
    private Engine engine;
    /**
     * Stays "not loaded" until an engine initializes, and is sent with every reply, errors
     * included.
     */
    private String activeBackend = "not loaded";

    @Override
    public void onCreate() {
        super.onCreate();
        // One looper thread runs requests one after another, so the engine is never used by two
        // requests at once.
        workerThread = new HandlerThread("everweave-e2b");
        workerThread.start();
        messenger = new Messenger(new Handler(workerThread.getLooper(), this::handleMessage));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message message) {
        // Any other message code is left unhandled and gets no reply.
        if (message.what != MSG_GENERATE) return false;
        Bundle data = message.getData();
        // A missing id or request becomes "", and an empty request then fails to parse in
        // buildPrompt and comes back as an error reply.
        String id = data.getString("id", "");
        String requestJson = data.getString("request", "");
        Messenger replyTo = message.replyTo;
        try {
            File model = new File(getFilesDir(), MODEL_FILE);
            // Checking the length before ensureEngine keeps a file of any other size from ever
            // being loaded.
            if (!model.isFile() || model.length() != MODEL_BYTES) {
                throw new IllegalStateException("Local E2B model is not installed");
            }
            ensureEngine(model);
            String prompt = buildPrompt(requestJson);
            // A new conversation per request carries no history, so continuity comes only from the
            // state placed in the prompt.
            Conversation conversation = engine.createConversation(new ConversationConfig());
            String raw;
            try {
                raw = conversation.sendMessage(prompt).toString();
            } finally {
                conversation.close();
            }
            reply(replyTo, id, raw, null, activeBackend);
        } catch (Throwable error) {
            reply(replyTo, id, null, safeMessage(error), activeBackend);
        }
        return true;
    }

    private void ensureEngine(File model) throws Exception {
        // A failed setup leaves engine null, so the next request tries again.
        if (engine != null) return;
        // The two arrays are read by the same index, and with one entry the loop runs once.
        Backend[] accelerators = {new Backend.GPU()};
        String[] names = {"GPU only"};
        Throwable lastFailure = null;
        for (int index = 0; index < accelerators.length; index++) {
            Engine candidate = null;
            try {
                File cacheDirectory = new File(getCacheDir(), "e2b-gpu");
                // A directory failure is thrown inside the try, so it is recorded as lastFailure
                // like an engine failure.
                if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
                    throw new IllegalStateException("Could not create the GPU cache directory");
                }
                candidate = new Engine(new EngineConfig(
                        model.getAbsolutePath(),
                        accelerators[index],
                        null,
                        null,
                        2048,
                        null,
                        cacheDirectory.getAbsolutePath()
                ));
                candidate.initialize();
                // The engine is stored only after initialize succeeds, so a half-set-up engine is
                // never kept.
                engine = candidate;
                activeBackend = names[index];
                return;
            } catch (Throwable failure) {
                lastFailure = failure;
                // Errors from close are swallowed so that the setup failure stays the reported
                // cause.
                if (candidate != null) {
                    try {
                        candidate.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        throw new IllegalStateException("The GPU-only E2B backend could not initialize", lastFailure);
    }

    /**
     * The request must be a JSON object with an object "state" and a string "action", or a
     * JSONException becomes an error reply; quote() escapes the action, so He said "go" is sent as
     * "He said \"go\"".
     */
    private String buildPrompt(String requestJson) throws Exception {
        JSONObject request = new JSONObject(requestJson);
        return "EVERWEAVE is a persistent choice-driven dark-fantasy multiverse. "
                + "Preserve continuity from state. "
                + "Keep everything non-NSFW. No explicit sex, erotic framing, fetish material, "
                + "sexualized nudity, or sexualized violence. Adult romance and family may occur "
                + "only abstractly, wholesomely, and with fade-to-black intimacy. Never sexualize "
                + "minors. Fantasy violence, injury, monsters, war, and death are allowed but never "
                + "eroticized. Return JSON only.\n\nSTATE:\n"
                + request.getJSONObject("state").toString()
                + "\n\nSELECTED CHOICE:\n"
                + JSONObject.quote(request.getString("action"))
                + "\n\nReturn one JSON object with sceneTitle, narration, mood, location, danger 0-5, "
                + "npc null or {name,role,dialogue,portraitKey}, exactly 4 fresh contextual choices "
                + "{label,action,tone}, effects {hpDelta,spiritDelta,goldDelta,addItems,removeItems,"
                + "addFlags,clearFlags,bondChanges,addQuest,completeQuest,worldFacts}, and visual "
                + "{biome,weather,landmark,enemy}.";
    }

    /**
     * Replies from handleMessage carry exactly one of result or error, and a null client means
     * nothing is sent.
     */
    private void reply(Messenger client, String id, String result, String error, String backend) {
        if (client == null) return;
        try {
            Message response = Message.obtain(null, MSG_RESULT);
            Bundle data = new Bundle();
            data.putString("id", id);
            data.putString("result", result);
            data.putString("error", error);
            data.putString("backend", backend);
            response.setData(data);
            client.send(response);
        } catch (Exception ignored) {
            // The client may have gone away; there is nobody left to notify.
        }
    }

    @Override
    public void onDestroy() {
        if (workerThread != null) {
            // The engine is closed on the worker thread after the requests already queued there,
            // so none of them finds it closed.
            new Handler(workerThread.getLooper()).post(() -> {
                if (engine != null) {
                    try {
                        engine.close();
                    } catch (Throwable ignored) {
                    }
                }
            });
            // quitSafely still runs the messages already queued, including the close posted above,
            // before the thread ends.
            workerThread.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * A missing or blank message falls back to the class name, so a bare NullPointerException is
     * reported as "NullPointerException".
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }
}
