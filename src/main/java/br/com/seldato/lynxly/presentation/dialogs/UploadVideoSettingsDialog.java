/*
 * Lets the user name a video, choose a cover and a public or private audience, then uploads the
 * file at MainActivity.selectedPath in chunks. UploadVideo first reads the whole file into buffer
 * on the thread that starts it. In the background it asks the API service to create the stream,
 * sending the name, city, privacy flag, member ids, interests, the activity's cover and a JSON of
 * size and duration. The reply gives a stream id and a part count; buffer is split into that many
 * chunks, and a worker thread sends them one at a time through UploadFileTask, flagging the last.
 * The chunk being sent passes through the shared fields bufferParts and lenghtOfFile, so only one
 * chunk may be in flight at a time, while ListTagsTask fills a tag list whose entries a tap
 * appends to the name.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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
import br.com.seldato.lynxly.presentation.activities.BaseActivity;
import br.com.seldato.lynxly.presentation.activities.HomeActivity;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;
import br.com.seldato.lynxly.upload.MainActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

/**
 * Configuracoes para upload
 */

@SuppressLint("ValidFragment")
public class UploadVideoSettingsDialog extends DialogFragment implements View.OnClickListener {
    private TextView txtCancelar;
    private EditText edtVideoName;
    /**
     * Kept equal to the name field by the watcher set up in onCreateDialog, including text added
     * by a tag tap; sent as the stream name and used by parseFile as the file name.
     */
    public String videoName = "";
    private LinearLayout linearLayoutMain;
    public UploadVideoSettingsDialog uploadVideoSettingsDialog;
    private TextView txtPorcentagem;
    private LinearLayout linearLayoutUploading;
    private View view;
    private String title;
    /**
     * Sent with the stream request, where null is replaced by an empty string.
     */
    private String city;
    /**
     * Opened on MainActivity.selectedPath by readBytesFromFile and by UploadVideo.onPreExecute;
     * each open replaces the previous stream in this field.
     */
    public FileInputStream fileInputStream;
    /**
     * Index of the chunk the upload loop is currently sending.
     */
    int part;

    private LinearLayout linearLayoutProgressTags;
    private LinearLayout linearLayoutTags;

    /**
     * False until the private label is tapped; sent to the service as "1" or "0".
     */
    private boolean isPrivate;

    private ProgressDialog pDialog;
    public ProgressBar progressBarImg;
    private ImageView imgViewEdtThumb;
    private ImageView imageViewIconEditThumb;

    private ProgressBar progressUpload;
    /**
     * Last percentage from doSomeTasks; the loop in simularProgressUpload runs until this reaches
     * 100.
     */
    private int progressBarStatus = 0;
    /**
     * Bound to the main looper so runnables posted from the progress thread can touch views.
     */
    private Handler progressBarHandler = new Handler(Looper.getMainLooper());
    /**
     * Despite its name, this is the step counter that doSomeTasks advances, starting at 0.
     */
    private long fileSize = 0;
    /**
     * Holds the file's bytes after reading, sized bufferSize; this is the array later split into
     * chunks.
     */
    byte[] buffer;
    /**
     * available() at the moment the file is opened, but never below 1024; sent as "size" and
     * divided by the server's part count.
     */
    public int bufferSize;
    /**
     * Member ids picked in SelectPeopleDialog; cleared by choosing public and joined with commas
     * in the stream request.
     */
    private List<String> privateGroup;

    /**
     * title prefills the name field and city goes into the upload request; both are kept in fields
     * rather than fragment arguments.
     */
    @SuppressLint("ValidFragment")
    public UploadVideoSettingsDialog(String title, String city) {
        this.title = title;
        this.city = city;
        privateGroup = new ArrayList<>();
        uploadVideoSettingsDialog = this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework's default dialog is discarded; the AlertDialog built at the end of this
        // method is returned instead.
        super.onCreateDialog(savedInstanceState);

        // view is kept in a field because setPrivateStatus looks up the two labels through it, so
        // that method only works after this has run.
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_upload_video_settings, null);

        view.findViewById(R.id.lbl_title).setOnClickListener(this);
        view.findViewById(R.id.lbl_private).setOnClickListener(this);
        view.findViewById(R.id.lbl_public).setOnClickListener(this);

        linearLayoutMain = (LinearLayout) view.findViewById(R.id.linear_layout_main);
        linearLayoutProgressTags = (LinearLayout) view.findViewById(R.id.linear_layout_progress_tags);
        linearLayoutTags = (LinearLayout) view.findViewById(R.id.linear_layout_tags);

        edtVideoName = (EditText) view.findViewById(R.id.txt_broadcast_name);
        // videoName is set directly because setText runs before the watcher is added and so does
        // not update it.
        edtVideoName.setText(title);
        videoName = title;
        edtVideoName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for typing and for programmatic setText, so a tag tap also updates
                // videoName.
                videoName = s.toString();
            }
        });

        // A new tag request starts each time the dialog is created; a null filter is passed to the
        // service's tags call.
        ListTagsTask listTagsTask = new ListTagsTask(null);
        listTagsTask.execute();

        view.findViewById(R.id.btn_upload_video).setOnClickListener(this);

        txtCancelar = (TextView) view.findViewById(R.id.txt_cancelar);
        txtCancelar.setOnClickListener(this);

        txtPorcentagem = (TextView) view.findViewById(R.id.txt_porcentagem);
        progressUpload = (ProgressBar) view.findViewById(R.id.progress_upload);
        linearLayoutUploading = (LinearLayout) view.findViewById(R.id.linear_layout_uploading);

        progressBarImg = (ProgressBar) view.findViewById(R.id.progressBar_feebback_image);
        imageViewIconEditThumb = (ImageView) view.findViewById(R.id.img_edt_thumb);
        imgViewEdtThumb = (ImageView) view.findViewById(R.id.img_broadcast_cover);
        imgViewEdtThumb.setOnClickListener(this);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.create();
    }

    /**
     * Swaps the radio-style icons on the two labels to match isPrivate.
     */
    public void setPrivateStatus() {
        if (isPrivate) {
            ((TextView) view.findViewById(R.id.lbl_public)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_off, 0, 0, 0);
            ((TextView) view.findViewById(R.id.lbl_private)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_on, 0, 0, 0);
        } else {
            ((TextView) view.findViewById(R.id.lbl_public)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_on, 0, 0, 0);
            ((TextView) view.findViewById(R.id.lbl_private)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_select_off, 0, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {

        // Every clickable view plays the same press animation before its action.
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.lbl_title:
                dismiss();
                break;
            case R.id.img_broadcast_cover:
                // The activity receives these views and a fresh BroadcastModel before the picker
                // opens, because the pick result goes to the activity, not to this fragment; the
                // upload later reads the activity's _newCover.
                BaseActivity baseActivity = (BaseActivity) getActivity();
                baseActivity.setViewChangeThumb(imgViewEdtThumb, imageViewIconEditThumb, progressBarImg, new BroadcastModel());
                Crop.pickImage(getActivity(), BaseActivity.PICK_COVER_REQUEST);
                break;
            case R.id.lbl_public:
                // Going public drops any members chosen earlier, so the request sends an empty id
                // list.
                privateGroup.clear();
                isPrivate = false;
                setPrivateStatus();
                break;
            case R.id.lbl_private:
                isPrivate = true;
                setPrivateStatus();
                // The private state is shown before the people dialog opens, so the icons switch
                // even if no one is picked.
                SelectPeopleDialog personDialog = new SelectPeopleDialog();
                personDialog.setOnGroupSelectedListener(new SelectPeopleDialog.OnGroupSelectedListener() {
                    @Override
                    public void onGroupSelected(List<String> ids) {
                        if (ids != null) {
                            // Each selection appends to the ids already held; only choosing public
                            // clears them.
                            privateGroup.addAll(ids);
                        }
                    }
                });
                personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonSelect");
                break;
            case R.id.btn_upload_video:
                // execute() runs onPreExecute right away on this thread, so the file is read and
                // initProgress called before the layouts swap.
                uploadVideo = new UploadVideo();
                uploadVideo.execute();
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutUploading.setVisibility(View.VISIBLE);
                break;
            case R.id.txt_cancelar:
                // Stops the upload: no further part is sent and home is not opened.
                uploadVideo.cancel(true);
                linearLayoutMain.setVisibility(View.VISIBLE);
                linearLayoutUploading.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void initProgress() {
        // The label shows 10 while the bar's own progress value is left unchanged.
        txtPorcentagem.setText("10");
        progressUpload.setMax(100);
    }


    public void simularProgressUpload() {
        // Moves the bar once per second from a background thread, with percentages from
        // doSomeTasks.
        new Thread(new Runnable() {
            public void run() {
                while (progressBarStatus < 100) {
                    // doSomeTasks reads bufferParts and lenghtOfFile, so a chunk must already be
                    // set before this thread starts.
                    progressBarStatus = doSomeTasks();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // View updates are posted to the main thread; this thread only computes the
                    // number.
                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressUpload.setProgress(progressBarStatus);
                            txtPorcentagem.setText(String.valueOf(progressBarStatus));
                        }
                    });
                }

                // After reaching 100 the thread waits one more second and ends without further UI
                // changes.
                if (progressBarStatus >= 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * The chunk being sent; assigned by the upload loop, by the UploadFileTask constructor and by
     * testaUp, and read by the request when it writes its body.
     */
    byte[] bufferParts;


    /**
     * Reads MainActivity.selectedPath with the same steps as UploadVideo.onPreExecute, leaving the
     * result in buffer and bufferSize; errors are only logged.
     */
    private void readBytesFromFile() {
        try {
            fileInputStream = new FileInputStream(MainActivity.selectedPath);
            // The minimum of 1024 keeps a positive array size when available() reports 0.
            bufferSize = Math.max(fileInputStream.available(), 1024);
            buffer = new byte[bufferSize];
            ByteArrayOutputStream out = new ByteArrayOutputStream(fileInputStream.available()); //Estimando um tamanho inicial para o buffer, pode ser ajustado.

            int i = 0;
            // buffer keeps whatever the last read put in it, while out collects every byte read.
            while ((i = fileInputStream.read(buffer)) > 0) {
                //Aqui voce tem o conteudo do arquivo em memoria (buffer).
                out.write(buffer, 0, i);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the given bytes to /sdcard/ with videoName plus .mp4 as the file name; any failure is
     * only logged.
     */
    public void parseFile(byte[] demBytes) {
        try {
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream fos = new FileOutputStream("/sdcard/" + videoName + ".mp4")) {
                fos.write(demBytes);
            } catch (Exception e) {

                e.printStackTrace();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs bufferParts set and lenghtOfFile nonzero. With a 3-byte chunk and lenghtOfFile 3,
     * calls return 33, 66 and 100 as fileSize goes from 1 to 3.
     */
    public int doSomeTasks() {
        if (fileSize <= bufferParts.length) {
            ++fileSize;
            // Long integer division, so fractions are dropped: 1 * 100 / 3 gives 33.
            return Integer.parseInt((fileSize * 100 / lenghtOfFile) + "");
        } else {
            return 100;
        }
    }

    /**
     * Chunks of buffer made in UploadVideo.onPostExecute, sent in list order.
     */
    List<byte[]> listBytes;
    /**
     * Null until the upload button is tapped; the cancel button and UploadFileTask.onPostExecute
     * read its cancelled flag.
     */
    UploadVideo uploadVideo;

    class UploadVideo extends AsyncTask<Void, String, VideoUploadModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // This runs on the thread that called execute, so the whole file is read there
                // before any background work.
                fileInputStream = new FileInputStream(MainActivity.selectedPath);
                bufferSize = Math.max(fileInputStream.available(), 1024);
                buffer = new byte[bufferSize];
                ByteArrayOutputStream out = new ByteArrayOutputStream(fileInputStream.available()); //Estimando um tamanho inicial para o buffer, pode ser ajustado.
                int i = 0;
                while ((i = fileInputStream.read(buffer)) > 0) {
                    //Aqui voce tem o conteudo do arquivo em memoria (buffer).
                    out.write(buffer, 0, i);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable video is not announced to the server.
                Application.showToast("Could not open this video");
                cancel(true);
            }
            // Runs even after a read failure, so the progress label is reset either way.
            initProgress();
        }

        /**
         * Serialises the map with Gson; for example size 2048 and duration 00:01:05 give a JSON
         * object holding those two strings.
         */
        private String parseJson(Map map) {
            Gson gson = new Gson();
            return gson.toJson(map).toString();

        }

        /**
         * For example 3725000 ms formats as 01:02:05.
         */
        private String parseDuration() {
            Calendar cal = Calendar.getInstance();
            // The duration in milliseconds is formatted in UTC with the pattern HH:mm:ss, so it
            // reads as hours, minutes and seconds.
            cal.setTimeInMillis(Long.valueOf(MainActivity.durationVideo));

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String destDate = sdf.format(cal.getTime());
            return destDate;
        }

        /**
         * Splits source into consecutive copies of chunksize bytes, the last one shorter: 10 bytes
         * with chunksize 4 give 4, 4 and 2. An empty source gives an empty list, and chunksize
         * must be positive or start never advances.
         */
        public List<byte[]> divideArray(byte[] source, int chunksize) {

            List<byte[]> result = new ArrayList<byte[]>();
            int start = 0;
            while (start < source.length) {
                int end = Math.min(source.length, start + chunksize);
                result.add(Arrays.copyOfRange(source, start, end));
                start += chunksize;
            }

            return result;
        }

        @Override
        protected VideoUploadModel doInBackground(Void... params) {
            // Stays null on any failure, which makes onPostExecute return without sending chunks.
            VideoUploadModel videoUploadModel = null;

            try {
                String duration = parseDuration();

                Map<String, String> postData = new HashMap<>();
                if (duration != null) {
                    // size is bufferSize, the estimate taken when the file was opened.
                    postData.put("size", String.valueOf(bufferSize));
                    postData.put("duration", duration);
                }
                String json = parseJson(postData);

                // Each id gets a trailing comma: ids 7 and 9 give "7,9,", and no ids give "".
                String ids = "";
                if (!privateGroup.isEmpty()) {
                    for (String id : privateGroup) {
                        ids += id + ",";
                    }
                }


                // execute() runs the call synchronously on this background thread; the host
                // activity must be a BaseActivity for the cover cast.
                Response<VideoUploadModel> response = Application.getInstance().getService().uploadVideo(
                        videoName,
                        city == null ? "" : city,
                        1,
                        isPrivate ? "1" : "0",
                        ids,
                        InterestActivity.idsInterest,
                        ((BaseActivity) getActivity())._newCover,
                        json).execute();

                // Only status 200 yields a model; any other status leaves it null.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    videoUploadModel = response.body();
                } else {
                    if (response != null && response.message() != null) {
                        Application.showToast("Erro");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling here means onPostExecute is not called, so no chunks are sent.
                cancel(true);
            }
            return videoUploadModel;

        }


        @Override
        protected void onPostExecute(VideoUploadModel videoUploadModel) {
            // Without a stream id and part count from the server there is nothing to send.
            if (videoUploadModel == null) {
                return;
            }

            // Rounded up, so there are never more chunks than parts. For example, bufferSize 1000
            // and parts 3 give dividir 334 and chunks of 334, 334 and 332. parts must be at least 1.
            int dividir = (bufferSize + videoUploadModel.parts - 1) / videoUploadModel.parts;
            listBytes = divideArray(buffer, dividir);

            // The chunks are sent from a worker thread, so the main thread never waits on the network.
            new Thread(new Runnable() {
                public void run() {
                    // Stops once the upload is cancelled.
                    for (int i = 0; i < listBytes.size() && !isCancelled(); i++) {
                        try {
                            // part, bufferParts and lenghtOfFile are set before the task so
                            // doSomeTasks reports progress for this chunk.
                            part = i;
                            bufferParts = listBytes.get(i);
                            lenghtOfFile = listBytes.get(i).length;
                            UploadFileTask uploadFileTask = new UploadFileTask(videoUploadModel, listBytes.get(i), i == listBytes.size() - 1);
                            // get() waits until the chunk's request returns. That keeps chunks going
                            // out in order and keeps bufferParts unchanged while the request reads it.
                            // A failed chunk ends the upload.
                            if (uploadFileTask.execute().get() == null) {
                                break;
                            }

                        } catch (InterruptedException e) {
                            // An interrupted or failed wait is logged and the loop moves on to the
                            // next chunk rather than stopping.
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }


    }

    /**
     * Length of the chunk being sent; doSomeTasks divides by it.
     */
    int lenghtOfFile;
    /**
     * The thread last started by testaUp.
     */
    Thread thread;

    /**
     * Sends one chunk on a new thread without returning a result; synchronized covers only the
     * field assignment and the thread start, not the send.
     */
    public synchronized void testaUp(VideoUploadModel videoUploadModel, byte[] bytes, boolean lastPosition) {
        bufferParts = bytes;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Same address as UploadFileTask: streams/{id}/upload, with last=1 added for the
                // final chunk.
                String urlApi = getActivity().getString(R.string.lynxly_api_url) + "streams/" + videoUploadModel.id + "/upload";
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
                    // The access token is sent as the whole Authorization value.
                    httpConn.setRequestProperty("Authorization", Application.getInstance().getAccess().accessToken);
                    httpConn.setRequestProperty("Content-Type", "video/mp4");
                    OutputStream outStream = httpConn.getOutputStream();
                    DataOutputStream request = new DataOutputStream(outStream);

                    // The body is the bufferParts field as it stands when this thread writes, so
                    // it must not be reassigned before then.
                    request.write(bufferParts);


                    request.flush();
                    request.close();
                    // getResponseCode waits for the server's reply to the posted bytes.
                    int status = httpConn.getResponseCode();

                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Server returned non-OK status: " + status);
                    }
                    InputStream responseStream = new
                            BufferedInputStream(httpConn.getInputStream());

                    BufferedReader responseStreamReader =
                            new BufferedReader(new InputStreamReader(responseStream));

                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // The reply is read line by line only to be logged.
                    while ((line = responseStreamReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    responseStreamReader.close();

                    String response = stringBuilder.toString();
                    Log.i("resposta upload", response);
                    httpConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Loads tags from the service and adds each as a tappable line under the name field.
     */
    private class ListTagsTask extends AsyncTask<Void, Void, List<TagModel>> {

        private String filter;

        public ListTagsTask(String filter) {
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The null check covers a task started before the layout was bound.
            if (linearLayoutProgressTags != null)
                linearLayoutProgressTags.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<TagModel> doInBackground(Void... params) {
            List<TagModel> tagModelList = null;

            try {

                // A failed or unsuccessful response leaves the list null, and onPostExecute then
                // adds nothing.
                Response<List<TagModel>> response = Application.getInstance().getService().tags(filter).execute();
                if (response != null && response.isSuccessful()) {
                    tagModelList = response.body();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling routes to onCancelled, which shows the connection error instead of
                // onPostExecute running.
                cancel(true);
            }

            return tagModelList;
        }

        @Override
        protected void onPostExecute(final List<TagModel> tagModels) {
            super.onPostExecute(tagModels);


            if (tagModels != null) {
                for (final TagModel tagModel : tagModels) {
                    final TextView text = new TextView(Application.getInstance().getApplicationContext());
                    // The trailing space is part of the tag text, so the tag beach becomes "#beach
                    // ".
                    final String tagName = "#" + tagModel.name + " ";


                    text.setTextColor(Color.parseColor("#424148"));
                    text.setTextSize(14);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 5);
                    text.setLayoutParams(layoutParams);
                    text.setText(tagName);

                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With name Trip and tag beach, the first tap gives "Trip #beach "; a
                            // second tap finds "#beach " already there and changes nothing.
                            if (!edtVideoName.getText().toString().contains(tagName.toString())) {
                                edtVideoName.setText(edtVideoName.getText().toString() + " " + text.getText().toString());
                            }
                        }
                    });
                    linearLayoutTags.addView(text);
                    // The spinner is hidden inside the loop, so it stays visible when the list is
                    // empty or null.
                    linearLayoutProgressTags.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Shown when doInBackground cancelled the task after an IOException.
            Application.showToast(R.string.connection_error);
        }
    }


    /**
     * Posts one chunk to the stream's upload address in the background; a non-null result means
     * the server answered 200.
     */
    public class UploadFileTask extends AsyncTask<Void, String, Response<JsonObject>> {

        public VideoUploadModel videoUploadModel;
        private boolean lastPosition;

        public UploadFileTask(VideoUploadModel videoUploadModel, byte[] bytes, boolean lastPosition) {
            this.videoUploadModel = videoUploadModel;
            // The chunk is stored in the dialog's shared fields, not in this task, so the next
            // constructor call replaces what this task will send.
            bufferParts = bytes;
            lenghtOfFile = bufferParts.length;
            this.lastPosition = lastPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Response<JsonObject> doInBackground(Void... voids) {
            // The last chunk's address carries last=1.
            String urlApi = getActivity().getString(R.string.lynxly_api_url) + "streams/" + videoUploadModel.id + "/upload";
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
                httpConn.setRequestProperty("Authorization", Application.getInstance().getAccess().accessToken);
                httpConn.setRequestProperty("Content-Type", "video/mp4");
                OutputStream outStream = httpConn.getOutputStream();
                DataOutputStream request = new DataOutputStream(outStream);
                // The body is read from the shared bufferParts field when the request is written.
                request.write(bufferParts);


                request.flush();
                request.close();
                int status = httpConn.getResponseCode();

                // Only 200 counts as success. Any other status is thrown and then logged by the
                // catch below, which returns null.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned non-OK status: " + status);
                }
                InputStream responseStream = new
                        BufferedInputStream(httpConn.getInputStream());

                BufferedReader responseStreamReader =
                        new BufferedReader(new InputStreamReader(responseStream));

                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                // The reply is read only for logging; its content does not affect the result.
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                responseStreamReader.close();

                String response = stringBuilder.toString();
                Log.i("resposta upload", response);
                httpConn.disconnect();
                // A non-null result marks a chunk the server took.
                return Response.success(new JsonObject());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Response<JsonObject> jsonObjectResponse) {
            super.onPostExecute(jsonObjectResponse);

            // Home opens after the last chunk only when it was taken and the upload not cancelled.
            if (jsonObjectResponse == null) {
                Application.showToast(R.string.connection_error);
            } else if (lastPosition && !uploadVideo.isCancelled()) {
                startActivity(new Intent(getActivity(), HomeActivity.class));
            }


        }
    }
}
