/*
 * Lets the user name a picked video, tag it, choose public or private viewers and a cover, and
 * then uploads it in parts. The upload button opens a loading dialog and runs UploadVideo, which
 * reads the file at MainActivity.selectedPath into the shared buffer and sends the name,
 * visibility, group ids, cover and a size/duration JSON; the server replies with an id and a part
 * count. The buffer is cut into that many chunks, and a worker thread sends them one at a time
 * through UploadFileTask, waiting for each before starting the next. Chunk bytes pass through the
 * shared fields bufferParts and lenghtOfFile, which the simulated progress loop also reads.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.TagModel;
import br.com.seldato.lynxly.models.VideoUploadModel;
import br.com.seldato.lynxly.presentation.dialogs.ProgressDialog;
import br.com.seldato.lynxly.presentation.dialogs.SelectPeopleDialog;
import br.com.seldato.lynxly.upload.MainActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import retrofit2.Response;

public class UploadVideoSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Unlike progressDialog, this custom dialog is not shown or read anywhere in this class.
     */
    private ProgressDialog pDialog;
    /**
     * Set by the public and private labels; UploadVideo sends it as "1" or "0".
     */
    private boolean isPrivate;
    /**
     * Ids picked in SelectPeopleDialog. Only the public label clears it, so picking private twice
     * adds the second set of ids to the first.
     */
    private List<String> privateGroup;
    private EditText edtVideoName;
    /**
     * Starts as InterestActivity.title and is then kept equal to the name field by its
     * TextWatcher. This is the name UploadVideo sends and parseFile uses as the file name.
     */
    public String videoName = "";
    private String title;
    private TextView txtCancelar;
    private View view;
    private TextView txtCount, txtPorcentagem;
    private ProgressBar progressUpload;
    /**
     * Last percentage computed by doSomeTasks; the simulated progress loop stops once it reaches
     * 100.
     */
    private int progressBarStatus = 0;
    /**
     * Bound to the main looper so the worker thread in simularProgressUpload can post view updates
     * to it.
     */
    private Handler progressBarHandler = new Handler(Looper.getMainLooper());
    /**
     * Despite its name, this counts progress steps in doSomeTasks rather than holding a byte
     * length.
     */
    private long fileSize = 0;
    private LinearLayout linearLayoutUploading;
    public UploadVideoSettingsActivity uploadVideoSettingsActivity;
    public LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutTags;
    private LinearLayout linearLayoutProgressTags;
    public ProgressBar progressBarImg;
    private ImageView imageViewIconEditThumb;
    private ImageView imgViewEdtThumb;
    /**
     * Null whenever no loading dialog opened by createLoading is showing.
     */
    public android.app.ProgressDialog progressDialog = null;


    public void createLoading() {
        // The dialog is indeterminate, with no title and the loading label as its message.
        progressDialog = android.app.ProgressDialog.show(this, "", getString(R.string.lbCarregando), true);
    }

    public void closeLoading() {
        //close progress
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field means a second closeLoading, for example after a failed part and
            // then onCancelled, does nothing.
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload_video_settings);
        privateGroup = new ArrayList<>();

        uploadVideoSettingsActivity = this;

        findViewById(R.id.lbl_title).setOnClickListener(this);
        findViewById(R.id.lbl_private).setOnClickListener(this);
        findViewById(R.id.lbl_public).setOnClickListener(this);

        linearLayoutMain = (LinearLayout) findViewById(R.id.linear_layout_main);
        linearLayoutProgressTags = (LinearLayout) findViewById(R.id.linear_layout_progress_tags);
        linearLayoutTags = (LinearLayout) findViewById(R.id.linear_layout_tags);

        edtVideoName = (EditText) findViewById(R.id.txt_broadcast_name);
        // The name field starts with the title chosen on the interest screen.
        edtVideoName.setText(InterestActivity.title);
        videoName = InterestActivity.title;
        edtVideoName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the text appended by a tag tap, is copied here, so
                // UploadVideo sends what the field currently shows.
                videoName = s.toString();

            }
        });

        // A null filter is passed straight through to the tags service call.
        new ListTagsTask(null).execute();

        findViewById(R.id.btn_upload_video).setOnClickListener(this);
        txtCancelar = (TextView) findViewById(R.id.txt_cancelar);
        txtCancelar.setOnClickListener(this);
        txtCount = (TextView) findViewById(R.id.txt_count);
        txtPorcentagem = (TextView) findViewById(R.id.txt_porcentagem);
        progressUpload = (ProgressBar) findViewById(R.id.progress_upload);
        linearLayoutUploading = (LinearLayout) findViewById(R.id.linear_layout_uploading);

        progressBarImg = (ProgressBar) findViewById(R.id.progressBar_feebback_image);
        imageViewIconEditThumb = (ImageView) findViewById(R.id.img_edt_thumb);
        imgViewEdtThumb = (ImageView) findViewById(R.id.img_broadcast_cover);
        // Tapping the cover image starts the pick-and-crop flow handled in onClick and
        // onActivityResult.
        imgViewEdtThumb.setOnClickListener(this);
    }

    public void setPrivateStatus() {
        // The two labels act as a radio pair: the selected one gets the "on" drawable on its left
        // and the other gets the "off" drawable.
        if (isPrivate) {
            ((TextView) findViewById(R.id.lbl_public)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_off, 0, 0, 0);
            ((TextView) findViewById(R.id.lbl_private)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_on, 0, 0, 0);
        } else {
            ((TextView) findViewById(R.id.lbl_public)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_on, 0, 0, 0);
            ((TextView) findViewById(R.id.lbl_private)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_off, 0, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Every registered view plays the click animation. lbl_title has no case in the switch
        // below, so tapping it does nothing else.
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.img_broadcast_cover: {

                //default image
                ApplicationModel.getInstance().getCurrentActivity().setViewChangeThumb(imgViewEdtThumb, imageViewIconEditThumb, progressBarImg, new BroadcastModel());

                //choose a picture
                // The picked image comes back to this activity, see onActivityResult.
                Crop.pickImage(this, BaseActivity.PICK_COVER_REQUEST);
                break;
            }
            case R.id.lbl_public:
                // Switching to public drops any ids picked earlier, so none are sent with a public
                // upload.
                privateGroup.clear();
                isPrivate = false;

                setPrivateStatus();
                break;
            case R.id.lbl_private: {
                isPrivate = true;
                setPrivateStatus();

                // The dialog is shown through the current activity's fragment manager. The ids it
                // returns are added to privateGroup, and a null selection adds nothing.
                final SelectPeopleDialog personDialog = new SelectPeopleDialog();
                personDialog.setOnGroupSelectedListener(new SelectPeopleDialog.OnGroupSelectedListener() {
                    @Override
                    public void onGroupSelected(List<String> ids) {
                        if (ids != null) {
                            privateGroup.addAll(ids);
                        }
                    }
                });
                personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonSelect");
                break;
            }
            case R.id.btn_upload_video:
                // The dialog opened here stays up until onCancelled, a null upload reply, the last
                // part or a failed part closes it.
                createLoading();
                new UploadVideo().execute();
                break;
            case R.id.txt_cancelar:
                linearLayoutMain.setVisibility(View.VISIBLE);
                // Returns to the settings form. Any upload that has already started keeps running.
                linearLayoutUploading.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The pick is cropped here. The crop goes to the screen the thumb views were handed to, which
     * shows it and keeps it as its _newCover.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is cropped to 16:9 at no more than 1920x1080 and saved to the cache file
        // "cropped". A cancelled pick is not cropped and, like the crop result, is forwarded to
        // the current activity.
        if (requestCode == BaseActivity.PICK_COVER_REQUEST && resultCode == RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(data.getData(), destination).withAspect(16, 9).withMaxSize(1920, 1080).start(this, BaseActivity.PICK_COVER_CROP);
        } else {
            ApplicationModel.getInstance().getCurrentActivity().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Polls doSomeTasks every 500 ms on its own thread and posts each value to the progress bar
     * and both counters until it reaches 100.
     */
    public void simularProgressUpload() {
        new Thread(new Runnable() {
            public void run() {
                while (progressBarStatus < 100) {
                    // With a chunk of 4 bytes, the calls return 25, 50, 75 and then 100, so the
                    // bar fills in four steps of half a second each.
                    progressBarStatus = doSomeTasks();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressUpload.setProgress(progressBarStatus);
                            txtCount.setText(String.valueOf(progressBarStatus));
                            txtPorcentagem.setText(String.valueOf(progressBarStatus));
                        }
                    });
                }

                // The loop only exits at 100, so this check always passes and adds a last
                // half-second pause before the thread ends.
                if (progressBarStatus >= 100) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Each call adds one to fileSize while it is no greater than the current chunk length and
     * returns fileSize * 100 / lenghtOfFile using integer division. Once fileSize passes the chunk
     * length, it returns 100.
     */
    public int doSomeTasks() {
        while (true) {
            int progressoAtual;
            // The loop body runs at most once, because both branches leave it.
            if (fileSize <= bufferParts.length) {
                fileSize++;
                progressoAtual = (int) ((fileSize * 100) / lenghtOfFile);
                return progressoAtual;
            } else {
                break;
            }
        }
        return 100;
    }

    /**
     * Fetches the tag list off the main thread and adds one tappable label per tag under the name
     * field.
     */
    private class ListTagsTask extends AsyncTask<Void, Void, List<TagModel>> {

        private String filter;

        public ListTagsTask(String filter) {
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the tag loading indicator until the first label is added.
            if (linearLayoutProgressTags != null) {
                linearLayoutProgressTags.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<TagModel> doInBackground(Void... params) {
            try {
                Response<List<TagModel>> response = Application.getInstance().getService().tags(filter).execute();
                if (response != null && response.isSuccessful()) {
                    return response.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling means onCancelled runs, and shows the connection error, instead of
                // onPostExecute.
                cancel(true);
            }
            // A failed or empty-bodied response also returns null, which adds no labels and shows
            // no error.
            return null;
        }

        @Override
        protected void onPostExecute(List<TagModel> tagModels) {
            super.onPostExecute(tagModels);
            if (tagModels != null) {
                for (final TagModel tagModel : tagModels) {
                    final TextView lblTag = new TextView(Application.getInstance().getApplicationContext());
                    // A tag named beach shows as "#beach " with a trailing space.
                    final String tagName = "#" + tagModel.name + " ";
                    lblTag.setTextColor(Color.parseColor("#424148"));
                    lblTag.setTextSize(14);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, 5);

                    lblTag.setLayoutParams(lp);
                    lblTag.setText(tagName);
                    lblTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tag already present in the name is not added again. Otherwise,
                            // "Trip" becomes "Trip #beach ", and the TextWatcher updates
                            // videoName.
                            if (!edtVideoName.getText().toString().contains(tagName.toString())) {
                                final String videoName = edtVideoName.getText().toString();
                                edtVideoName.setText(videoName + " " + lblTag.getText().toString());
                            }
                        }
                    });
                    linearLayoutTags.addView(lblTag);
                    // The indicator is hidden inside the loop, so an empty tag list leaves it
                    // visible.
                    linearLayoutProgressTags.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Reads the selected video into buffer using the same steps as UploadVideo.onPreExecute, but
     * does not cancel anything on failure.
     */
    private void readBytesFromFile() {

        try {
            fileInputStream = new FileInputStream(MainActivity.selectedPath);
            // available() sets the buffer size, with a floor of 1024 bytes, and the same value is
            // later sent as the size.
            bufferSize = Math.max(fileInputStream.available(), 1024);
            buffer = new byte[bufferSize];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(fileInputStream.available());
            int readNum;
            while ((readNum = fileInputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, readNum);
            }


        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void parseFile(byte[] demBytes) {

        // Writes the bytes to an .mp4 file named after the current video name in /sdcard. Errors
        // are only printed.
        File dem = new File("/sdcard/" + videoName + ".mp4");
        try (FileOutputStream fos = new FileOutputStream(dem)) {
            fos.write(demBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    byte[] buffer;
    /**
     * The chunk being sent. UploadFileTask's constructor sets it, and its doInBackground posts
     * whatever this field holds at that moment.
     */
    byte[] bufferParts;
    public FileInputStream fileInputStream;
    public int bufferSize;
    /**
     * Length of the current chunk; doSomeTasks divides by it.
     */
    int lenghtOfFile;
    /**
     * Index of the chunk the upload thread is currently sending.
     */
    int part;
    boolean mPauseWorkLock;

    /**
     * Hops to the UI thread through a new thread. When lastPosition is true, it opens the loading
     * dialog; when it is false, it closes it.
     */
    public void UpFile(final boolean lastPosition) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (lastPosition) {
                                createLoading();
                            } else {
                                closeLoading();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Creates the upload on the server and then sends the file bytes in the number of parts the
     * server asks for.
     */
    class UploadVideo extends AsyncTask<Void, String, VideoUploadModel> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // This runs on the main thread before doInBackground, so the file is fully read
                // before the server is called.
                fileInputStream = new FileInputStream(MainActivity.selectedPath);
                bufferSize = Math.max(fileInputStream.available(), 1024);
                buffer = new byte[bufferSize];
                ByteArrayOutputStream baos = new ByteArrayOutputStream(fileInputStream.available());
                int readNum;
                while ((readNum = fileInputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, readNum);
                }


            } catch (IOException ex) {
                ex.printStackTrace();
                // An unreadable video is not announced to the server; onCancelled closes the
                // loading dialog.
                Application.showToast("Could not open this video");
                cancel(true);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeLoading();
        }

        private String parseJson(Map map) {
            // Gson turns a map of size and duration into a JSON object such as
            // {"size":"2048","duration":"00:01:30"}. Key order follows HashMap iteration.
            String result = new Gson().toJson(map).toString();
            return result;
        }

        private String parseDuration() {
            Calendar cal = Calendar.getInstance();
            // durationVideo is read as milliseconds and formatted in UTC with the 0-23 hour field,
            // so it reads as hours, minutes and seconds.
            cal.setTimeInMillis(Long.valueOf(MainActivity.durationVideo));
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // 3,725,000 ms formats as "01:02:05". The hour field wraps at 24, so 90,000,000 ms (25
            // hours) formats as "01:00:00".
            String time = dateFormat.format(cal.getTime());
            return time;
        }

        /**
         * Copies consecutive slices of at most chunksize bytes; only the last slice can be
         * shorter. For example, 10 bytes split by 4 gives slices of 4, 4 and 2. An empty source
         * gives an empty list, and chunksize must be positive or start never advances.
         */
        public List<byte[]> divideArray(byte[] source, int chunksize) {

            List<byte[]> result = new ArrayList<byte[]>();
            int start = 0;
            while (start < source.length) {
                int end = Math.min(source.length, start + chunksize);
                result.add(Arrays.copyOfRange(source, start, end ));
                start += chunksize;
            }

            return result;
        }
        @Override
        protected VideoUploadModel doInBackground(Void... params) {
            VideoUploadModel body = null;
            Response<VideoUploadModel> response = null;
            try {
                String duration = parseDuration();
                HashMap<String, String> hashMap = new HashMap<>();
                // format never returns null, so both keys are always present in the metadata.
                if (duration != null) {
                    hashMap.put("size", String.valueOf(bufferSize));
                    hashMap.put("duration", duration);
                }
                String metadata = parseJson(hashMap);

                String privateGroup = "";
                if (!UploadVideoSettingsActivity.this.privateGroup.isEmpty()) {
                    for (String group : UploadVideoSettingsActivity.this.privateGroup) {
                        // Each id is followed by a comma, so "a" and "b" become "a,b,". With no
                        // ids, an empty string is sent.
                        privateGroup += group + ",";
                    }
                }

                //new cover
                BaseActivity baseActivity;
                baseActivity = ApplicationModel.getInstance().getCurrentActivity();

                // This is the cover the current activity stored after the crop. It is sent as-is,
                // even if no cover was picked.
                String cover = baseActivity._newCover;

                // A missing city is sent as an empty string. The third argument is always 1.
                response = Application.getInstance().getService().uploadVideo(videoName, InterestActivity._city == null ? "" : InterestActivity._city, 1, isPrivate ? "1" : "0", privateGroup, InterestActivity.idsInterest, cover, metadata).execute();
                // Only HTTP 200 yields a body. Any other code returns null, and onPostExecute then
                // closes the loading dialog.
                if (response.code() == 200) {
                    body =  response.body();
                } else {
                    if (response != null && response.message() != null) {
                        Application.showToast("Erro");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // After a network failure, onCancelled closes the dialog instead of onPostExecute.
                cancel(true);
            }
            return body;
        }

        @Override
        protected void onPostExecute(VideoUploadModel videoUploadModel) {
            if (videoUploadModel == null) {
                closeLoading();
                return;
            }
            // Rounded up, so the chunk count never exceeds parts: 10,000,001 bytes in 4 parts gives
            // three chunks of 2,500,001 and a last one of 2,499,998.
            int dividir = (bufferSize + videoUploadModel.parts - 1) / videoUploadModel.parts;
            final List<byte[]> listBytes = divideArray(buffer, dividir);

            // The parts are sent from a worker thread, so the main thread never waits on the network.
            new Thread(new Runnable() {
                public void run() {
                    // part, bufferParts and lenghtOfFile are updated before each task, so the
                    // progress fields describe the chunk in flight.
                    for (int i=0;i<listBytes.size();i++) {
                        part = i;
                        bufferParts = listBytes.get(i);
                        lenghtOfFile = listBytes.get(i).length;
                        try {
                            // get() waits for this part's background work to finish before the next part
                            // starts, so parts reach the server in index order. Only the final chunk is
                            // flagged as last. A failed part ends the upload.
                            if (new UploadFileTask(videoUploadModel, listBytes.get(i), i == listBytes.size() - 1).execute().get() == null) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public class UploadFileTask extends AsyncTask<Void, String, Response<JsonObject>> {

        public VideoUploadModel videoUploadModel;
        private boolean lastPosition;

        /**
         * Puts the chunk in the shared fields instead of in the task. The caller must wait for
         * this task before building the next one, or the next one overwrites the bytes still to be
         * sent.
         */
        public UploadFileTask(VideoUploadModel videoUploadModel, byte[] bytes, boolean lastPosition) {
            this.videoUploadModel = videoUploadModel;
            bufferParts = bytes;
            lenghtOfFile = bufferParts.length;
            this.lastPosition = lastPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Response<JsonObject> doInBackground(Void... params) {

            // No onProgressUpdate is defined, so this published value has no visible effect.
            publishProgress("mensagem");

            // Every part goes to the same streams/<id>/upload URL. Only the last one adds last=1,
            // which tells the server the file is complete.
            String urlApi = getString(R.string.lynxly_api_url) + "streams/" + videoUploadModel.id + "/upload";
            if (lastPosition) {
                urlApi += "?last=1";
            }

            try {
                URL url = new URL(urlApi);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setRequestMethod("POST");
                // The access token is sent as the whole Authorization header, with no scheme
                // prefix.
                httpConn.setRequestProperty("Authorization",  Application.getInstance().getAccess().accessToken);
                httpConn.setRequestProperty("Content-Type", "video/mp4");

                OutputStream outputStream = httpConn.getOutputStream();
                DataOutputStream request = new DataOutputStream(outputStream);
                // The raw chunk bytes are the whole request body, with no multipart wrapping.
                request.write(bufferParts);

                request.flush();
                request.close();

                // Reading the status waits for the server to answer this part before the method
                // goes on.
                int status = httpConn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = new
                            BufferedInputStream(httpConn.getInputStream());

                    BufferedReader responseStreamReader =
                            new BufferedReader(new InputStreamReader(responseStream));

                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // The reply is read only so it can be logged; it does not change the result.
                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    responseStreamReader.close();

                    String response = stringBuilder.toString();
                    Log.i("resposta upload", response);

                } else {
                    // Any status other than 200 is treated as a failed part, through the catch
                    // below.
                    throw new IOException("Server returned non-OK status: " + status);
                }

                httpConn.disconnect();
                // A non-null result marks a part the server took.
                return Response.success(new JsonObject());

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null on failure: the error is shown in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Response<JsonObject> jsonObjectResponse) {
            super.onPostExecute(jsonObjectResponse);

            // The loading dialog is closed after the last part, or at a part that failed.
            if (jsonObjectResponse == null) {
                // A failed part shows the connection error. The loop in UploadVideo then stops, so
                // later parts are never sent.
                Application.showToast(R.string.connection_error);
            }
            // The dialog is closed after the final part succeeds or after any part fails. Middle
            // parts leave it open.
            if (lastPosition || jsonObjectResponse == null) {
                closeLoading();
            }
        }
    }
}
