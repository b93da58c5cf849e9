/*
 * Gson maps an upload result: id, the url and thumb strings, a part count, and the stream name,
 * app name and URL, each read from its snake_case key.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class VideoUploadModel{

    @SerializedName("id")
    public long id;

    @SerializedName("url")
    public String url;

    @SerializedName("thumb")
    public String thumb;

    @SerializedName("parts")
    public int parts;

    @SerializedName("stream_name")
    public String streamName;

    @SerializedName("stream_app_name")
    public String streamAppName;

    @SerializedName("stream_url")
    public String streamUrl;


}
