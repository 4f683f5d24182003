/*
 * Downloads an update APK in the background, offers it to the installer, and reports each stage
 * through one notification. onStartCommand builds the URL from UrlConstants.VERSION_DOWNLOAD and
 * CheckVersionUtils.fileName and prepares the target file through FileUtils. A worker thread then
 * downloads, posts the outcome and launches the install intent. Every start request spawns its own
 * thread, and the service stops itself when that thread ends, whatever the outcome.
 */
package cn.quasaro.weatherapp.activity.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.quasaro.network.Downloader;
import cn.quasaro.network.UrlConstants;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.weatherapp.R;

import java.io.IOException;

/**
 * Downloads the APK named by CheckVersionUtils.fileName on a background thread, shows the download
 * in a notification, then hands the file to the package installer and stops.
 */
public class UpdateService extends Service {
    private static final String TAG = UpdateService.class.getSimpleName();
    private static final String CHANNEL_ID = "update";
    /**
     * All statuses share this id, so each Notify call replaces the previous notification instead
     * of adding a new one.
     */
    private static final int NOTIFY_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, and returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = UrlConstants.VERSION_DOWNLOAD + "/" + CheckVersionUtils.fileName;
        // Sets FileUtils.updateFile, under external storage or, failing that, the app files folder.
        FileUtils.CreateFile(this, getString(R.string.app_name), ".apk");
        Notify("正在下载新版本...", android.R.drawable.stat_sys_download);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "download " + url + " to " + FileUtils.updateFile);
                boolean success;
                try {
                    // The && short-circuits, so the download is skipped when the target file could
                    // not be created. A false return from DownloadUriToFile counts as a failure
                    // just as an IOException does.
                    success = FileUtils.isCreateFileSuccess && Downloader.DownloadUriToFile(url, FileUtils.updateFile.getPath());
                } catch (IOException ex) {
                    Log.e(TAG, "下载失败：" + url, ex);
                    success = false;
                }
                if (success) {
                    Notify("下载完成", android.R.drawable.stat_sys_download_done);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(FileUtils.updateFile), "application/vnd.android.package-archive");
                    // Required because the activity is started from a Service context, which has
                    // no task of its own.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(install);
                    } catch (Exception ex) {
                        // A file:// Uri is refused from API 24 on (FileUriExposedException).
                        Log.e(TAG, "install: " + ex.getMessage(), ex);
                        Notify("安装失败", android.R.drawable.stat_notify_error);
                    }
                } else {
                    Notify("下载失败", android.R.drawable.stat_notify_error);
                }
                // Every path through run reaches this line, so the service ends after a single
                // download attempt.
                stopSelf();
            }
        }).start();
        // Not sticky: if the process is killed mid-download, the system does not restart the
        // service and the download is lost.
        return START_NOT_STICKY;
    }

    private void Notify(String text, int icon) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android 8.0 and later require a channel. Creating the same channel id again on each
        // status does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the status without making a sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(icon).setContentTitle(getString(R.string.app_name)).setContentText(text);
        manager.notify(NOTIFY_ID, builder.build());
    }
}
