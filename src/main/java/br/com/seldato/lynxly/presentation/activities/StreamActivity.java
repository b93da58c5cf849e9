/*
 * Holds what the broadcaster and viewer screens share while a stream is open. The stream state
 * lives in static fields, which onCreate resets, so fragments, adapters and dialogs read it
 * without a reference to the activity. The chat follows one Realtime Database node per stream id
 * through a single ChildEventListener. The online list, likes, viewer session and stream check are
 * AsyncTasks that call the API on a worker thread and write results back on the UI thread.
 * CountViewLike repeats its refresh on the static handler until onDestroy clears that handler's
 * queue.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.ChatActionsListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.StatusStreamModel;
import br.com.seldato.lynxly.models.UserSession;
import br.com.seldato.lynxly.presentation.adapters.ChatAdapter;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;
import br.com.seldato.lynxly.presentation.dialogs.ReportDialog;
import br.com.seldato.lynxly.presentation.dialogs.SelectPeopleOnlineDialog;
import br.com.seldato.lynxly.presentation.fragments.BroadcastActionsFragment;
import br.com.seldato.lynxly.presentation.fragments.FullscreenFeedbackFragment;
import br.com.seldato.lynxly.service.ReconnectAsyncTask;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Base of the stream screens (BroadcastActivity and ViewerActivity): the shared state of the
 * current stream, the feedback overlay, the live chat, the online people list, swipe gestures and
 * the like / session / verification tasks.
 */
public class StreamActivity extends BaseActivity implements ChatActionsListener {

    private static final String TAG = "StreamActivity";

    /**
     * Stream chat messages live under this path plus the stream id.
     */
    private static final String CHAT_PATH = "dev/streamchat/";
    /**
     * limitToLast uses this, so at most 50 old messages are replayed when the chat starts; newer
     * ones keep arriving after that.
     */
    private static final int CHAT_HISTORY_SIZE = 50;
    /**
     * Period of the CountViewLike loop, in milliseconds.
     */
    private static final int COUNT_DELAY_MILLS = 5000;
    /**
     * Request code the actions fragment receives with the report result.
     */
    private static final int REPORT_REQUEST = 1;
    /**
     * Sent with every session enter as the client device type.
     */
    private static final String DEVICE = "android";
    /**
     * Fling thresholds: distance in pixels, velocity in pixels per second as GestureDetector
     * reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    // Shared state of the stream being shown; read by the fragments, adapters and dialogs.
    public static BroadcastModel _broadcast;
    /**
     * Hides BaseActivity's instance handler: the stream loops (counts, online people) run on this
     * one, and removeMessages(0) on it drops them all.
     */
    public static Handler _handler = new Handler(Looper.getMainLooper());
    public static boolean watchingLive = false;
    /**
     * Once true, CountViewLike stops rescheduling itself.
     */
    public static boolean streamfinish = false;
    /**
     * True for a short while after the viewer switched orientation, so the end screen is not built
     * during the relayout.
     */
    public static boolean changeLayout = false;
    /**
     * True while the user holds a viewer session (UserSessionTask enter) on a stream.
     */
    public static boolean registered = false;
    public static String txtBroadcastName;
    /**
     * People watching the stream, as last loaded from the server.
     */
    public static List<Person> list;
    /**
     * Cleared in onDestroy only while it still points at the activity being destroyed.
     */
    public static BroadcastActivity broadcastActivity;
    public static boolean _isCompleted = false;

    public boolean started = false;

    protected View _containerFeedback;
    protected DrawerLayout _drawerLayout;
    public ImageButton _btnOpenChat;
    public ImageButton _btnConfigLive;
    protected ImageButton _btnStop;
    public ImageView btnLikeWatchingLive;
    protected RelativeLayout relativeLayoutMain;
    protected LinearLayout linearLayoutMainBotton;
    protected LinearLayout linearLayoutSubTitle;
    protected LinearLayout linearLayoutInfStream;
    protected TextView txtLikesCount;
    protected TextView txtUserOnlineCount;
    protected Animation animation;
    public BroadcastActionsFragment _broadcastActions;
    protected ReconnectAsyncTask reconnectAsyncTask;
    /**
     * Kept so onSwipeLeft can tell whether the list is already showing.
     */
    protected SelectPeopleOnlineDialog personDialog;

    private RecyclerView _lstChat;
    private ChatAdapter _chatAdapter;
    /**
     * Every message received for the current stream, in arrival order; the adapter is handed this
     * whole list on each change.
     */
    private ArrayList<HashMap<String, Object>> _chatHistory = new ArrayList<>();
    private DatabaseReference _chatReference;
    private Query _chatQuery;
    /**
     * Id of the stream whose chat node is followed and written to.
     */
    private String _chatStreamId;
    /**
     * One listener instance, so stopChat can detach exactly what initChat attached.
     */
    private ChatListener _chatListener = new ChatListener();

    private RecyclerView _lstPeopleOnline;
    private PersonAdapter _peopleOnlineAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stream statics belong to the screen being opened, not to the last one.
        _broadcast = null;
        // Reset after super.onCreate; the fields are static, so an earlier stream screen still on
        // the back stack sees the cleared values too.
        list = null;
        watchingLive = false;
        streamfinish = false;
        changeLayout = false;
        _isCompleted = false;
        registered = false;
    }

    @Override
    public void onBackPressed() {
        // Leaving the stream ends the viewer session.
        if (registered) {
            // Registered at this point means the task quits; it is started before
            // super.onBackPressed, while _broadcast still names the stream.
            new UserSessionTask().execute();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaching the chat listener stops Firebase from calling into a destroyed screen.
        stopChat();
        // post() queues runnables as messages with what 0, so this cancels pending work such as
        // CountViewLike; the handler is static, so it does so for every stream screen.
        _handler.removeMessages(0);
        if (broadcastActivity == this) {
            broadcastActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Subclasses set the content view first; this binds the views both stream screens share.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        // Loaded for subclasses to use.
        animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        linearLayoutInfStream = (LinearLayout) findViewById(R.id.linear_layout_inf_stream);

        View btnOpenPeopleList = findViewById(R.id.btn_open_people_list);
        if (btnOpenPeopleList != null) {
            // The click goes to this activity's own onClick.
            btnOpenPeopleList.setOnClickListener(this);
        }
    }

    /**
     * The stream screens have no side menu: the drawer stays closed.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
        if (_drawerLayout != null) {
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    //region [Swipe]

    public void initSwipeListener(View view) {
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Answering true on down is what lets the detector follow the rest of the gesture
                // and report flings; the touch listener returns this value, so gestures starting
                // on the view are consumed here.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // The larger movement decides the axis: from (400, 300) to (250, 330) gives diffX
                // -150 and diffY 30, a right-to-left swipe that, faster than 100 px/s, opens the
                // people list. The same swipe left to right returns false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Only a right-to-left swipe has a meaning.
                    if (diffX < -SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                        onSwipeLeft();
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                    if (diffY < 0) {
                        onSwipeTop();
                    } else {
                        onSwipeBottom();
                    }
                    return true;
                }
                return false;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Hooks for subclasses; the base screen ignores vertical swipes.
     */
    protected void onSwipeTop() {
    }

    protected void onSwipeBottom() {
    }

    /**
     * Opens the list of people watching; does nothing before the stream exists or while the list
     * is already open.
     */
    protected void onSwipeLeft() {
        if (_broadcast == null) {
            return;
        }
        // isAdded stops a second dialog from stacking on one already shown.
        if (personDialog != null && personDialog.isAdded()) {
            return;
        }
        personDialog = new SelectPeopleOnlineDialog(this);
        personDialog.show(getSupportFragmentManager(), "selectPeopleOnlineDialog");
    }

    //endregion

    //region [Feedback]

    /**
     * Shows the full screen feedback of the given type (FullscreenFeedbackFragment constants) in
     * container_feedback, reusing the one already shown.
     */
    public void callFeedback(int type) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.container_feedback);

        // A fragment that is already being removed is not reused, since it is about to leave the
        // container; a new one replaces it.
        if (current instanceof FullscreenFeedbackFragment && !current.isRemoving()) {
            ((FullscreenFeedbackFragment) current).setType(type);
        } else {
            FullscreenFeedbackFragment feedback = new FullscreenFeedbackFragment();
            feedback.setType(type);
            // commitAllowingStateLoss lets task results call this after the state was saved; the
            // change may then not survive the activity being recreated.
            fm.beginTransaction().replace(R.id.container_feedback, feedback, "feedbackFragment").commitAllowingStateLoss();
        }
    }

    /**
     * Removes whatever is shown in container_feedback (feedback or the broadcast setup).
     */
    public void removeFeedback() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.container_feedback);

        if (current != null) {
            fm.beginTransaction().remove(current).commitAllowingStateLoss();
        }
    }

    //endregion

    //region [Chat]

    /**
     * Shows the chat of the current stream in the given list and follows its new messages. Calling
     * it again for the same stream only rebinds the list.
     */
    public void initChat(RecyclerView chatList) {
        // Nothing is shown until the stream is known, since the chat node is named after its id.
        if (chatList == null || _broadcast == null) {
            return;
        }

        // Created once per activity; it keeps showing _chatHistory across rebinds to other lists.
        if (_chatAdapter == null) {
            _chatAdapter = new ChatAdapter();
            _chatAdapter.addMessages(_chatHistory);
        }

        if (chatList.getAdapter() != _chatAdapter) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            // Stacking from the end keeps the newest messages at the bottom, in view.
            layoutManager.setStackFromEnd(true);
            chatList.setLayoutManager(layoutManager);
            chatList.setAdapter(_chatAdapter);
        }
        _lstChat = chatList;

        String streamId = _broadcast.getIdString();
        // Same stream with a live query: only the list was rebound, so the listener is not
        // attached twice.
        if (_chatQuery != null && streamId.equals(_chatStreamId)) {
            return;
        }

        // For a new stream, the old query is detached and the history emptied before the new node
        // is followed. Firebase then replays at most the last 50 messages as child additions,
        // followed by each new one.
        stopChat();
        _chatHistory.clear();
        _chatAdapter.addMessages(_chatHistory);

        _chatStreamId = streamId;
        _chatReference = FirebaseDatabase.getInstance().getReference(CHAT_PATH + streamId);
        _chatQuery = _chatReference.limitToLast(CHAT_HISTORY_SIZE);
        _chatQuery.addChildEventListener(_chatListener);
    }

    private void stopChat() {
        if (_chatQuery != null) {
            _chatQuery.removeEventListener(_chatListener);
            _chatQuery = null;
        }
    }

    /**
     * Sends a message of the signed-in user to the stream chat; an empty text is a join notice.
     */
    @Override
    public void onChatMessage(String msg) {
        if (msg == null || _broadcast == null) {
            return;
        }

        // The reference is built here as well, so a message can be sent before initChat has run or
        // after the stream changed.
        if (_chatReference == null || !_broadcast.getIdString().equals(_chatStreamId)) {
            _chatStreamId = _broadcast.getIdString();
            _chatReference = FirebaseDatabase.getInstance().getReference(CHAT_PATH + _chatStreamId);
        }

        // Needs a signed-in user with a person.
        Person person = Application.getInstance().getLoggedUser().getPerson();

        HashMap<String, Object> message = new HashMap<>();
        message.put(ChatAdapter.CONTENT, msg);
        // The username is preferred; the display name is used when there is none.
        message.put(ChatAdapter.PERSON_NAME, person.username != null ? person.username : person.name);
        message.put(ChatAdapter.PERSON_ID, String.valueOf(person.id));
        // ServerValue.TIMESTAMP is replaced by the server's time in milliseconds when the message
        // is written.
        message.put(ChatAdapter.TIMESTAMP, ServerValue.TIMESTAMP);

        // push() adds a child under a unique, time-ordered key; the message comes back through
        // ChatListener like any other, so it is not added to the list here.
        _chatReference.push().setValue(message);
    }

    private void addChatMessage(DataSnapshot dataSnapshot) {
        Object value = dataSnapshot.getValue();
        // Children whose value is not a map are skipped.
        if (!(value instanceof Map)) {
            return;
        }

        // ChatAdapter needs a text and a String person id on every message.
        HashMap<String, Object> message = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            message.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        // Missing content becomes empty text, and the person id becomes text, so a numeric 42
        // turns into "42" and a missing id into "null".
        if (message.get(ChatAdapter.CONTENT) == null) {
            message.put(ChatAdapter.CONTENT, "");
        }
        message.put(ChatAdapter.PERSON_ID, String.valueOf(message.get(ChatAdapter.PERSON_ID)));

        _chatHistory.add(message);
        _chatAdapter.addMessages(_chatHistory);

        if (_lstChat != null) {
            // Scrolls to the last index, the message just added.
            _lstChat.scrollToPosition(_chatHistory.size() - 1);
        }
    }

    private class ChatListener implements ChildEventListener {

        @Override
        public void onChildAdded(final DataSnapshot dataSnapshot, String previousChildName) {
            // runOnUiThread runs the work at once when already on the UI thread, and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addChatMessage(dataSnapshot);
                }
            });
        }

        /**
         * Edits and removals are ignored, including the removals limitToLast reports as its window
         * moves, so the list on screen keeps every message received.
         */
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    //endregion

    //region [Actions]

    /**
     * Short pop of the like button.
     */
    public void animationOneUp(ImageView imageView) {
        // Scales from 1 to 1.5 around the centre in 200 ms, then the reversed repeat brings it
        // back: 400 ms in all.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        imageView.startAnimation(scaleAnimation);
    }

    /**
     * The report result goes back to the actions fragment through onActivityResult.
     */
    public void callReportDialog(BroadcastActionsFragment broadcastActions) {
        ReportDialog reportDialog = new ReportDialog();
        reportDialog.setBroadcast(_broadcast);
        reportDialog.setTargetFragment(broadcastActions, REPORT_REQUEST);
        reportDialog.show(getSupportFragmentManager(), "reportDialog");
    }

    //endregion

    //region [People online]

    public void setListOnlinePeople(RecyclerView lstPeople) {
        _lstPeopleOnline = lstPeople;
        _lstPeopleOnline.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets its own copy of the static list, so a later replacement of list does
        // not reach it except through updateList.
        List<Person> people = new ArrayList<>();
        if (list != null) {
            people.addAll(list);
        }
        _peopleOnlineAdapter = new PersonAdapter(people, PersonAdapter.SIMPLE_TYPE, PersonAdapter.DARK_STYLE);
        _lstPeopleOnline.setAdapter(_peopleOnlineAdapter);
    }

    /**
     * Loads the people watching the stream into the list given by setListOnlinePeople.
     */
    public void initListPeopleOnline() {
        // isFinishing avoids starting a request for a screen that is closing.
        if (_broadcast == null || isFinishing()) {
            return;
        }
        new PeopleOnlineTask(_broadcast.getIdString()).execute();
    }

    private class PeopleOnlineTask extends AsyncTask<Void, Void, List<Person>> {

        private String streamId;

        PeopleOnlineTask(String streamId) {
            this.streamId = streamId;
        }

        @Override
        protected List<Person> doInBackground(Void... params) {
            try {
                Response<List<Person>> response = Application.getInstance().getService().usersOnline(streamId).execute();
                if (response.isSuccessful()) {
                    // A failed status and an IOException both give null, which onPostExecute
                    // treats as nothing to update.
                    return response.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Person> people) {
            if (people == null) {
                return;
            }
            // The static list is replaced, so setListOnlinePeople on a later screen starts from
            // this result.
            list = people;

            if (_peopleOnlineAdapter != null) {
                _peopleOnlineAdapter.updateList(new ArrayList<>(people));
            }
            if (personDialog != null && personDialog.countPeopleOnline != null) {
                // Only written while the dialog has its count view.
                personDialog.countPeopleOnline.setText(String.valueOf(people.size()));
            }
        }
    }

    //endregion

    //region [Tasks]

    /**
     * Likes the broadcast (POST streams/{id}/opiniao) and shows the new like count.
     */
    public class LikeTask extends AsyncTask<Void, Void, StatusStreamModel> {

        private BroadcastModel broadcast;

        public LikeTask(BroadcastModel broadcast) {
            this.broadcast = broadcast;
        }

        @Override
        protected StatusStreamModel doInBackground(Void... params) {
            if (broadcast == null) {
                // Without a broadcast no request is made, and onPostExecute then sees null and
                // does nothing.
                return null;
            }
            try {
                Response<StatusStreamModel> response = Application.getInstance().getService().like(broadcast.getIdString()).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                // network failure shows the connection error; an error status only returns null,
                // with no toast.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(StatusStreamModel status) {
            if (status == null) {
                return;
            }
            broadcast.liked = true;
            // The server's count replaces the local one: status.like 12 shows 12 even if the
            // screen showed 10.
            broadcast.countLike = status.like;
            // The same stream may be held by another model instance.
            if (_broadcast != null && _broadcast != broadcast && _broadcast.id == broadcast.id) {
                _broadcast.liked = true;
                _broadcast.countLike = status.like;
            }

            if (txtLikesCount != null) {
                txtLikesCount.setText(String.valueOf(status.like));
            }
            if (btnLikeWatchingLive != null) {
                btnLikeWatchingLive.setSelected(true);
            }
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Enters the viewer session of the current stream (POST streams/{id}/enter), or quits it
     * (GET streams/{id}/quit) when one is held.
     */
    public class UserSessionTask extends AsyncTask<Void, Void, Boolean> {

        private boolean enter;
        private BroadcastModel broadcast;

        public UserSessionTask() {
            // The direction is fixed when the task is made: not registered means enter, registered
            // means quit. The broadcast is captured too, so a quit still names the stream after
            // the statics change.
            enter = !registered;
            broadcast = _broadcast;
        }

        @Override
        protected void onPreExecute() {
            // Quitting is done from here on, whatever the server answers.
            if (!enter) {
                // Clearing it before the request means a UserSessionTask created meanwhile will
                // enter again.
                registered = false;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (broadcast == null) {
                return false;
            }
            try {
                Response<UserSession> response;
                if (enter) {
                    response = Application.getInstance().getService().userSession(broadcast.getIdString(), DEVICE).execute();
                } else {
                    response = Application.getInstance().getService().removeUserSession(broadcast.getIdString()).execute();
                }
                return response.isSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (enter) {
                // Only an enter updates the flag here; a failed enter leaves it false.
                registered = success;
            }
        }
    }

    /**
     * Asks the server for the stream (GET streams?stream_id). The result tells whether it has
     * ended: the server no longer has it, or it is now on demand. A failed request counts as not
     * ended. With a null model the stream is loaded by the id given to execute, made the current
     * broadcast, and the activity's layout is started.
     */
    public class VerifyBroadcastTask extends AsyncTask<String, Void, Boolean> {

        private BroadcastModel broadcast;
        private StreamActivity activity;
        private BroadcastModel loaded;
        private boolean failed;

        public VerifyBroadcastTask(BroadcastModel broadcast, StreamActivity activity) {
            this.broadcast = broadcast;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The model's id wins over the argument to execute; with neither, the task ends with
            // ended false and nothing loaded.
            String streamId = broadcast != null ? broadcast.getIdString()
                    : (params != null && params.length > 0 ? params[0] : null);
            if (streamId == null) {
                return false;
            }
            try {
                Response<List<BroadcastModel>> response = Application.getInstance().getService().streamsValidation(streamId).execute();
                if (!response.isSuccessful()) {
                    failed = true;
                    return false;
                }
                if (response.body() != null) {
                    for (BroadcastModel model : response.body()) {
                        if (model != null && model.getIdString().equals(streamId)) {
                            loaded = model;
                            break;
                        }
                    }
                }
                // Only an entry with the same id counts: a list holding other streams gives loaded
                // null and ended true, and an entry with ondemand set also gives true.
                return loaded == null || loaded.ondemand;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ended) {
            if (broadcast != null) {
                // With a model given, the base class does nothing with the result; a subclass can
                // override onPostExecute to act on ended.
                return;
            }
            if (loaded != null) {
                // The loaded model is made current before the layout is started.
                ApplicationModel.getInstance().setCurrentBroadcast(loaded);
                activity.initLayout();
            } else {
                // An IOException or error status gives BROADCAST_ERROR; a successful answer
                // without the id, or no id at all, gives BROADCAST_NOT_FOUND.
                activity.callFeedback(failed ? FullscreenFeedbackFragment.BROADCAST_ERROR
                        : FullscreenFeedbackFragment.BROADCAST_NOT_FOUND);
            }
        }
    }

    /**
     * Refreshes the like and online counts of the stream, then again every few seconds until the
     * stream finishes or the screen goes away.
     */
    public class CountViewLike implements Runnable {

        @Override
        public void run() {
            // Checked on each run: once the stream is gone, finished or the screen is closing, the
            // run neither requests nor reschedules, which ends the loop.
            if (_broadcast == null || streamfinish || isFinishing()) {
                return;
            }
            // Captured so the UI update can tell whether the current stream changed while the
            // requests ran.
            final String streamId = _broadcast.getIdString();

            // The two calls run one after the other on a plain thread; an IOException in either
            // skips the whole update for this round.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Response<List<BroadcastModel>> streams = Application.getInstance().getService().streamsValidation(streamId).execute();
                        Response<List<Person>> people = Application.getInstance().getService().usersOnline(streamId).execute();

                        BroadcastModel stream = null;
                        if (streams.isSuccessful() && streams.body() != null) {
                            for (BroadcastModel model : streams.body()) {
                                if (model != null && model.getIdString().equals(streamId)) {
                                    stream = model;
                                    break;
                                }
                            }
                        }
                        final BroadcastModel current = stream;
                        // The online list is used only when that call succeeded; a failed one
                        // keeps the last count on screen.
                        final List<Person> online = people.isSuccessful() ? people.body() : null;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results for a stream that is no longer current are dropped.
                                if (_broadcast == null || !_broadcast.getIdString().equals(streamId)) {
                                    return;
                                }
                                if (current != null) {
                                    _broadcast.countLike = current.countLike;
                                    if (txtLikesCount != null) {
                                        txtLikesCount.setText(String.valueOf(current.countLike));
                                    }
                                }
                                if (online != null) {
                                    list = online;
                                    if (txtUserOnlineCount != null) {
                                        txtUserOnlineCount.setText(String.valueOf(online.size()));
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Rescheduled right after the thread starts, not after it ends, so runs are 5 seconds
            // apart and a slow round can overlap the next; removeMessages(0) in onDestroy cancels
            // the pending run.
            _handler.postDelayed(this, COUNT_DELAY_MILLS);
        }
    }

    //endregion
}
