/*
 * Robolectric tests that drive TaltevioDevTools through ExampleActivity and a local Labs HTTP
 * server started once per run. Each test resets the singleton and gives the app the label "Demo"
 * and version "1.0-b10". It then calls the library and waits on the main looper for the Retrofit
 * replies. Replies are counted through the log lines the library writes when it handles or fails a
 * reply, so a test must wait after each request before it checks the effects. Notification checks
 * read notification id 1, and dialog checks read the latest dialog shown.
 */
package com.taltevio.appnotification.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotification;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.LabsServer;

@RunWith(RobolectricTestRunner.class)
public class TaltevioDevToolsTest {

    private static final String RETRIEVING = "Retrieving app information from Labs";
    /**
     * Built the way the library builds it: the Labs base URL, a slash, then the URL column of the
     * demo-token row.
     */
    private static final Uri DEMO_BUILD = Uri.parse("https://labs.example/apps/demo/builds/12");

    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    private NotificationManager notificationManager;
    private TaltevioDevTools tools;

    @BeforeClass
    public static void startLabsStandIn() throws Exception {
        // LabsAppVersionApi reads labs.api.url once, when it loads.
        if (System.getProperty("labs.api.url") == null) {
            // Each row holds the token, platform, latest version, application URL, change log and
            // last-deployed text, matching the reply getters asserted below.
            Path apps = Files.write(Paths.get("target", "labs-apps.tsv"), Arrays.asList(
                    "demo-token\tandroid\t1.0-b12\tapps/demo/builds/12\tFixed the login screen.\t2026-12-01 10:00",
                    "dotted-token\tandroid\t1.10.0\tapps/dotted/builds/3\tFaster start.\t2026-11-20 16:30"));
            int port;
            // Port 0 lets the system pick a free port. The socket is closed before LabsServer
            // binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            LabsServer.main(new String[]{String.valueOf(port), apps.toString()});
            // Set only after the server is up, and only when no URL was given, so a URL passed to
            // the JVM is used as it is.
            System.setProperty("labs.api.url", "http://127.0.0.1:" + port + "/api");
        }
    }

    @Before
    public void startApp() throws Exception {
        // Each test is a new start of the app, so the singleton starts with no notification or dialog.
        Field instance = TaltevioDevTools.class.getDeclaredField("instance");
        // The static field is private, so it is cleared by reflection. Without this,
        // mNotificationManager, isNotificationEnabled and the dialog would carry over from the
        // previous test.
        instance.setAccessible(true);
        instance.set(null, null);
        tools = TaltevioDevTools.getInstance();
        controller = Robolectric.buildActivity(ExampleActivity.class).create();
        activity = controller.get();
        notificationManager = activity.getSystemService(NotificationManager.class);
        // The label and versionName set here are what the library reads, which gives the title
        // "Demo (1.0-b10)".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.nonLocalizedLabel = "Demo";
        appVersion("1.0-b10");
    }

    @Test
    public void exampleActivityPostsTheNotificationAndAsksLabs() throws Exception {
        controller.start().resume();
        // Only id 1 is checked, because it is the fixed id that createUpdateNotification posts
        // under.
        Notification posted = shadowOf(notificationManager).getNotification(1);
        assertEquals("Demo (1.0-b10)", shadowOf(posted).getContentTitle());
        assertEquals(RETRIEVING, shadowOf(posted).getContentText());
        assertTrue(shadowOf(posted).isIndeterminate());
        assertTrue(shadowOf(posted).isOngoing());
        assertEquals(R.drawable.taltevio_push_icon, posted.getSmallIcon().getResId());

        // Two replies, because onResume asked once for the notification and once for the dialog.
        awaitLabsReplies(2);
        assertEquals("New version available", notification().getContentText());
        tools.setTitleOnNotification("Renamed");
        // This call does nothing, because isNotificationEnabled stays false until
        // destroyUpdateNotification runs. The title set just before survives, and only one
        // notification exists.
        tools.createUpdateNotification(activity, "demo-token");
        assertEquals("Renamed", notification().getContentTitle());
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void newerVersionOnLabsFillsTheNotification() throws Exception {
        tools.createUpdateNotification(activity, "demo-token");
        awaitLabsReplies(1);
        Notification posted = shadowOf(notificationManager).getNotification(1);
        assertEquals("New version available", shadowOf(posted).getContentText());
        // The big text joins the latest version, the change log and the last-deployed column from
        // the demo row.
        assertEquals("Newer version available (1.0-b12).\n\nChange log:\nFixed the login screen.\n\n2026-12-01 10:00",
                shadowOf(posted).getBigText());
        // The reply clears the indeterminate bar with setProgress(0, 0, false).
        assertFalse(shadowOf(posted).isIndeterminate());
        assertEquals("Download", posted.actions[0].title);
        assertEquals(DEMO_BUILD, shadowOf(posted.actions[0].actionIntent).getSavedIntent().getData());
        assertEquals(DEMO_BUILD, shadowOf(posted.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void sameVersionOnLabsIsUpToDate() throws Exception {
        // Both versions have equal build numbers, and 12 > 12 is false, so the app is up to date.
        appVersion("1.0-b12");
        tools.createUpdateNotification(activity, "demo-token");
        awaitLabsReplies(1);
        assertEquals("Up to date", notification().getContentText());
        assertEquals("Up to date.", notification().getBigText());
        assertFalse(notification().isIndeterminate());
    }

    @Test
    public void buildNumbersDecideWhenBothVersionsHaveOne() throws Exception {
        // Build 12 on Labs against build 10 here makes the comparison true.
        assertEquals("New version available", labsAnswer("1.0-b10", "demo-token"));
        // Labs' 1.0-b12 is a higher version than 0.9-b13 but a lower build, so it is not newer.
        assertEquals("Up to date", labsAnswer("0.9-b13", "demo-token"));
    }

    @Test
    public void dottedVersionsDecideWithoutBuildNumbers() throws Exception {
        // Labs' 1.10.0 folds to 1,010,000 and 1.2.0 folds to 1,002,000, so an update is offered.
        // "1.10.0-rc" drops "-rc" and ties at 1,010,000.
        assertEquals("New version available", labsAnswer("1.2.0", "dotted-token"));
        assertEquals("Up to date", labsAnswer("1.10.0-rc", "dotted-token"));
        // An app without a versionName can't be compared, so it isn't offered an update.
        assertEquals("Up to date", labsAnswer(null, "dotted-token"));
    }

    @Test
    public void titleAndSubtitleChangeOnlyAShowingNotification() throws Exception {
        // With a fresh singleton, mNotificationManager is null, so both calls return without
        // posting.
        tools.setTitleOnNotification("Too early");
        tools.setSubtitleOnNotification("Too early");
        assertEquals(0, shadowOf(notificationManager).size());

        tools.createUpdateNotification(activity, "demo-token");
        awaitLabsReplies(1);
        tools.setTitleOnNotification("Nightly");
        tools.setSubtitleOnNotification("Built by CI");
        assertEquals("Nightly", notification().getContentTitle());
        assertEquals("Built by CI", notification().getContentText());
    }

    @Test
    public void destroyRemovesTheNotificationAndAllowsANewOne() throws Exception {
        tools.createUpdateNotification(activity, "demo-token");
        awaitLabsReplies(1);
        // Cancels id 1 and sets isNotificationEnabled back to true, which lets the next create
        // post again.
        tools.destroyUpdateNotification();
        assertNull(shadowOf(notificationManager).getNotification(1));

        tools.createUpdateNotification(activity, "demo-token");
        assertEquals(RETRIEVING, notification().getContentText());
        // The reply to the second request is awaited too, so it is handled within this test.
        awaitLabsReplies(1);
    }

    @Test
    public void optionalDialogShowsTheVersionsAndIsReused() throws Exception {
        tools.createUpdateDialog(activity, "demo-token", false);
        awaitLabsReplies(1);
        // ShadowDialog.getLatestDialog returns the last dialog shown. The reply is what calls
        // show().
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("1.0-b10", text(dialog, R.id.current_version_text_view));
        assertEquals("1.0-b12", text(dialog, R.id.latest_version_text_view));
        assertEquals("Fixed the login screen.", text(dialog, R.id.changelog_text_view));
        assertEquals(View.GONE, dialog.findViewById(R.id.mandatory_update_text_view).getVisibility());
        View cancel = dialog.findViewById(R.id.cancel_button);
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        assertFalse(dialog.isShowing());

        // The cancel button dismissed the dialog but did not release it, because
        // removeUpdateDialog was never called. It is still held, its owner is this activity, and
        // so it is reused and shown again by the new reply.
        tools.createUpdateDialog(activity, "demo-token", false);
        awaitLabsReplies(1);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        // The update button starts the ACTION_VIEW intent through the activity and then dismisses
        // the dialog.
        dialog.findViewById(R.id.update_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(DEMO_BUILD, opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(dialog.isShowing());

        // A new activity after the old one is gone gets its own dialog.
        controller.destroy();
        // This new activity differs from the dialog's owner, so createUpdateDialog builds a new
        // dialog.
        tools.createUpdateDialog(Robolectric.buildActivity(ExampleActivity.class).create().get(), "demo-token", false);
        awaitLabsReplies(1);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mandatoryDialogCannotBeCancelled() throws Exception {
        tools.createUpdateDialog(activity, "demo-token", true);
        awaitLabsReplies(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mandatory_update_text_view).getVisibility());
        // Mandatory mode never enables the button, so it keeps the disabled state from the layout.
        assertFalse(dialog.findViewById(R.id.cancel_button).isEnabled());
    }

    @Test
    public void noDialogWithoutANewerVersion() throws Exception {
        appVersion("1.0-b12");
        tools.createUpdateDialog(activity, "demo-token", false);
        awaitLabsReplies(1);
        // The dialog is built, but with no newer version it is never shown, so no dialog is
        // recorded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void exampleActivityRemovesTheDialogWhenPaused() throws Exception {
        controller.start().resume();
        awaitLabsReplies(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        controller.pause();
        assertFalse(dialog.isShowing());

        // A reply that comes after the dialog was removed shows nothing.
        controller.resume();
        awaitLabsReplies(1);
        dialog = ShadowDialog.getLatestDialog();
        // The owner is the same and the dialog is still held, so this call reuses it and sends one
        // more request. Pause then dismisses the dialog and sets the field to null before that
        // reply arrives.
        tools.createUpdateDialog(activity, "demo-token", false);
        controller.pause();
        // Waits, without handling it, until the late reply is queued, then handles it.
        waitUntil(() -> !shadowOf(Looper.getMainLooper()).isIdle(), false);
        // When the reply is handled, showUpdateNotificationDialog finds the dialog null and
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationGoesWhenTheAppLeavesTheForeground() throws Exception {
        tools.createUpdateNotification(activity, "demo-token");
        awaitLabsReplies(1);
        ActivityManager.RunningAppProcessInfo other =
                new ActivityManager.RunningAppProcessInfo("com.other.app", 2, new String[]{"com.other.app"});
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Only this other package is in the foreground, so the polling thread's prefix match
        // fails. inApp then turns false, and the loop ends by removing the notification.
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        // Polling sleeps one second per pass, so the notification can take about that long to go.
        await(() -> shadowOf(notificationManager).getNotification(1) == null);
    }

    @Test
    public void labsServiceDeliversTheReplyOrTheError() throws Exception {
        final List<Object> results = new ArrayList<>();
        Callback<LabsAppVersionResponse> callback = new Callback<LabsAppVersionResponse>() {
            @Override
            public void success(LabsAppVersionResponse reply, Response response) {
                results.add(reply);
            }

            @Override
            public void failure(RetrofitError error) {
                results.add(error);
            }
        };
        // The callback runs on the main looper, which await keeps idling.
        LabsAppVersionApi.getService().checkApiVersion("demo-token", "android", callback);
        await(() -> results.size() == 1);
        LabsAppVersionResponse reply = (LabsAppVersionResponse) results.get(0);
        assertEquals("1.0-b12", reply.getLatestVersion());
        assertEquals("apps/demo/builds/12", reply.getApplicationUrl());
        assertEquals("Fixed the login screen.", reply.getChangeLog());
        assertEquals("2026-12-01 10:00", reply.getLastDeployed());

        LabsAppVersionApi.getService().checkApiVersion("unknown-token", "android", callback);
        await(() -> results.size() == 2);
        // A token that is not in the file gets a 404, which is passed to failure as a
        // RetrofitError carrying the response.
        assertEquals(404, ((RetrofitError) results.get(1)).getResponse().getStatus());
    }

    @Test
    public void unknownTokenKeepsTheNotificationAndShowsNoDialog() throws Exception {
        tools.createUpdateNotification(activity, "unknown-token");
        tools.createUpdateDialog(activity, "unknown-token", false);
        // Both replies fail and are logged as "Callback failure". Nothing updates the
        // notification, and no dialog is shown.
        awaitLabsReplies(2);
        assertEquals(RETRIEVING, notification().getContentText());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void appVersion(String versionName) {
        // Changes the versionName that the package manager returns. createUpdateNotification reads
        // it on each call that posts, and createUpdateDialog reads it only when it builds a new
        // dialog.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .versionName = versionName;
    }

    private String labsAnswer(String versionName, String token) throws Exception {
        appVersion(versionName);
        tools.createUpdateNotification(activity, token);
        awaitLabsReplies(1);
        String answer = notification().getContentText().toString();
        // Removing the notification enables creation again, so labsAnswer can be called several
        // times within one test.
        tools.destroyUpdateNotification();
        return answer;
    }

    private ShadowNotification notification() {
        return shadowOf(shadowOf(notificationManager).getNotification(1));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for this many replies (handled or failed) since the last wait; Retrofit hands them to the main looper. */
    private static void awaitLabsReplies(int count) throws InterruptedException {
        // isNewerAvailable logs "this version", and it runs only when a success reply reaches the
        // dialog or notification path without being dropped early. Each failure logs "Callback
        // failure".
        await(() -> ShadowLog.getLogsForTag("DevNotification").stream()
                .filter(log -> log.msg.startsWith("this version") || log.msg.equals("Callback failure"))
                .count() >= count);
        // Clearing the log makes the next count start from zero. Any extra replies that already
        // arrived are cleared as well.
        ShadowLog.clear();
    }

    /** Waits until done, handling meanwhile what reaches the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        waitUntil(done, true);
    }

    private static void waitUntil(BooleanSupplier done, boolean idleMainLooper) throws InterruptedException {
        // A ten-second limit. A condition that is still false by then fails the test with "timed
        // out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // When idleMainLooper is false, queued main-looper work is left unhandled, so a caller
            // can see a reply arrive without running it.
            if (idleMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
