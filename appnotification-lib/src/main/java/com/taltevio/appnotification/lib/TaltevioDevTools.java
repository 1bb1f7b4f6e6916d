/*
 * Shows whether a newer build of the host app exists, either as an ongoing status-bar notification
 * or as an alert dialog, by asking a remote version service through LabsAppVersionApi and
 * comparing its latest version with the installed versionName. One shared instance keeps the
 * notification builder, dialog, owning activity and version name between calls.
 * createUpdateNotification and createUpdateDialog start the asynchronous check, and
 * getLabsRequestCallback routes each reply to the notification or the dialog. For the
 * notification, a background thread checks every second whether the app is still in the foreground
 * and cancels the notification once it is not.
 */
package com.taltevio.appnotification.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaltevioDevTools {

    private static final String TALTEVIO_LABS_URL = "https://labs.example";
    private static final String PLATFORM_NAME = "android";
    private static final String LOG_TAG = "DevNotification";
    /**
     * Created on the first getInstance call and then reused, so the notification and dialog state
     * outlives any single activity.
     */
    private static TaltevioDevTools instance;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set to 1 by createUpdateNotification; every notify and cancel uses it, so each update
     * replaces the same notification.
     */
    private int notifyID;
    /**
     * Volatile because the main thread sets it to true while the polling thread reads it and
     * clears it; the polling loop ends once it is false.
     */
    private volatile boolean inApp;
    /**
     * Last activity given to either create method; it backs the notification PendingIntents and
     * starts the download intent from the dialog.
     */
    private Activity activity;
    /**
     * Installed versionName read by the create methods; if it stays null, isNewerAvailable returns
     * false.
     */
    private String versionName;
    private String appLabel;

    /**
     * True while no notification flow is running; createUpdateNotification clears it and
     * destroyUpdateNotification restores it. A late notification reply is dropped while it is
     * true.
     */
    private boolean isNotificationEnabled = true;
    /**
     * When true, the dialog cannot be cancelled and its cancel button gets no listener.
     */
    private boolean isMandatory;
    private AlertDialog dialog;

    private TaltevioDevTools() {

    }

    public static TaltevioDevTools getInstance() {
        if (instance == null) {
            instance = new TaltevioDevTools();
        }

        return instance;
    }

    /**
     * Also called by the polling thread when the app leaves the foreground; it does nothing if no
     * notification was ever created, and otherwise lets createUpdateNotification run again.
     */
    public void destroyUpdateNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifyID);
            isNotificationEnabled = true;
        }
    }

    /**
     * Re-posts under the same id so the new title replaces the shown one; it does nothing before
     * createUpdateNotification has set the manager.
     */
    public void setTitleOnNotification(String contentTitle) {
        if (mNotificationManager != null) {
            mBuilder.setContentTitle(contentTitle);
            mNotificationManager.notify(notifyID, mBuilder.build());
        }
    }

    public void setSubtitleOnNotification(String contentText) {
        if (mNotificationManager != null) {
            mBuilder.setContentText(contentText);
            mNotificationManager.notify(notifyID, mBuilder.build());
        }
    }

    /**
     * Runs only when no notification flow is active. It posts a progress notification, starts the
     * version request and starts foreground polling, then blocks further calls until the
     * notification is destroyed.
     */
    public void createUpdateNotification(final Activity context, final String token) {
        if (isNotificationEnabled) {

            mNotificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            notifyID = 1;
            inApp = true;
            activity = context;

            // The empty Intent is only a placeholder content intent; a newer-version reply
            // replaces it with the download link.
            mBuilder =
                    new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.taltevio_push_icon)
                            .setContentIntent(PendingIntent.getActivity(activity, 0, new Intent(), 0))
                            .setOngoing(true);

            // Stays empty if the lookup fails; because every string starts with "", the poller
            // would then treat any foreground package as this app.
            String packageName = "";
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                ApplicationInfo ai = packageInfo.applicationInfo;
                versionName = packageInfo.versionName;
                packageName = packageInfo.packageName;
                // If the lookup fails, appLabel and versionName keep their earlier values, or
                // null, and the title formats as "null (null)".
                appLabel = (String) context.getPackageManager()
                        .getApplicationLabel(ai);
            } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Error reading package information");
            }

            // For example, label "Demo" with version "1.2.0-b15" gives the title "Demo
            // (1.2.0-b15)", shown with an indeterminate progress bar until the reply arrives.
            createNewNotificationOrUpdateExisting(String.format("%s (%s)", appLabel, versionName));

            LabsAppVersionApi.getService().checkApiVersion(token, PLATFORM_NAME, getLabsRequestCallback(false));
            startCheckingForegroundApp(context, packageName);
            // Cleared only after everything has started, so calls repeated before
            // destroyUpdateNotification are ignored.
            isNotificationEnabled = false;
        }
    }

    /**
     * Prepares a hidden dialog and requests the latest version; the dialog is shown only if the
     * reply reports a newer version.
     */
    public void createUpdateDialog(final Activity activity, String token, boolean isMandatory) {
        // An existing dialog made for this activity is reused. Only its cancelability is updated
        // and the version is checked again.
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            this.isMandatory = isMandatory;
            dialog.setCancelable(!isMandatory);
            LabsAppVersionApi.getService()
                    .checkApiVersion(token, PLATFORM_NAME, getLabsRequestCallback(true));
        } else {
            this.isMandatory = isMandatory;
            this.activity = activity;
            // Built but not shown yet; showUpdateNotificationDialog decides whether it appears.
            dialog = new AlertDialog.Builder(activity).create();
            dialog.setOwnerActivity(activity);
            dialog.setView(activity.getLayoutInflater()
                    .inflate(R.layout.update_notification_dialog_layout, null), 0, 0, 0, 0);

            dialog.setCancelable(!this.isMandatory);
            try {
                PackageInfo packageInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // Only versionName is read here; appLabel is not needed by the dialog.
                versionName = packageInfo.versionName;
            } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Error reading package information");
            }

            LabsAppVersionApi.getService().checkApiVersion(token, PLATFORM_NAME, getLabsRequestCallback(true));

        }
    }

    /**
     * Releases the dialog only if it is showing; a hidden dialog is kept and can still be shown by
     * a pending reply.
     */
    public void removeUpdateDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Handles a dialog reply. It fills the layout with the current version, latest version and
     * change log, and wires the buttons.
     */
    private void showUpdateNotificationDialog(final String changeLog, final String latestVersion,
                                              final String applicationUrl) {

        // removeUpdateDialog may have released the dialog before this reply came.
        if (dialog == null) {
            return;
        }

        // Dismissed first so a repeated check refreshes the dialog instead of stacking another
        // show.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (isNewerAvailable(latestVersion)) {
            // show() comes before the lookups so the dialog's content view exists when
            // findViewById searches it.
            dialog.show();
            TextView changelogTextView = (TextView) dialog.findViewById(R.id.changelog_text_view);
            TextView currentVersionTextView =
                    (TextView) dialog.findViewById(R.id.current_version_text_view);
            TextView latestVersionTextView =
                    (TextView) dialog.findViewById(R.id.latest_version_text_view);
            TextView updateButton = (TextView) dialog.findViewById(R.id.update_button);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button);

            currentVersionTextView.setText(versionName);
            latestVersionTextView.setText(latestVersion);
            changelogTextView.setText(changeLog);
            // For example, applicationUrl "apps/42" opens the base URL followed by "/apps/42".
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    String.format("%s/%s", TALTEVIO_LABS_URL, applicationUrl)));

            // NEW_TASK lets the viewer start as its own task, apart from the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });

            // For a mandatory update the notice stays visible and the cancel button gets no click
            // listener, so only the update button closes the dialog.
            if (!isMandatory) {
                dialog.findViewById(R.id.mandatory_update_text_view).setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * true yields a callback that updates the dialog, false one that updates the notification;
     * both only log on failure.
     */
    private Callback<LabsAppVersionResponse> getLabsRequestCallback(final boolean isDialogNotification) {
        if (isDialogNotification) {
            return new Callback<LabsAppVersionResponse>() {
                @Override
                public void success(LabsAppVersionResponse labsAppVersionResponse, Response response) {
                    showUpdateNotificationDialog(labsAppVersionResponse.getChangeLog(),
                            labsAppVersionResponse.getLatestVersion(), labsAppVersionResponse.getApplicationUrl());
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                    Log.e(LOG_TAG, "Callback failure");
                    // TODO try to output error body
                }
            };
        } else {
            return new Callback<LabsAppVersionResponse>() {
                @Override
                public void success(LabsAppVersionResponse labsAppVersionResponse, Response response) {
                    checkCurrentVersionAndUpdateBigNotification(
                            labsAppVersionResponse.getLatestVersion(),
                            labsAppVersionResponse.getLastDeployed(), labsAppVersionResponse.getChangeLog(),
                            labsAppVersionResponse.getApplicationUrl());
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                    Log.e(LOG_TAG, "Callback failure");
                    // TODO try to output error body
                }
            };
        }
    }

    /**
     * Replaces the progress notification with the final result. A newer version gets a download
     * action and expanded change-log text; otherwise the text is "Up to date".
     */
    private void checkCurrentVersionAndUpdateBigNotification(final String latestVersion, String lastDeployed,
                                                             String changeLog, String appUrl) {
        // Once the notification was removed, a late reply does not post it again.
        if (isNotificationEnabled) {
            return;
        }
        String style;
        if (isNewerAvailable(latestVersion)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    String.format("%s/%s", TALTEVIO_LABS_URL, appUrl)));

            // The same PendingIntent serves as both the tap target and the Download action.
            final PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);

            mBuilder.setContentText("New version available");
            mBuilder.setContentIntent(pIntent);
            //noinspection deprecation
            mBuilder.addAction(android.R.drawable.stat_sys_download, "Download", pIntent);
            // For example, "Newer version available (1.3.0).\n\nChange log:\nfixes\n\n" followed
            // by the lastDeployed text.
            style = String.format("Newer version available (%s).\n\nChange log:\n%s\n\n%s", latestVersion,
                    changeLog, lastDeployed);
        } else {
            mBuilder.setContentText("Up to date");
            style = "Up to date.";
        }

        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(style));
        // A maximum of 0 with indeterminate false removes the progress bar shown while waiting.
        mBuilder.setProgress(0, 0, false);
        mNotificationManager.notify(notifyID, mBuilder.build());
    }

    /**
     * Example: "1.2.0-b15" against "1.2.1-b17" compares builds, and 17 > 15 gives true. "1.2.0"
     * against "1.3.0-rc" compares codes, and 1003000 > 1002000 gives true.
     */
    private boolean isNewerAvailable(String latestVersion) {
        // if both versions have a build number ("-b<number>"), compare by build,
        // else compare by version code.
        Log.d(LOG_TAG, "this version " + versionName + " latest version " + latestVersion);
        // A version that is unknown (no versionName, or no latest_version in the reply) is not newer.
        if (versionName == null || latestVersion == null) {
            return false;
        }
        if (versionCodeHaveBuildNumber(versionName) && versionCodeHaveBuildNumber(latestVersion)) {
            Log.d(LOG_TAG, "Comparing by build number");
            try {
                // The last piece after "-b" is the build; "1.0-beta-b12" splits into "1.0", "eta",
                // "12", giving 12.
                String[] versionNameSplitted = versionName.split("-b");
                String[] latestVersionSplitted = latestVersion.split("-b");

                int thisVersionBuilds =
                        Integer.valueOf(versionNameSplitted[versionNameSplitted.length - 1]);

                int latestVersionBuilds =
                        Integer.valueOf(latestVersionSplitted[latestVersionSplitted.length - 1]);

                Log.d(LOG_TAG,
                        "Extracted versions " + thisVersionBuilds + " latest " + latestVersionBuilds);
                // Only a strictly larger build counts as newer; equal builds return false.
                return latestVersionBuilds > thisVersionBuilds;
            } catch (NullPointerException e) {
                return false;
            }
        }

        Log.d(LOG_TAG, "Comparing by version code");
        String currentVersionCode;
        String latestVersionCode;

        // Keeps the part before the first hyphen, so "2.1.0-rc-3" becomes "2.1.0".
        if (versionName.contains("-")) {
            currentVersionCode = versionName.split("-")[0];
        } else {
            currentVersionCode = versionName;
        }

        if (latestVersion.contains("-")) {
            latestVersionCode = latestVersion.split("-")[0];
        } else {
            latestVersionCode = latestVersion;
        }

        Log.d(LOG_TAG, "Version codes: current " + currentVersionCode + " latest " + latestVersionCode);

        // A part that is not a number, or an empty code, throws NumberFormatException and is
        // treated as not newer.
        try {
            long currentVersionValue = calculateVersionValue(currentVersionCode);
            long latestVersionValue = calculateVersionValue(latestVersionCode);
            Log.d(LOG_TAG, "Version value: current " + currentVersionValue + " latest " + latestVersionValue);
            return latestVersionValue > currentVersionValue;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Weights the first three dot parts by 1000000, 1000 and 1; integer division makes the weight
     * of any later part 0. For example, "2.10.3" gives 2010003. Ordering holds while the second
     * and third parts stay below 1000.
     */
    private long calculateVersionValue(String code) {
        String[] codeSplit = code.split("\\.");
        long result = 0L;
        int weight = 1000000;

        for (String number : codeSplit) {
            long value = Long.valueOf(number);
            result += weight * value;
            weight /= 1000;
        }
        return result;
    }

    /**
     * True only when text after the last "-b" parses as an int. "1.0-b" splits to just "1.0"
     * because trailing empty pieces are dropped, so it gives false, as does a build beyond int
     * range.
     */
    private boolean versionCodeHaveBuildNumber(String versionName) {
        if (!versionName.contains("-b")) {
            return false;
        }
        String[] splittedString = versionName.split("-b");
        String buildCode = splittedString[splittedString.length - 1];

        try {
            Integer.valueOf(buildCode).intValue();
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Progress with maximum 0 and indeterminate true shows a spinner-style bar until
     * checkCurrentVersionAndUpdateBigNotification replaces it.
     */
    private void createNewNotificationOrUpdateExisting(String contentTitle) {
        mBuilder.setContentTitle(contentTitle)
                .setContentText("Retrieving app information from Labs")
                .setProgress(0, 0, true);

        mNotificationManager.notify(notifyID, mBuilder.build());
    }

    /**
     * Polls on a new thread. It sleeps one second before each check, and once inApp turns false it
     * cancels the notification. An interrupt ends the loop without cancelling.
     */
    private void startCheckingForegroundApp(final Context context, final String packageName) {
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
                    destroyUpdateNotification();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // inApp is updated only when a package list was obtained; a null list leaves it
            // unchanged. A match is any foreground package that starts with packageName.
            private void checkCurrentInFocusApp() {
                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                boolean isContextAppRunning = false;

                String[] activePackages = getForegroundAppPackageName(am);

                if (activePackages != null) {
                    for (String activePackage : activePackages) {
                        if (activePackage.startsWith(packageName)) {
                            isContextAppRunning = true;
                            break;
                        }
                    }

                    inApp = isContextAppRunning;
                }
            }

            // Above KITKAT_WATCH it collects the packages of every process with foreground
            // importance; an empty result makes inApp false. On older versions it takes the top
            // activity's package of the most recent task, and returns null if no task is listed.
            private String[] getForegroundAppPackageName(ActivityManager am) {

                String[] ret = null;

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

                    Set<String> activePackages = new HashSet<>();
                    List<ActivityManager.RunningAppProcessInfo> processInfos =
                            am.getRunningAppProcesses();

                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                        if (processInfo.importance ==
                                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            activePackages.addAll(Arrays.asList(processInfo.pkgList));
                        }
                    }

                    ret = activePackages.toArray(new String[activePackages.size()]);
                } else {
                    List<ActivityManager.RunningTaskInfo> runningTasksInfo = am.getRunningTasks(1);

                    if (runningTasksInfo.size() == 1) {
                        ActivityManager.RunningTaskInfo runningTaskInfo = runningTasksInfo.get(0);
                        ret = new String[]{runningTaskInfo.topActivity.getPackageName()};
                    }
                }

                return ret;
            }
        }).start();
    }
}
