/*
 * Shows an ongoing notification for the running app and updates it with the result of a remote
 * version check. createUpdateNotification reads the app's label and version name, posts a first
 * notification titled "label (version)", then queues the version request; on success the
 * notification is rebuilt with expanded text saying it is up to date or offering a Download
 * action. The title and text last posted are kept in fields so a later post can change one and
 * keep the other. A background thread polls the top task once a second and cancels the
 * notification when another package comes to the front.
 */
package com.taltevio.appnotification.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaltevioDevTools {

    private static final String TALTEVIO_LABS_API_URL = "https://labs.devtools.example/api";
    private static final String TALTEVIO_LABS_URL = "https://labs.devtools.example";
    private static final String PLATFORM_NAME = "android";
    private static final String LOG_TAG = "DevToolsNotification";
    /**
     * Single shared instance, created on first getInstance call; the constructor is private.
     */
    private static TaltevioDevTools instance;
    /**
     * Set to 1 by createUpdateNotification; every notify and cancel uses it, so each post replaces
     * the previous one.
     */
    private int notifyID;
    private NotificationManager mNotificationManager;
    /**
     * Loop flag of the polling thread: set true on create, cleared when another app is in front.
     */
    private boolean inApp;
    private Activity mContext;
    private String versionName;
    private String appLabel;
    /**
     * Last posted title and text, reused by the version-check notification and by the single-part
     * setters.
     */
    private String lastKnownContentTitle;
    private String lastKnownContentText;

    private LabsAppVersionService service;

    private TaltevioDevTools() {
    }

    public static TaltevioDevTools getInstance() {
        if (instance == null) {
            instance = new TaltevioDevTools();
        }
        return instance;
    }

    /**
     * Needs the manager set by createUpdateNotification.
     */
    public void destroyUpdateNotification() {
        this.mNotificationManager.cancel(notifyID);
    }

    /**
     * Keeps the last subtitle, so only the title changes; createUpdateNotification must have run
     * first, since it sets the context and manager.
     */
    public void setTitleOnNotification(final String contentTitle) {
        createNewNotificationOrUpdateExisting(contentTitle, lastKnownContentText);
    }

    public void setSubtitleOnNotification(final String contentText) {
        createNewNotificationOrUpdateExisting(lastKnownContentTitle, contentText);
    }

    public void createUpdateNotification(Activity context, final String apiServerRoot, final String token) {
        // The manager and context must be set before any post, since every notification reads
        // them.
        this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notifyID = 1;
        this.inApp = true;
        this.mContext = context;

        // If the lookup fails this stays empty, and as every package name starts with "", the
        // foreground check then never cancels; label and version also stay null, giving the title
        // "null (null)".
        String packageName = "";
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            versionName = packageInfo.versionName;
            packageName = packageInfo.packageName;
            // getApplicationLabel returns a CharSequence, hence the cast.
            appLabel = (String) context.getPackageManager().getApplicationLabel(applicationInfo);

        } catch (NullPointerException e) {
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Example: label "Demo" and version "1.2-b15" give the title "Demo (1.2-b15)", with
        // apiServerRoot as the subtitle.
        createNewNotificationOrUpdateExisting(String.format("%s (%s)", appLabel, versionName), apiServerRoot);

        initRetrofit();

        // Asynchronous; the result arrives in the callback below.
        this.service.checkApiVersion(token, PLATFORM_NAME, getLabsRequestCallback());

        startCheckingForegroundApp(context, packageName);
    }

    private void initRetrofit(){
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setServer(TALTEVIO_LABS_API_URL)
                .build();
        service = restAdapter.create(LabsAppVersionService.class);
    }

    /**
     * On success the four fields go to the notification first, then each is logged; String.valueOf
     * prints null fields as "null".
     */
    private Callback<LabsAppVersionResponse> getLabsRequestCallback() {
        return new Callback<LabsAppVersionResponse>() {
            @Override
            public void success(LabsAppVersionResponse labsAppVersionResponse, Response response) {

                checkCurrentVersionAndUpdateBigNotification(
                                labsAppVersionResponse.getLatestVersion(),
                                labsAppVersionResponse.getLastDeployed(),
                                labsAppVersionResponse.getChangeLog(),
                                labsAppVersionResponse.getApplicationUrl());

                Log.d(LOG_TAG, String.valueOf(labsAppVersionResponse.getLatestVersion()));
                Log.d(LOG_TAG, String.valueOf(labsAppVersionResponse.getApplicationUrl()));
                Log.d(LOG_TAG, String.valueOf(labsAppVersionResponse.getChangeLog()));
                Log.d(LOG_TAG, String.valueOf(labsAppVersionResponse.getLastDeployed()));
            }

            // Failures leave the first notification unchanged.
            @Override
            public void failure(RetrofitError error) {
            }
        };
    }

    /**
     * Rebuilds the notification from the last title and text so the version result does not
     * overwrite them, then adds the expanded text.
     */
    private void checkCurrentVersionAndUpdateBigNotification(String latestVersion, String lastDeployed, String changeLog, String appUrl) {

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_notification_android_labs_logo)
                        .setContentTitle(lastKnownContentTitle)
                        .setContentText(lastKnownContentText)
                        .setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), 0))
                        .setOngoing(true);


        // Also shown when the build numbers cannot be compared.
        String infoText = "Up to date.";
        if (isNewerAvailable(latestVersion)) {


            // Example: appUrl "apps/42" opens "<labs site>/apps/42" in a viewer.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s/%s", TALTEVIO_LABS_URL, appUrl)));
            final PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            mBuilder.addAction(android.R.drawable.stat_sys_download, "Download", pIntent);
            infoText = String.format("Newer version available (%s).\n\nChange log:\n%s\n\n%s", latestVersion, changeLog, lastDeployed);

        }
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(infoText));
        // Same ID, so this replaces the first notification.
        this.mNotificationManager.notify(notifyID, mBuilder.build());

    }

    // Compares the build numbers that follow "-b" in the version names.
    private boolean isNewerAvailable(String latestVersion) {
        try {
            // Example: "1.0-b12" splits into ["1.0", "12"], giving 12; a latest version "1.1-b15"
            // gives 15, and 15 > 12 returns true.
            int thisBuildNumber = Integer.valueOf(versionName.split("-b")[1]);
            int labsBuildNumber = Integer.valueOf(latestVersion.split("-b")[1]);
            // Equal builds return false.
            return labsBuildNumber > thisBuildNumber;
        } catch (NullPointerException e) {
            // Null version names land here.
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            // A name without "-b" has no second part.
            return false;
        } catch (NumberFormatException e) {
            // Non-digits after "-b", such as "1.0-b12rc", land here.
            return false;
        }
    }

    private void createNewNotificationOrUpdateExisting(final String contentTitle, final String contentText) {
        // Stored before posting so later partial updates reuse them.
        lastKnownContentTitle = contentTitle;
        lastKnownContentText = contentText;

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_notification_android_labs_logo)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), 0))
                        .setOngoing(true);
        this.mNotificationManager.notify(notifyID, mBuilder.build());
    }

    // Removes the notification once another app's task comes to the foreground.
    private void startCheckingForegroundApp(final Context context, final String packageName) {
        // The loop sleeps before each check, so the first check runs after one second.
        new Thread(new Runnable() {
            long sleepSeconds = 1;
            long milisecondsInSecond = 1000;

            @Override
            public void run() {
                try {
                    while (inApp) {
                        Thread.sleep(sleepSeconds * milisecondsInSecond);
                        checkCurrentInFocusApp();
                    }
                } catch (InterruptedException e) {
                    // Interruption ends polling without cancelling the notification.
                    e.printStackTrace();
                }
            }

            private void checkCurrentInFocusApp() {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Asks for at most one task, the one in front.
                List<ActivityManager.RunningTaskInfo> runningTasksInfo = am.getRunningTasks(1);
                if (!runningTasksInfo.isEmpty() && runningTasksInfo.size() == 1) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = runningTasksInfo.get(0);
                    String appPackageName = runningTaskInfo.topActivity.getPackageName();


                    // Prefix match: with packageName "com.app", a top package "com.app.debug" also
                    // keeps the notification.
                    if (!appPackageName.startsWith(packageName)) {
                        destroyUpdateNotification();
                        // Clears the flag so the loop ends after this check.
                        inApp = false;
                    }
                }
            }
        }).start();
    }
}
