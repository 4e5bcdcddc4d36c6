/*
 * Base class for the app tests. One LocalBackend per test class is started before the class and
 * stopped after it, and its URL goes into HostSet.baseUrl. Helpers stand in for the outside world:
 * a stored login and an incoming chat message. Other helpers drive Robolectric's main looper: idle
 * moves the clock on, waitFor polls a condition while the looper and the backend's threads make
 * progress, and quiet waits until the backend falls silent. texts reads what a screen shows, which
 * is what most checks compare against.
 */
package com.valvarel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;
import com.valvarel.model.User;
import com.valvarel.stubs.LocalBackend;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens against the local backend from stubs/backend. */
public abstract class AppTest {

    /**
     * Shared by every test in one class, so data that one test adds to it is still there in the
     * next test.
     */
    protected static LocalBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new LocalBackend();
        // Set before any test builds a screen, so all requests made during the class go to this
        // backend.
        HostSet.baseUrl = backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Logs in the seeded user with this phone number, as the app does after a login answer. */
    protected static User login(String phone) {
        // The backend is asked directly, not through the app's network code. Only the saved user
        // carries over to screens built later.
        User user = new Gson().fromJson(backend.signIn(phone), User.class);
        SharedPrefs.saveUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** A text from the assistant (9600) in the seeded VIP user's assistant group 20001, as the chat service delivers it. */
    protected static void assistantSays(String text) {
        EMMessage answer = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        answer.setChatType(EMMessage.ChatType.GroupChat);
        answer.setFrom("9600");
        answer.setReceipt("20001");
        answer.addBody(new TextMessageBody(text));
        // createReceiveMessage marks the message as incoming, so the chat manager treats it as a
        // delivery and not as a send.
        EMChatManager.getInstance().receiveMessage(answer);
    }

    /** Runs what is due on the main thread, the given time on. */
    protected static void idle(long millis) {
        // idleFor moves the looper's clock forward, so delayed tasks that fall due within the time
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the backend answer: runs the main thread until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the looper clock, because the backend answers on
        // its own threads in real time.
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs tasks already posted, such as callbacks for backend answers, without moving the
            // clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short real sleep gives the backend's threads time to answer between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main thread until the backend has had no call for 300 ms. */
    protected static void quiet() {
        // last[0] is the log size seen last and last[1] is when it changed; arrays let the lambda
        // update them. Starting at -1 makes the first check record the size and restart the 300 ms
        // window. Example: calls at 0 ms and 200 ms mean it returns just after 500 ms.
        long[] last = {-1, System.currentTimeMillis()};
        waitFor("backend quiet", () -> {
            if (backend.log.size() != last[0]) {
                last[0] = backend.log.size();
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 300;
        });
    }

    /** Reads the condition while the backend answers no call, as the backend's data may be in it. */
    private static boolean holds(BooleanSupplier condition) {
        // The lock is the backend object itself, so it only keeps out backend work that locks the
        // same object.
        synchronized (backend) {
            return condition.getAsBoolean();
        }
    }

    /** The screen that the activity asked to start next, started. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the activity's queue, so each started screen
        // can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or the wrong class was started. The class is compared by
        // its full name.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Built with the same intent so its extras reach the new screen. setup runs create, start
        // and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a person sees on the screen, in order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        // Every text is followed by " | ", and trim removes only the final space. Texts "A" and
        // "B" give "A | B |".
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // Only the view's own visibility is checked; an INVISIBLE or GONE view skips all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Order is depth-first in child order, which is the order the
        // tests' substring checks rely on.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
