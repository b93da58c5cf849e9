package br.com.seldato.lynxly.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.activities.BroadcastActivity;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.UserModel;

/**
 * Navigation drawer whose header shows the current user and a start-broadcast button.
 */
public class LynxNavigation extends NavigationView
        implements View.OnClickListener {
    private static final String TAG = "LynxlyNavigation";
    private View _header;

    /**
     * Default constructor
     *
     * @param context Activity context
     */
    public LynxNavigation(Context context) {
        super(context);
    }

    /**
     * Default constructor
     *
     * @param context Activity context
     * @param attrs Set of attributes
     */
    public LynxNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Default constructor
     *
     * @param context Activity context
     * @param attrs Set of attributes
     * @param defStyleAttr style attribute
     */
    public LynxNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When the view is attached to the window,
     * initialize the layout and add needed listeners
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The header is built here rather than in the constructors, so _header is null until the
        // view is first attached. updateUserInfo must not run before that.
        this.initLayout();
    }

    /**
     * Initialize layout and add needed listeners
     */
    private void initLayout() {
        _header = inflateHeaderView(R.layout.navigation_drawer_header);

        _header.findViewById(R.id.btn_start_broadcast_nav).
                setOnClickListener(this);

        this.updateUserInfo();
    }

    /**
     * Update user information on the side menu
     */
    public void updateUserInfo() {
        // Requires a logged-in user, since the result is used without a null check.
        UserModel user = ApplicationModel.getInstance().getUser();

        TextView txt_username = (TextView) _header.findViewById(R.id.txt_username);
        // The username gets an @ prefix, so "lynx" shows as "@lynx".
        txt_username.setText("@" + user.getUsername());

        TextView txt_name = (TextView) _header.findViewById(R.id.txt_name);
        txt_name.setText(user.getName());

        TextView txt_user_score = (TextView) _header.findViewById(R.id.txt_user_score);
        // The score is followed by the localized points word, so 120 gives "120 points" in
        // English.
        txt_user_score.setText(user.getScore() + " " +
                               Application.getContext().getString(R.string.points));

        ImageView img_avatar = (ImageView) _header.findViewById(R.id.img_user_avatar);
        user.loadAvatarInto(img_avatar);

        ImageView img_cover = (ImageView) _header.findViewById(R.id.img_user_cover);
        user.loadCoverInto(img_cover);
    }

    /**
     * Start a broadcast when the header button is clicked
     *
     * @param v Pressed view
     */
    @Override
    public void onClick(View v) {
        // Starts the activity from the one ApplicationModel tracks, not this view's context, so a
        // current activity must be set.
        Activity currentActivity = ApplicationModel.getInstance().
                                    getCurrentActivity();

        Intent intent = new Intent(currentActivity,
                BroadcastActivity.class);

        currentActivity.startActivity(intent);
    }
}
