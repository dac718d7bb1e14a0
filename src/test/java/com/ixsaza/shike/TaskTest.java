/*
 * Robolectric tests of taking and tracking tasks. They call the bridge object registered on the
 * task list's web view as the page would, drive downloads through a shadowed DownloadManager, hand
 * package broadcasts to HeartReceiver and start HeartService themselves. setUp points
 * Oola.BASE_URL at a Relay in front of the test server, so every call is recorded and appReport
 * answers can be replaced by queued error codes. Downloads are known by request ids counted from 0
 * in the order they are enqueued, and SavedDownloads maps id n to dl/n.apk. tearDown destroys each
 * started service, waits until no thread runs HeartService code, then stops the relay.
 */
package com.ixsaza.shike;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.HeartReceiver;
import com.ixsaza.shike.api.HeartService;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.models.TaskBean;
import com.ixsaza.shike.server.Store;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Take a task (JS.monitorTask / play / getTaskTime / limitTime from the task list page) and
 * track it (DownloadReceiver, HeartReceiver, HeartService with its TaskToast).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskTest.SavedDownloads.class)
public class TaskTest {

    private MainActivity main;
    private JS js;
    private Relay relay;
    private Store store;
    /**
     * Every HeartService built by startHeart is kept here so tearDown can destroy each one.
     */
    private final List<ServiceController<HeartService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        store = TestApp.server.store();
        main = Driver.launch(MainActivity.class);
        // This is the object the page reaches as JS. Calling its methods from the test runs the
        // same code page script would.
        js = (JS) shadowOf(webView(main.getSupportFragmentManager().getFragments())).getJavascriptInterface("JS");
        // The relay must take the current BASE_URL as its target before BASE_URL points at the
        // relay; otherwise it would forward to itself.
        relay = new Relay(Oola.BASE_URL);
        Oola.BASE_URL = relay.url();
        // SavedDownloads resolves its paths against this directory, so it must be set before any
        // download is finished.
        SavedDownloads.dir = main.getExternalFilesDir("dl");
    }

    @After
    public void tearDown() throws Exception {
        // The system stops the service: its loop thread ends.
        for (ServiceController<HeartService> service : services) {
            service.destroy();
        }
        // startsWith also matches nested and anonymous classes such as HeartService$1. The wait
        // therefore ends only when no thread's stack holds any HeartService frame, so a loop from
        // one test cannot run on into the next.
        Driver.waitFor(() -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement e : stack) {
                    if (e.getClassName().startsWith(HeartService.class.getName())) {
                        return false;
                    }
                }
            }
            return true;
        });
        // Stops immediately, without waiting for open exchanges to finish.
        relay.http.stop(0);
    }

    // ---- take a task

    @Test
    public void takeTaskDownloadsThenOpensAndPlaysTheApp() throws Exception {
        String json = store.taskJson("101");
        // 1 means the task was taken. The first call enqueues download request 0 and shows a toast
        // saying it is downloading.
        assertEquals(1, js.monitorTask(json));
        assertEquals("悦读小说正在下载", toast());
        DownloadManager.Request request = request(0);
        assertEquals(store.task("101").durl, shadowOf(request).getUri().toString());
        assertEquals("悦读小说", shadowOf(request).getTitle().toString());

        assertEquals(1, js.monitorTask(json)); // still downloading: no second download
        assertEquals("悦读小说正在下载", toast());
        assertEquals(1, shadowOf(dm()).getRequestCount());
        js.limitTime("101");
        // limitTime and getTaskTime answer by loading javascript: URLs into the web view on the
        // main looper. The looper is idled so that load happens before the last URL is read.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onEndLimitTime('30');", shadowOf(webView()).getLastLoadedUrl());
        js.getTaskTime(json);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onTaskTimeUpdate('30');", shadowOf(webView()).getLastLoadedUrl());

        finishDownload(0);
        install("com.example.reader");
        // Cleared so that the next started activity read is the one this call starts.
        shadowOf(Driver.app()).clearNextStartedActivities();
        assertEquals(1, js.monitorTask(json));
        // With the app installed, taking the task launches the app directly, and no toast appears.
        assertEquals("com.example.reader", shadowOf(Driver.app()).getNextStartedActivity().getComponent().getPackageName());
        assertNull(toast());

        assertEquals(1, js.play(json));
        assertEquals("com.example.reader", shadowOf(Driver.app()).getNextStartedActivity().getComponent().getPackageName());
        // Playing reports tp 3 in the background, so the test waits until the relay has recorded
        // it.
        Driver.waitFor(() -> relay.calls().contains("appReport {\"tp\":3,\"fid\":\"101\"}"));
    }

    @Test
    public void monitorTaskReinstallsOrDownloadsAgainWhenTheAppIsMissing() throws Exception {
        String json = store.taskJson("102");
        js.monitorTask(json);
        // the download finished but its broadcast never came: no file known, the task is dropped
        finishDownload(0);
        // 0 means refused. The request shows as successful, but without the completion broadcast
        // the app knows no file, so it shows its error toast and drops the task.
        assertEquals(0, js.monitorTask(json));
        assertEquals("出错啦,请重试.", toast());
        // Taking the task again starts over, enqueueing request 1.
        assertEquals(1, js.monitorTask(json));
        assertEquals("晴天天气正在下载", toast());
        assertEquals(2, shadowOf(dm()).getRequestCount());

        // downloaded and announced: the saved file is offered to the installer again
        downloaded(1);
        shadowOf(Driver.app()).clearNextStartedActivities();
        assertEquals(1, js.monitorTask(json));
        Intent install = shadowOf(Driver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The completion broadcast for id 1 let the app learn dl/1.apk, which it now hands to the
        // installer again.
        assertEquals(Uri.fromFile(SavedDownloads.file(1)), install.getData());

        // the file is gone: a new download, which is then the one followed
        assertTrue(SavedDownloads.file(1).delete());
        // With the file gone, a fresh request 2 is enqueued. The next call finds it still pending
        // and only shows the toast, so the count stays at three.
        assertEquals(1, js.monitorTask(json));
        assertEquals(3, shadowOf(dm()).getRequestCount());
        assertEquals("晴天天气", shadowOf(request(2)).getTitle().toString());
        assertEquals(1, js.monitorTask(json));
        assertEquals("晴天天气正在下载", toast());
        assertEquals(3, shadowOf(dm()).getRequestCount());

        // that download failed: it starts again
        shadowOf(request(2)).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals(1, js.monitorTask(json));
        assertEquals("晴天天气正在下载", toast());
        assertEquals(4, shadowOf(dm()).getRequestCount());

        // play returns 0 because the app is not installed, and no appReport is sent.
        assertEquals(0, js.play(json));
        assertEquals("未安装该应用", toast());
        assertFalse(relay.calls().toString().contains("appReport"));
    }

    // ---- track it

    @Test
    public void trackedTaskIsRewardedAfterItsTimeInFront() throws Exception {
        // Two seconds in front earn the reward. The balance and lottery chances are read first so
        // they can be compared afterwards.
        store.task("101").ptime = 2;
        int mid = Integer.parseInt(Oola.mid);
        long balance = store.account(mid).balance;
        int chances = Store.count(store.account(mid).lotChances);
        js.monitorTask(store.taskJson("101"));

        finishDownload(0);
        shadowOf(Driver.app()).clearNextStartedActivities();
        // This broadcast runs the app's download receiver, which must start the installer for the
        // saved file 0.
        Driver.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(Driver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(SavedDownloads.file(0)), install.getData());

        install("com.example.reader");
        // Adding the package must start HeartService. The test reads that start intent and builds
        // the service from it itself.
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.reader");
        Intent service = shadowOf(Driver.app()).getNextStartedService();
        assertEquals(HeartService.class.getName(), service.getComponent().getClassName());

        // The reader must be the foreground process before the service starts checking.
        inFront("com.example.reader");
        startHeart(service);
        waitToast("检测到:悦读小说 正在运行!");
        Driver.waitFor(() -> "检测到:悦读小说 正在运行!".equals(notification()));
        waitToast("1秒后获得奖励!");
        Driver.waitFor(() -> store.account(mid).startedTasks.contains("101"));
        waitToast("任务完成!");
        Driver.waitFor(() -> "任务完成!".equals(notification()));
        assertEquals(TaskBean.STATUS_FINISHED, TaskBean.queryByFid("101").getStatus());
        // The server must have added 150 to the balance, a message, and an income line naming the
        // task.
        assertEquals(balance + 150, store.account(mid).balance);
        assertEquals("任务完成", store.account(mid).messages.get(store.account(mid).messages.size() - 1).get("t").getAsString());
        Store.Income income = store.account(mid).income.get(store.account(mid).income.size() - 1);
        assertEquals("完成任务:悦读小说", income.txt);
        // tp 1 and tp 2 must each be reported exactly once, however many times the service checks.
        assertEquals(1, Collections.frequency(relay.calls(), "appReport {\"tp\":1,\"fid\":\"101\"}"));
        assertEquals(1, Collections.frequency(relay.calls(), "appReport {\"tp\":2,\"fid\":\"101\"}"));
        // a finished task is not followed again: the toast and notification go
        Driver.waitFor(() -> taskToast() == null && notification() == null);

        main.findViewById(R.id.rb_me).performClick();
        String money = Store.money(balance + 150) + "元";
        // The me tab must show the new balance, one more lottery chance and the server's unread
        // count.
        Driver.waitFor(() -> Driver.texts(main.findViewById(R.id.pt_m)).contains(money));
        assertEquals((chances + 1) + "次", ((TextView) main.findViewById(R.id.pt_lot)).getText().toString());
        assertEquals(String.valueOf(store.account(mid).unread), ((TextView) main.findViewById(R.id.mesunum)).getText().toString());
    }

    @Test
    public void leavingTheAppPausesTheCountdownAndReturningResumesIt() throws Exception {
        // Three seconds are needed here. Moving the launcher to the front after the first
        // countdown toast must hide the task toast.
        store.task("101").ptime = 3;
        installed(store.taskJson("101"), 0, "com.example.reader");
        inFront("com.example.reader");
        startHeart(new Intent(Driver.app(), HeartService.class));
        waitToast("2秒后获得奖励!");
        inFront("com.android.launcher");
        Driver.waitFor(() -> taskToast() == null);
        // While the app is away, the time left that is reported to the page is checked.
        js.limitTime("101");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onEndLimitTime('1');", shadowOf(webView()).getLastLoadedUrl());

        inFront("com.example.reader");
        waitToast("检测到:悦读小说 正在运行!");
        waitToast("1秒后获得奖励!");
        waitToast("任务完成!");
        // Returning shows the detection toast again, yet tp 1 is still sent only once, and the
        // server records the task as done.
        assertEquals(1, Collections.frequency(relay.calls(), "appReport {\"tp\":1,\"fid\":\"101\"}"));
        assertTrue(store.account(Integer.parseInt(Oola.mid)).doneTasks.contains("101"));
    }

    @Test
    public void receiversMoveOnlyTheirOwnTaskAndRemovalDeletesIt() throws Exception {
        String json = store.taskJson("101");
        js.monitorTask(json);
        // A package broadcast that arrives before the download finished leaves the task at
        // STATUS_NORMAL.
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.reader");
        assertEquals(TaskBean.STATUS_NORMAL, TaskBean.queryByFid("101").getStatus()); // not downloaded yet

        shadowOf(request(0)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Driver.app()).clearNextStartedActivities();
        // A completion for a failed request, and one for id 7 that no task owns, start nothing and
        // change no status.
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        assertNull(shadowOf(Driver.app()).getNextStartedActivity());
        assertEquals(TaskBean.STATUS_NORMAL, TaskBean.queryByFid("101").getStatus());

        downloaded(0);
        assertEquals(TaskBean.STATUS_DOWNLOADED, TaskBean.queryByFid("101").getStatus());
        // An unrelated package leaves the task where it is; only its own package makes it
        // INSTALLED.
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.weather");
        assertEquals(TaskBean.STATUS_DOWNLOADED, TaskBean.queryByFid("101").getStatus());
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.reader");
        assertEquals(TaskBean.STATUS_INSTALLED, TaskBean.queryByFid("101").getStatus());

        // Removing the package deletes the task, and taking the task again starts a new download.
        pkgBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.reader");
        assertNull(TaskBean.queryByFid("101"));
        assertEquals(1, js.monitorTask(json));
        assertEquals(2, shadowOf(dm()).getRequestCount());
    }

    @Test
    public void codes1460To1499DeleteTheTask() throws Exception {
        // Task 101 is closed on the server. Task 102 needs no time in front, so its tp 2 report
        // follows detection at once.
        store.task("101").closed = true;
        installed(store.taskJson("101"), 0, "com.example.reader");
        store.task("102").ptime = 0;
        installed(store.taskJson("102"), 1, "com.example.weather");
        inFront("com.example.reader");
        startHeart(new Intent(Driver.app(), HeartService.class));
        waitToast("检测到:悦读小说 正在运行!");
        // tp 1 answers 1463 (task closed)
        Driver.waitFor(() -> TaskBean.queryByFid("101") == null);
        assertNull(taskToast());
        assertNull(notification());

        // The queued code makes the relay answer 102's next appReport with 1460 and never pass the
        // call on.
        relay.codes.add(1460);
        inFront("com.example.weather");
        waitToast("检测到:晴天天气 正在运行!");
        Driver.waitFor(() -> TaskBean.queryByFid("102") == null);
        assertNull(taskToast());
        assertNull(notification());
        // The relay recorded the tp 2 call even though it answered the call itself.
        assertTrue(relay.calls().contains("appReport {\"tp\":2,\"fid\":\"102\"}"));
    }

    @Test
    public void otherCodesAreRetriedThreeTimesThenTheTaskIsClosed() throws Exception {
        int mid = Integer.parseInt(Oola.mid);
        long balance = store.account(mid).balance;
        store.task("103").ptime = 0;
        installed(store.taskJson("103"), 0, "com.example.shop");
        // Four failing answers: 1459 and 1500 lie just outside 1460 to 1499, and 0 is not the
        // success code. With ptime 0 the service reports tp 2 straight away.
        relay.codes.addAll(java.util.Arrays.asList(1459, 1500, 0, 0));
        inFront("com.example.shop");
        startHeart(new Intent(Driver.app(), HeartService.class));
        // The wait ends on either deletion or the finished status; the next assertion tells which
        // happened.
        Driver.waitFor(() -> TaskBean.queryByFid("103") == null || TaskBean.queryByFid("103").getStatus() == TaskBean.STATUS_FINISHED);
        assertNotNull("deleted instead of retried", TaskBean.queryByFid("103"));
        // Four tp 2 calls: the first attempt and three retries, each answered by a queued code, so
        // the server credits nothing.
        assertEquals(4, Collections.frequency(relay.calls(), "appReport {\"tp\":2,\"fid\":\"103\"}"));
        assertNull(taskToast());
        assertNull(notification());
        assertEquals(balance, store.account(mid).balance);
    }

    // ---- helpers

    /** A task taken from the list, downloaded (as request id) and its app installed. */
    private void installed(String json, long id, String pkg) throws Exception {
        // The caller must pass the request id this task's download will get, given how many
        // downloads the test has already enqueued.
        js.monitorTask(json);
        downloaded(id);
        install(pkg);
        pkgBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    /** The download finishes and its broadcast reaches the app. */
    private void downloaded(long id) throws Exception {
        finishDownload(id);
        // sendBroadcast followed by idling the looper runs the app's download receiver for this
        // id.
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private void finishDownload(long id) {
        try {
            File file = SavedDownloads.file(id);
            OutputStream out = new FileOutputStream(file);
            // The content does not matter; the file only has to exist at the path the shadow's
            // query reports.
            out.write(("APK " + id).getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The request is marked successful only after the file exists, so a query never reports
        // success for a missing file.
        shadowOf(request(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** Robolectric doesn't match the manifest's package-scheme filter, so delivered as Android would. */
    private static void pkgBroadcast(String action, String pkg) {
        // The receiver is called directly with a package: URI. The main looper is then idled so
        // anything it posted runs.
        new HeartReceiver().onReceive(Driver.app(), new Intent(action, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    private static void send(Intent intent) {
        Driver.app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static DownloadManager dm() {
        return (DownloadManager) Driver.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static DownloadManager.Request request(long id) {
        return shadowOf(dm()).getRequest(id);
    }

    private static void install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(Driver.app().getPackageManager());
        // A launcher activity named pkg.Main makes the package resolvable to a launch intent.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The service starts (and Android lists it as running, which Ion checks before answering it). */
    private void startHeart(Intent intent) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = intent.getComponent();
        // Replaces the running-service list with just this service, so a lookup finds it running.
        shadowOf((ActivityManager) Driver.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // Builds the service, creates it and starts it with flags 0 and start id 1, keeping the
        // controller for tearDown.
        services.add(Robolectric.buildService(HeartService.class, intent).create().startCommand(0, 1));
    }

    /** That app's process is the one at the top (what HeartService reads). */
    private static void inFront(String pkg) {
        // setProcesses replaces the whole list, so this one foreground process is the only one
        // reported.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 4242, new String[]{pkg});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        info.processState = 2;
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        list.add(info);
        shadowOf((ActivityManager) Driver.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    /** The text of the toast shown since the last look, or null. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Resets after reading, so the next call sees only toasts shown after this one. The text
        // comes from the R.id.tv view of the toast's layout.
        ShadowToast.reset();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv)).getText().toString();
    }

    /** The TaskToast's text while its window is up, else null. */
    private static String taskToast() {
        org.robolectric.shadows.ShadowWindowManagerImpl wm = Shadow.extract(Driver.app().getSystemService(Context.WINDOW_SERVICE));
        // The task toast is any window view containing R.id.text, and the first match wins.
        for (View v : wm.getViews()) {
            TextView text = v.findViewById(R.id.text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    private static void waitToast(String text) {
        Driver.waitFor(() -> text.equals(taskToast()));
    }

    private static String notification() {
        // The notification is looked up under the id R.string.app_name, and its ticker text is
        // returned.
        Notification n = shadowOf((NotificationManager) Driver.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
        return n == null ? null : n.tickerText.toString();
    }

    private WebView webView() {
        return webView(main.getSupportFragmentManager().getFragments());
    }

    private static WebView webView(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            // The task list is the fragment whose extra_data argument contains htFreeList; its
            // view tree holds the web view.
            if (f.getArguments() != null && String.valueOf(f.getArguments().get("extra_data")).contains("htFreeList")) {
                return find(f.getView());
            }
        }
        throw new AssertionError("no task list");
    }

    private static WebView find(View v) {
        // Depth-first search that returns the first WebView found, or null if there is none.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Android's DownloadManager tells where it saved a download (Robolectric's doesn't): request
     * id n is saved as dl/n.apk.
     */
    @Implements(DownloadManager.class)
    public static class SavedDownloads extends ShadowDownloadManager {
        static File dir;

        static File file(long id) {
            return new File(dir, id + ".apk");
        }

        /** A new download is pending, as Android reports it (Robolectric's says 0). */
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Marked pending before the super call registers the request, so a query made before
            // the test finishes the download sees it under way.
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only the local filename column changes: for each row it returns dl/<id>.apk built
            // from that row's id. Every other column passes through.
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return file(getLong(getColumnIndex(DownloadManager.COLUMN_ID))).getPath();
                    }
                    return super.getString(column);
                }
            };
        }
    }

    /**
     * Between the app and the API server stand-in: notes each call ("a data") and, while codes are
     * queued, answers appReport with the next one (a server error) instead of passing it on.
     */
    static class Relay {
        final HttpServer http;
        /**
         * Handler threads add to this list while the test reads it, hence the synchronized list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each appReport takes the head of this list, so codes are answered in the order they were
         * added.
         */
        final List<Integer> codes = Collections.synchronizedList(new LinkedList<>());

        Relay(String target) throws Exception {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            http.createContext("/", (HttpExchange ex) -> {
                byte[] body = ex.getRequestBody().readAllBytes();
                String query = ex.getRequestURI().getRawQuery();
                String a = param(query, "a");
                // Recorded as the action, a space and the decoded data field, e.g. appReport
                // {"tp":2,"fid":"102"}.
                calls.add(a + " " + param(new String(body, StandardCharsets.UTF_8), "data"));
                byte[] answer;
                if ("appReport".equals(a) && !codes.isEmpty()) {
                    answer = ("{\"code\":" + codes.remove(0) + ",\"msg\":\"系统繁忙\"}").getBytes(StandardCharsets.UTF_8);
                } else {
                    // Any other call is forwarded with the same query, body and content type, and
                    // the server's bytes are returned unchanged.
                    HttpURLConnection c = (HttpURLConnection) new URL(target + "?" + query).openConnection();
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    c.getOutputStream().write(body);
                    answer = c.getInputStream().readAllBytes();
                }
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // The status is always 200, so a failure shows only in the code inside the JSON.
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
                ex.close();
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/api.php";
        }

        List<String> calls() {
            synchronized (calls) {
                // The copy is taken under the list's lock, so iterating it cannot clash with the
                // handler adding calls.
                return new ArrayList<>(calls);
            }
        }

        private static String param(String form, String name) {
            // A null form counts as empty. The first pair that starts with name= is decoded, so
            // "a" never matches "ab=x"; for example, "c=k&a=appReport" gives appReport. With no
            // match the result is "".
            for (String pair : (form == null ? "" : form).split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return "";
        }
    }
}
