/*
 * Posts system notifications through the NotificationManager. Downloads and uploads share
 * TRANSFER_ID, so each progress update replaces the previous one and only one transfer
 * notification is ever on screen. The editor advice uses EDITOR_ID and sits beside it. Transfer
 * notifications are ongoing, so they stay until cancellAll clears every notification the app has
 * posted.
 */
package library.turboclient.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import library.turboclient.R;

/**
 * One progress notification for the running transfer, and the advice shown when a file opens in
 * another app.
 */
public final class NotificationHelper {

    static final int TRANSFER_ID = 1;
    static final int EDITOR_ID = 2;

    static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void updateDownload(Context context, String name, int progress, int max) {
        updateTransfer(context, android.R.drawable.stat_sys_download, context.getString(R.string.download), name, progress, max);
    }

    public static void updateUpload(Context context, String name, int progress, int max) {
        updateTransfer(context, android.R.drawable.stat_sys_upload, context.getString(R.string.upload), name, progress, max);
    }

    /**
     * setProgress takes max before progress, and the bar is determinate: a progress of 50 with a
     * max of 200 shows the bar a quarter full.
     */
    static void updateTransfer(Context context, int icon, String title, String name, int progress, int max) {
        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title)
                .setContentText(name).setProgress(max, progress, false).setOngoing(true).build();
        getManager(context).notify(TRANSFER_ID, notification);
    }

    public static void cancellAll(Context context) {
        getManager(context).cancelAll();
    }

    /**
     * Auto-cancel removes the advice once it is tapped, and posting again under EDITOR_ID replaces
     * it instead of adding a second one.
     */
    public static void adviseTurboEditor(Context context) {
        Notification notification = new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.advise_editor_title))
                .setContentText(context.getString(R.string.advise_editor_subtitle)).setAutoCancel(true).build();
        getManager(context).notify(EDITOR_ID, notification);
    }
}
