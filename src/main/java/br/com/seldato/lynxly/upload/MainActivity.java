/*
 * Turns a picked video into a local path and a duration for the upload flow: onCreate wires the
 * button to onClick, which opens the system picker, and onActivityResult takes the returned uri
 * through getPath and then getDuration. Both statics are set before InterestActivity starts, so
 * that screen can read them as it opens.
 */
package br.com.seldato.lynxly.upload;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks the video to upload. The chosen file's path and duration are kept in the static
 * selectedPath and durationVideo for the upload screens, then InterestActivity opens in upload
 * mode and this screen closes.
 */
public class MainActivity extends BaseActivity {

    /**
     * onActivityResult acts only on results that carry this request code.
     */
    private static final int PICK_VIDEO_REQUEST = 1;

    /**
     * Path of a readable file holding the chosen video.
     */
    public static String selectedPath;
    /**
     * Duration of the chosen video in milliseconds; 0 when it cannot be read.
     */
    public static long durationVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_main);

        // The activity itself is the listener, so the tap arrives in onClick below.
        findViewById(R.id.btn_select_video).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_video:
                // ACTION_GET_CONTENT lets any provider offer a video, so the result is often a
                // content uri rather than a file path, which is why getPath exists.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, PICK_VIDEO_REQUEST);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, another request code or a result without a uri does nothing, and the
        // screen stays open.
        if (requestCode == PICK_VIDEO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = getPath(data.getData());
            if (path == null) {
                // On failure the statics keep the values of any earlier pick.
                Application.showToast("Could not open this video");
                return;
            }
            selectedPath = path;
            // Read from the resolved path, so a cache copy is measured the same way as an original
            // file.
            durationVideo = getDuration(path);

            Intent intent = new Intent(this, InterestActivity.class);
            intent.putExtra(InterestActivity.INTEREST, InterestActivity.CREATE_BROADCAST);
            intent.putExtra(InterestActivity.UPLOAD_VIDEO, true);
            startActivity(intent);
            // Finishing here means going back from the next screen skips this picker.
            finish();
        }
    }

    /**
     * A file uri gives its path; otherwise the media store's file path when it is readable, else
     * the content is copied to the cache. Null when the content cannot be read.
     */
    private String getPath(Uri uri) {
        // A file uri's path is returned without checking that it can be read.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        String path = null;
        try {
            // Providers may lack the DATA column (index -1) or throw, for example on permissions.
            // Either way path stays null and the content is copied instead.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                if (column >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A DATA path can exist but still be unreadable under storage restrictions, so it is used
        // only if canRead holds.
        if (path != null && new File(path).canRead()) {
            return path;
        }

        // The name is fixed, so each pick overwrites the previous copy.
        File file = new File(getCacheDir(), "upload_video");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // openInputStream may return null. Try-with-resources skips closing a null resource,
            // but the output file has already been created empty.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written copy is left in the cache; the null return makes the caller show
            // the toast.
            return null;
        }
    }

    /**
     * Returns METADATA_KEY_DURATION parsed as milliseconds. The result is 0 when the key is
     * absent, when the value is not a number, or when the source cannot be set.
     */
    private long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                // Releasing in finally frees the retriever on every path; a failure to release is
                // only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
