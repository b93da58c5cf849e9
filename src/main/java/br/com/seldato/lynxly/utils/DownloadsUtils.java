package br.com.seldato.lynxly.utils;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;

import java.util.HashMap;
import java.util.Map;

public class DownloadsUtils {

    /**
     * Maps the id returned by DownloadManager.enqueue to the broadcast being downloaded, so a
     * finished download can be traced back. Entries are only ever added here.
     */
    public static Map<Long, BroadcastModel> downloadMap = new HashMap<>();

    /**
     * Without write permission this only asks for it and enqueues nothing, so the caller has to
     * call again once permission is granted.
     */
    public static void downloadBroadcast(BroadcastModel pbroadcast) {
        // verify if the device has permission to write in the disk
        int permissionCheck = ActivityCompat.checkSelfPermission(Application.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            DownloadManager downloadManager = (DownloadManager) Application.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            Uri Download_Uri = Uri.parse(pbroadcast.downloadStream);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(pbroadcast.name);
            // set to be displayed in the notifications
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            //Set the local destination for the downloaded file to a path within the public external storage directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pbroadcast.getIdString() + ".mp4");

            long download_id = downloadManager.enqueue(request);

            DownloadsUtils.downloadMap.put(download_id,pbroadcast);

        } else {
            // ask permission
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The permission result reaches the current activity with request code 0.
            ActivityCompat.requestPermissions(ApplicationModel.getInstance().getCurrentActivity(), PERMISSIONS, ApplicationModel.PERMISSION_REQUEST);
        }
    }
}
