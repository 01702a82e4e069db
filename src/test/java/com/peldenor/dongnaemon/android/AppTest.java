package com.peldenor.dongnaemon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenor.android.ui.EntryItem;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.service.MessageService;
import com.squareup.okhttp.ConnectionPool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.ReplacementServer;
import stubserver.Store;

/**
 * Base of the job tests: the replacement server in this JVM, each test a fresh start of the app
 * (the app's static state is put back as a new process would have it), and the host's part that
 * Robolectric skips (the message service started and bound, activities started for result).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** This run's ANDROID_ID, also the MQTT client id: a new one each run, as the broker may still hold the last. */
    protected final String deviceId = "a1b2c3d4" + Long.toHexString(System.nanoTime());
    private static Map<Field, Object> initialStatics;

    protected ReplacementServer server;
    protected Application app;
    protected final List<ActivityController<?>> started = new ArrayList<>();
    private ServiceController<MessageService> service;

    @Before
    public void startServerAndProcess() throws Exception {
        if (initialStatics == null) {
            initialStatics = snapshotStatics();
        }
        restoreStatics();
        server = ReplacementServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // A device always has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    @After
    public void endProcess() throws Exception {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        if (service != null) {
            // The service connects on a thread of its own; it disconnects on destroy once connected,
            // or a late connection under the same client id would push out the next run's.
            for (Thread t : connectingThreads()) {
                t.join(5000);
            }
            service.destroy();
        }
        // Background work of this run ends before the next run starts.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        restoreStatics();
    }

    private static void restoreStatics() throws Exception {
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // The libraries' singletons start over too (Picasso would show an earlier run's image).
        for (Field f : new Field[]{de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance"),
                com.squareup.picasso.Picasso.class.getDeclaredField("singleton")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The app's own classes' static fields, as a new process has them. */
    private static Map<Field, Object> snapshotStatics() throws Exception {
        Map<Field, Object> values = new HashMap<>();
        ClassLoader loader = AppTest.class.getClassLoader();
        Path dir = Paths.get(System.getProperty("build.dir", "target"), "classes");
        try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String name = dir.relativize(p).toString();
                    if (!name.startsWith("com" + File.separator + "peldenor") || !name.endsWith(".class")
                            || name.contains("R$") || name.endsWith("R.class")) {
                        continue;
                    }
                    Class<?> c = Class.forName(name.replace(File.separatorChar, '.').replace(".class", ""), false, loader);
                    for (Field f : c.getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                            f.setAccessible(true);
                            values.put(f, f.get(null));
                        }
                    }
                }
            }
        return values;
    }

    /** Logs a user in as a previous run of the app would have left it: auto-login finds it. */
    protected void loggedInBefore(String email, String password) throws Exception {
        JSONObject reply = server.post("/user/login", "email", email, "password", password, "cid", "c", "did", "d");
        assertEquals(reply.toString(), "ok", reply.getString("type"));
        Auth.init(app);
        Auth.setLogin(true);
        Auth.setUser(reply.getJSONObject("data"));
        Auth.save();
    }

    /** A member with a profile photo (most jobs ask for one) and a full count of hearts. */
    protected Store.User member(String email, String nickname) {
        Store store = server.store();
        Store.User user = store.createUser(email, "secret1", nickname, "female", "1990-05-05");
        synchronized (store) {
            user.img[0] = store.upload(new byte[]{1, 2, 3});
        }
        return user;
    }

    /** The app started by a member who logged in on an earlier run; returns once auto-login is through. */
    protected MainActivity launchAs(Store.User user) throws Exception {
        loggedInBefore(user.email, user.password);
        MainActivity main = launch();
        waitFor("auto-login of " + user.email, () -> Auth.isUsable() && Auth.isLogin());
        idle();
        return main;
    }

    /** Opens the side menu and taps the row with this title. */
    protected static void menuRow(MainActivity main, int titleRes) {
        main.toggleMenu();
        idle();
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("menu")).getListView();
        String title = main.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof EntryItem && title.equals(((EntryItem) row).getTitle())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no menu row " + title);
    }

    /** The side menu's view. */
    protected static View menu(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("menu").getView();
    }

    /** The title of the side menu's last row: log in, or log out. */
    protected static String lastMenuRow(MainActivity main) {
        ListAdapter rows = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("menu")).getListAdapter();
        return ((EntryItem) rows.getItem(rows.getCount() - 1)).getTitle();
    }

    /** The fragment on top of MainActivity's main_frame. */
    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Starts the app from the launcher, as the host does, with its message service. */
    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) start(Robolectric.buildActivity(MainActivity.class, intent));
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertNotNull("MainActivity starts the message service", serviceIntent);
        service = Robolectric.buildService(MessageService.class, serviceIntent).create().startCommand(0, 1);
        // A user takes a while to reach any screen: by then the service has connected and subscribed
        // to the device's pushes.
        awaitConnection(service);
        // The device lists the app's task with the main screen on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessageService.class), service.get().onBind(serviceIntent));
        return main;
    }

    /**
     * Waits until the message service has connected and subscribed, which it marks by setting its
     * keep-alive alarm. The replacement broker (moquette) at times closes a connection right after
     * accepting it; the service is then started again, as a user's next start would, until one holds.
     */
    protected void awaitConnection(ServiceController<MessageService> service) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor("the message service connected", () -> {
            if (shadowOf(alarms).peekNextScheduledAlarm() != null && service.get().isConnected()) {
                return true;
            }
            if (connectingThreads().isEmpty()) {
                service.startCommand(0, 1);
            }
            return false;
        });
    }

    /** The message service's connecting threads still at work. */
    private static List<Thread> connectingThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("MessageService".equals(t.getName()) && t.isAlive()) {
                threads.add(t);
            }
        }
        return threads;
    }

    private Activity start(ActivityController<? extends Activity> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** Starts the activity that {@code from} asked for, as the host would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("an activity was started from " + from.getClass().getSimpleName(), intent);
        shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) start(Robolectric.buildActivity(expected, intent));
    }

    /** Hands the result of a finished activity back to the one that started it for result. */
    protected void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Runs the main looper until the condition holds; background work and the server go on meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog on top, once one with this message shows. */
    protected static AlertDialog dialogSaying(String message) {
        waitFor("a dialog saying " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of the list dialog on top, checking its label. */
    protected static void choose(int index, String label) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, shadowOf(menu).getItems()[index].toString());
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    /** Pulls a pull-to-refresh view down from its top and lets go, as a finger would. */
    protected static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 600, 0));
        idle();
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected static void ok(String message) {
        press(dialogSaying(message), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Runs the steps while the server's address gives only a broken reply, as when the server is
     * out of reach; requests still go only where the proxy setting sends them.
     */
    public static void outOfReach(Runnable steps) throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket broken = new ServerSocket(0, 50, InetAddress.getByName(System.getProperty("http.proxyHost")))) {
            new Thread(() -> {
                while (true) {
                    try (Socket s = broken.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        long length = 0;
                        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                length = Long.parseLong(line.substring(15).trim());
                            }
                        }
                        while (length > 0 && in.read() >= 0) {
                            length--;
                        }
                        s.getOutputStream().write("BAD\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            System.setProperty("http.proxyPort", String.valueOf(broken.getLocalPort()));
            ConnectionPool.getDefault().evictAll();
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", port);
            ConnectionPool.getDefault().evictAll();
        }
    }
}
