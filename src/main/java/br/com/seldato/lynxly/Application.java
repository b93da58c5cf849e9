/*
 * Sets up app-wide services when the process starts and gives every screen static access to the
 * single instance. onCreate builds the private preferences, a main-thread handler and a Retrofit
 * client. That client's cookie jar stores the session cookie in the preferences and sends it back
 * with each request. onCreate also records each resumed BaseActivity as the current screen.
 * setUser stores the signed-in user and, on the main thread, swaps the Realtime Database listener
 * that rebuilds the direct-message list, unread count and image map; refreshConversations pushes
 * these to the conversation screen when it is in front. The static helpers post toasts and dialogs
 * to the main thread and turn server error bodies and message keys into text.
 */
package br.com.seldato.lynxly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.seldato.lynxly.api.APIGenericResponse;
import br.com.seldato.lynxly.api.ApiServices;
import br.com.seldato.lynxly.models.AccessModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.service.AccessTokenAsyncTask;
import br.com.seldato.lynxly.utils.Dispositivo;
import br.com.seldato.lynxly.vo.ConversationDirectChatVO;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app: preferences, the API client (its session cookie is kept in the preferences, so a session
 * outlives a restart), the signed-in user, the access token and the resumed screen.
 */
public class Application extends android.app.Application {

    public static final String LAST_TEMA = "LAST_TEMA";
    private static final String SESSION_COOKIE = "sessionCookie";

    /**
     * Set in onCreate; the static helpers below read it, so they may only be used after the
     * process's Application has been created.
     */
    private static Application instance;

    /**
     * Private preferences file "lynxly"; the cookie jar reads and writes the session cookie here.
     */
    public SharedPreferences sp;
    public ApiServices _service;
    /**
     * Bound to the main looper, so runnables posted from worker threads (toasts, the update
     * dialog, conversation setup) run on the UI thread.
     */
    public Handler _handler;
    public boolean logout;
    /**
     * numMsgNoRead, hashMapImgUser and listConversationDirectChatVOsApplications are rebuilt by
     * followConversations on the main thread; screens read these public fields directly.
     */
    public int numMsgNoRead;
    public HashMap<String, Object> hashMapImgUser = new HashMap<>();
    public List<ConversationDirectChatVO> listConversationDirectChatVOsApplications = new ArrayList<>();

    /**
     * volatile, so a value set on one thread is seen by reads on any other thread.
     */
    private volatile UserModel user;
    private volatile AccessModel access;
    /**
     * The reference and listener currently attached, kept so the next followConversations can
     * detach them before following another user.
     */
    private DatabaseReference channelsReference;
    private ValueEventListener channelsListener;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sp = getSharedPreferences("lynxly", MODE_PRIVATE);
        _handler = new Handler(Looper.getMainLooper());

        OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Each cookie overwrites the same key, so when a response sets several cookies
                // only the last one is kept; that one stored cookie is the whole session.
                for (Cookie cookie : cookies) {
                    sp.edit().putString(SESSION_COOKIE, cookie.toString()).apply();
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList<>();
                // The stored text is parsed against the request URL; when it does not parse for
                // this URL, Cookie.parse gives null and the request goes out without a cookie.
                Cookie cookie = Cookie.parse(url, sp.getString(SESSION_COOKIE, ""));
                if (cookie != null) {
                    cookies.add(cookie);
                }
                return cookies;
            }
        }).build();
        // The base URL comes from a string resource; Gson converts the bodies, and every call
        // shares the cookie jar above.
        _service = new Retrofit.Builder()
                .baseUrl(getString(R.string.lynxly_api_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiServices.class);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only BaseActivity screens become current; resuming any other activity leaves the
                // previous one recorded, and that is the one refreshConversations and
                // callUpdateDialog then use.
                if (activity instanceof BaseActivity) {
                    ApplicationModel.getInstance().setCurrentActivity((BaseActivity) activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public ApiServices getService() {
        return _service;
    }

    public UserModel getLoggedUser() {
        return user;
    }

    /**
     * A signed-in user also gets the app's access token, and their direct-message conversations
     * are followed from then on.
     */
    public void setUser(final UserModel user) {
        this.user = user;
        if (user != null) {
            // Only a non-null user starts the token task; passing null skips it but still clears
            // the conversations below.
            new AccessTokenAsyncTask().execute();
        }
        // Posted to the main handler because followConversations rewrites the lists that screens
        // read, and the database callbacks also run there; setUser itself may be called from any
        // thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                followConversations(user);
            }
        });
    }

    /**
     * Keeps listConversationDirectChatVOsApplications (the same list, refilled newest channel
     * first), numMsgNoRead (conversations whose summary is not read) and hashMapImgUser (per
     * channel, the image of another participant) from the person's channel summaries under
     * dev/directmessage/users/id-<id>/channels. Runs on the main thread, where the events arrive.
     */
    private void followConversations(UserModel user) {
        // The previous user's listener is detached first, otherwise its callbacks would keep
        // refilling the shared list.
        if (channelsReference != null) {
            channelsReference.removeEventListener(channelsListener);
            channelsReference = null;
        }
        // Cleared before the null check, so a null user, or a user without a person, leaves an
        // empty list and a zero count.
        listConversationDirectChatVOsApplications.clear();
        hashMapImgUser.clear();
        numMsgNoRead = 0;
        if (user == null || user.getPerson() == null) {
            return;
        }

        // The person id, as text, names the database node (id-<id>) and is skipped when picking
        // the other participant for the image.
        final String myId = String.valueOf(user.getPerson().id);
        channelsReference = FirebaseDatabase.getInstance().getReference("/dev/directmessage/users")
                .child("id-" + myId).child("channels");
        channelsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change delivers the whole channels node, so the state is rebuilt from
                // scratch rather than patched.
                listConversationDirectChatVOsApplications.clear();
                hashMapImgUser.clear();
                numMsgNoRead = 0;
                for (DataSnapshot channel : dataSnapshot.getChildren()) {
                    // Each channel's value is read as a map of summary fields; users_ids is
                    // optional, and a missing or non-list value gives an empty id list.
                    HashMap<String, Object> summary = (HashMap<String, Object>) channel.getValue();

                    ConversationDirectChatVO conversation = new ConversationDirectChatVO();
                    conversation.setChannels(channel.getKey());
                    conversation.setUserList((String) summary.get("users_list"));
                    conversation.setLastMessage((String) summary.get("last_message"));
                    // String.valueOf turns whatever number the database returns into text, e.g.
                    // 12345 becomes "12345"; a missing timestamp becomes "null".
                    conversation.setLastMsgtTimestamp(String.valueOf(summary.get("last_msg_timestamp")));
                    // A missing read flag counts as unread, since Boolean.TRUE.equals(null) is
                    // false.
                    conversation.setRead(Boolean.TRUE.equals(summary.get("read")));
                    // An unread conversation counts as exactly one, whatever its number of
                    // messages; e.g. three channels with read false, true and false give
                    // numMsgNoRead 2.
                    conversation.setCountNoRead(conversation.isRead() ? 0 : 1);
                    List<String> ids = new ArrayList<>();
                    if (summary.get("users_ids") instanceof List) {
                        for (Object id : (List<Object>) summary.get("users_ids")) {
                            ids.add(String.valueOf(id));
                        }
                    }
                    conversation.setListUserIds(ids);

                    numMsgNoRead += conversation.getCountNoRead();
                    // Inserting at index 0 reverses the order in which the snapshot lists the
                    // children, so the last child ends up first.
                    listConversationDirectChatVOsApplications.add(0, conversation);
                    // The image is that of the first listed id other than the signed-in person; a
                    // channel that lists only the user's own id gets none.
                    for (String id : ids) {
                        if (!id.equals(myId)) {
                            loadImgUser(channel.getKey(), id);
                            break;
                        }
                    }
                }
                // One notification after the rebuild; images that arrive later notify again from
                // loadImgUser.
                refreshConversations();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        channelsReference.addValueEventListener(channelsListener);
    }

    /**
     * Reads img_perfil of the given user once. When the value is non-empty, it is filed under the
     * channel key and the conversation screen is refreshed. The read is asynchronous, so the map
     * fills in after the list does. A missing or empty value leaves the channel without an entry.
     */
    private void loadImgUser(final String channel, String userId) {
        FirebaseDatabase.getInstance().getReference("/dev/directmessage/users").child("id-" + userId).child("img_perfil")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null && !dataSnapshot.getValue().toString().equals("")) {
                            hashMapImgUser.put(channel, dataSnapshot.getValue());
                            refreshConversations();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * The conversation screen shows listConversationDirectChatVOsApplications itself.
     */
    private void refreshConversations() {
        // The activity recorded on the last resume; nothing happens unless it is the conversation
        // screen and its adapter has been built.
        BaseActivity activity = ApplicationModel.getInstance().getCurrentActivity();
        if (activity instanceof DirectChatActivity && ((DirectChatActivity) activity).conversationDirectChatAdapter != null) {
            ((DirectChatActivity) activity).conversationDirectChatAdapter.notifyDataSetChanged();
        }
    }

    public AccessModel getAccess() {
        return access;
    }

    public void setAccess(AccessModel access) {
        this.access = access;
    }

    /**
     * Resolves the resource and goes through the String overload, so this may also be called from
     * any thread.
     */
    public static void showToast(int resId) {
        showToast(instance.getString(resId));
    }

    /**
     * May be called from any thread: the toast is shown on the main thread.
     */
    public static void showToast(final String message) {
        instance._handler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the toast does not depend on which activity is
                // shown.
                Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The string resource named by the key, or the key itself when there is none.
     */
    public static String parseApiMessage(String key) {
        // getIdentifier answers 0 when no string resource has that name; a null key also maps to 0
        // and comes back as null.
        int id = key == null ? 0 : instance.getResources().getIdentifier(key, "string", instance.getPackageName());
        return id == 0 ? key : instance.getString(id);
    }

    /**
     * The {success, message} body of a failed call; never null.
     */
    public static APIGenericResponse parseApiError(ResponseBody errorBody) {
        APIGenericResponse error = null;
        try {
            // The error stream is parsed as JSON; a body that fails to parse is logged and treated
            // like an absent body.
            error = new Gson().fromJson(errorBody.charStream(), APIGenericResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallbacks spare callers null checks: a missing object or message becomes the generic
        // connection-error text, and other fields keep whatever the parse or the no-arg
        // constructor set.
        if (error == null) {
            error = new APIGenericResponse();
        }
        if (error.message == null) {
            error.message = instance.getString(R.string.connection_error);
        }
        return error;
    }

    public static void hideSoftKeyBoard(View view) {
        Dispositivo.hideSoftKeyBoard(view);
    }

    /**
     * Tells the user that a newer version of the app is required. May be called from any thread.
     */
    public static void callUpdateDialog(final String upgrade) {
        instance._handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog needs an activity window, so it uses the current screen; with none
                // recorded, the notice is dropped. upgrade is first looked up as a string resource
                // name and otherwise shown as given.
                BaseActivity activity = ApplicationModel.getInstance().getCurrentActivity();
                if (activity != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage(parseApiMessage(upgrade))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });
    }

    public void configImageProfile(ImageView imageView, String url) {
        // A null or empty URL leaves the view's current image untouched; Picasso loads
        // asynchronously and sets the image when the download finishes.
        if (url != null && !url.equals("")) {
            Picasso.with(this).load(url).into(imageView);
        }
    }

    public APIGenericResponse requestForgottenPassword(String email) throws Exception {
        // execute() is synchronous, so this must run off the main thread, where Android rejects
        // network calls. body() is null when the server answers with an error status, and network
        // failures are thrown to the caller.
        return getService().recoveryPassword(email).execute().body();
    }
}
