/*
 * Drives the app's activities under Robolectric as a device would and records each screen it
 * reaches. The run test starts a meeting server from meetings.json unless a link is given, then
 * has Host open the launcher intent and a VIEW intent for the link. Host.runUntil steps the main
 * looper in 10 ms slices, starts each activity the app asked for, retires finishing ones and
 * notices new dialogs. Whenever a screen is about to be covered, is about to go, or gains a
 * dialog, Host hands it to its onScreen consumer, which here prints the screen's texts and writes
 * its PNG. Other tests reuse startServer, linkTo, view, texts and Host on their own.
 */
package org.belrito.livemeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.meetingserver.MeetingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.belrito.livemeeting.common.activity.UrlSchemeActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app in its host, Robolectric: starts the stand-in meeting server (unless -Dlink gives a bcmeet:// link),
 * launches the manifest's launcher activity, opens the link as a VIEW intent, runs the main looper, and for each
 * screen it reaches prints its texts and writes target/screens/N-Activity.png.
 * Run: mvn -B test -Dtest=LiveMeetingLauncher [-Dlink=bcmeet://127.0.0.1:8443/meet/123?auth=owner-token&participantID=p1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMeetingLauncher {

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link");
        // A server is started only when no link was given, which is why the link chosen below
        // falls back to linkTo(server) only in that case and the finally block stops the server
        // only when it is non-null.
        MeetingServer server = link == null ? startServer() : null;
        File dir = new File("target/screens");
        dir.mkdirs();
        // Clears PNGs from an earlier run so the numbering below starts again at 1 and no stale
        // screens mix in.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // A one-element array because the lambda may only capture effectively final locals; each
        // screen handed over increments it, so the third one, if it is a MainActivity, is written
        // as 3-MainActivity.png.
        int[] shown = {0};
        Host host = new Host(screen -> {
            String name = ++shown[0] + "-" + screen.getClass().getSimpleName();
            System.out.println("== " + name + ": " + texts(screen));
            png(screen, new File(dir, name + ".png"));
        });
        try {
            host.grantPermissions();
            host.start(launcherIntent());
            // The condition never holds, so this just runs the looper for one second to let the
            // launcher screen settle before the link arrives; the false result is ignored.
            host.runUntil(() -> false, 1000);
            host.start(view(link != null ? link : linkTo(server)));
            // until a screen past the link's own has stayed for 5 s
            host.runUntil(() -> !(host.top() instanceof UrlSchemeActivity)
                    && System.currentTimeMillis() - host.lastChange > 5000, 60000);
            // The last screen is never covered or finished, so nothing else would hand it to
            // onScreen; this records it.
            host.show(host.top());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Reads meetings.json from the test classpath and sets its port from the meeting.server.port
     * property, 0 when unset; callers take the real port from getPort(), as linkTo does.
     */
    static MeetingServer startServer() throws Exception {
        try (InputStream in = LiveMeetingLauncher.class.getResourceAsStream("/meetings.json")) {
            JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MeetingServer server = new MeetingServer(settings.put("port", Integer.getInteger("meeting.server.port", 0)));
            server.startListening();
            return server;
        }
    }

    /** The meeting owner's link to meetings.json's meeting 123. */
    static String linkTo(MeetingServer server) {
        // The port is read from the running server, so the link also works when the port was
        // chosen at start.
        return "bcmeet://127.0.0.1:" + server.getPort() + "/meet/123?auth=owner-token&participantID=p1";
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent a home screen would fire: the launcher activity this package's manifest
        // declares.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A link opened from outside the app, as a browser opens it: in a task of its own. */
    public static Intent view(String link) {
        // Host.start looks only at CLEAR_TOP among the flags, so NEW_TASK does not give this link
        // a stack of its own there.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The texts shown on the activity's window and on the dialog over it. */
    public static List<String> texts(Activity activity) {
        // The activity's texts come first, then those of a dialog over it, in view-tree order.
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may be a dialog already dismissed, so only one still showing is read.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown, itself or through an ancestor, is skipped with its whole
        // subtree, so a GONE error text never appears in the list.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so blank labels and empty fields add no entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void png(Activity activity, File file) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, and a window not yet laid out
        // measures 0 by 0, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centers the dialog's window over the screen: a 1080 by 1920 screen with an 800 by
            // 400 dialog shifts the canvas by 140 and 760.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A failed write stops the run instead of leaving a missing PNG unnoticed, and png's
            // callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's part in starting activities, which Robolectric only records: one back stack; an activity
     * started over another pauses and stops it; singleTop or CLEAR_TOP reuse an instance; finished ones go.
     */
    public static class Host {
        /**
         * The back stack, top last; each controller drives its activity's lifecycle calls.
         */
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private final Consumer<Activity> onScreen;
        /**
         * Time of the last change to the stack; run()'s condition waits until five seconds have
         * passed since it.
         */
        volatile long lastChange = System.currentTimeMillis();
        /**
         * The last dialog already handed over, so each new dialog triggers onScreen just once.
         */
        private Dialog shownDialog;

        public Host(Consumer<Activity> onScreen) {
            this.onScreen = onScreen;
        }

        /** The permissions of the manifest, as a user who has allowed them. */
        public void grantPermissions() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Grants each permission the manifest requests, so the app's permission checks pass
            // without a request dialog.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }

        public Activity top() {
            // Null on an empty stack; show() ignores null, so calls before the first start do
            // nothing.
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        /** Hands the screen on top to onScreen when a dialog shows on it, and before it is covered or goes. */
        void show(Activity screen) {
            if (screen != null) {
                onScreen.accept(screen);
            }
        }

        public void start(Intent intent) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // An implicit intent such as a bcmeet link is resolved through the package manager to
            // the activity whose filter matches it.
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(app.getPackageManager());
            // Intents leaving the package, such as a call or a browser page, are only printed and
            // leave the stack as it is.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("leaves the app: " + intent);
                return;
            }
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            boolean singleTop = app.getPackageManager().getActivityInfo(component, 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TOP;
            // The current top is recorded before it is covered or replaced below.
            show(top());
            // Searches from the top down for an instance of the same class that may be reused: any
            // one when the intent has CLEAR_TOP, or only the top one for a singleTop activity.
            // With [Landing, UrlScheme, Main] and a CLEAR_TOP intent for Landing, Main and then
            // UrlScheme are destroyed and Landing restarts with the new intent.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).get())
                        && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTop && i == stack.size() - 1)) {
                    boolean onTop = i == stack.size() - 1;
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    // An instance already on top stays resumed and only receives the intent; one
                    // lower down was stopped, so it is restarted before the intent and resumed
                    // after it.
                    if (onTop) {
                        stack.get(i).newIntent(intent);
                    } else {
                        stack.get(i).restart().newIntent(intent).resume();
                    }
                    lastChange = System.currentTimeMillis();
                    return;
                }
            }
            // Follows Android's order: the screen below pauses, the new one is created and resumed
            // by setup(), and only then does the one below stop.
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) {
                below.pause();
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
            if (below != null) {
                below.stop();
            }
            lastChange = System.currentTimeMillis();
        }

        /** Runs the main looper about in real time until the condition holds; false when the time ran out. */
        public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // idleFor advances the main looper's clock 10 ms and runs what falls due; with the
                // 10 ms sleep below, app time keeps pace with the real threads talking to the
                // server.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // Robolectric only records startActivity calls; each recorded intent is taken here
                // and carried out by start, until none is left.
                for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    start(next);
                }
                // Walking down from the top keeps indices below i valid when entry i is removed.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().isFinishing()) {
                        lastChange = System.currentTimeMillis();
                        // Only a finishing top screen is recorded, paused and replaced by the one
                        // below, which restarts and resumes; a finishing screen lower down just
                        // leaves the stack.
                        if (i == stack.size() - 1) {
                            show(top());
                            stack.get(i).pause();
                            if (i > 0) {
                                stack.get(i - 1).restart().resume();
                            }
                        }
                        stack.remove(i).stop().destroy();
                    }
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A reference check, so a dialog that is still showing does not trigger onScreen
                // again on later steps.
                if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
                    shownDialog = dialog;
                    show(top());
                }
                // The condition is checked after each step, so it sees the stack and dialogs as
                // this step left them.
                if (condition.getAsBoolean()) {
                    return true;
                }
                Thread.sleep(10);
            }
            return false;
        }
    }
}
