/*
 * Broadcast record mapped from JSON by Gson, with accessors for the id and the like and report
 * flags, and a builder for a streaming configuration JSONObject. getBroadcastConfig reads
 * streamUrl, streamName and streamAppName, so these should be filled before it is called.
 */
package br.com.seldato.lynxly.models;

import br.com.seldato.lynxly.interfaces.BroadcastActionsListener;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastModel {

    private static final String TAG = "BroadcastModel";
    public static final String TAG_BROADCAST_ID = "transmissao_id";

    @SerializedName("id")
    public long id;

    @SerializedName("usuario")
    public Person user;

    @SerializedName("nome")
    public String name;

    @SerializedName("url")
    public String url;

    // Data da criação da Transmissão
    @SerializedName("created")
    public String created;

    @SerializedName("stream_name")
    public String streamName;

    @SerializedName("stream_app_name")
    public String streamAppName;

    @SerializedName("stream_url")
    public String streamUrl;

    @SerializedName("stream_url_android")
    public String streamUrlAndroid;

    @SerializedName("download_stream")
    public String downloadStream;

    @SerializedName("localizacao")
    public String location;

    @SerializedName("like")
    public boolean liked;

    @SerializedName("follow")
    public boolean follow;

    @SerializedName("count_like")
    public int countLike;

    @SerializedName("views")
    public int views;

    @SerializedName("denuncia")
    public boolean denuncia;

    @SerializedName("categoria_id")
    public int _categoriaId;

    @SerializedName("categoria_slug")
    public String _categoriaSlug;

    @SerializedName("stream_thumb")
    public String streamThumb;

    @SerializedName("interesses")
    public List<InterestModel> listInterest;

    @SerializedName("tags")
    public List<TagModel> listTags;

    @SerializedName("duration")
    public String duration;

    @SerializedName("ondemand")
    public boolean ondemand;

    @SerializedName("privada")
    public boolean privada;

    private BroadcastActionsListener _listener;

    public JSONObject getBroadcastConfig(){

        JSONObject jsonData = new JSONObject();
        try {

            // streamUrl is spliced into JSON text, so a null value becomes the text null inside
            // the quotes, and a quote character in it makes parsing throw.
            JSONObject hosts = new JSONObject("{\"publish\": { \"rtmp\": \""+ streamUrl +"\"}}");

            // Stream ID
            jsonData.put("id", "live."+ streamName);
            // With Android's JSONObject, putting a null value removes the key, so a null
            // streamAppName leaves hub out.
            jsonData.put("hub", streamAppName);
            jsonData.put("title", streamName);
            jsonData.put("publishKey", "YOUR_PUBLISH_KEY");
            jsonData.put("publishSecurity", "dynamic");
            jsonData.put("hosts", hosts);

        } catch (JSONException e) {
            // Because hosts is parsed before any put, a failure there returns an empty object.
            e.printStackTrace();
        }

        return jsonData;
    }

    public long getId() {
        return id;
    }

    /**
     * Decimal text of the numeric id, so 42 gives 42 as a String.
     */
    public String getIdString(){
        return String.valueOf(id);
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * The reported state comes from the denuncia JSON flag.
     */
    public boolean isReported() {
        return denuncia;
    }

    public void setListener(BroadcastActionsListener _listener) {
        this._listener = _listener;
    }

}
