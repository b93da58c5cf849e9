/*
 * Base activity shared by the app's screens. Before super.onCreate it applies a dark or light
 * theme from a stored preference. On every screen but login it sends the user to LoginActivity
 * when no valid user is logged in. A main-thread handler repeatedly plays the toolbar animation.
 * The class also carries several separate flows. A cover image is picked, cropped to 16:9,
 * Base64-encoded and uploaded. Permission helpers pass results to an overridable hook. Shared
 * messages are counted so that badges can be awarded when the activity returns to the foreground.
 * New achievements are shown as dialogs, throttled by user interaction.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.dao.impl.ShareOndemandDaoImpl;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PermissionModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.ShareModel;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.presentation.dialogs.ConquestDialog;
import br.com.seldato.lynxly.service.BadgeAsyncTask;
import br.com.seldato.lynxly.service.FullscreenFeedbackAsyncTask;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * May stay null; ShowAnimation skips starting it in that case but keeps rescheduling itself.
     */
    protected AnimationDrawable animationDrawable;
    protected ViewGroup _containerLayout;
    public Toolbar toolbar;
    /**
     * Bound to the main looper, so the animation runnables run on the UI thread.
     */
    protected Handler _handler = new Handler(Looper.getMainLooper());
    protected ImageView imageView;

    /**
     * Request codes matched in onActivityResult: a PICK_COVER_REQUEST result starts the crop,
     * whose result returns under PICK_COVER_CROP.
     */
    public static final int PICK_COVER_CROP = 6;
    public static final int PICK_COVER_REQUEST = 7;
    /**
     * Base64 PNG of the latest cropped cover; stays empty until a crop loads successfully.
     */
    public String _newCover = "";

    private ImageView imgViewThumb;
    private ImageView iconEditThumb;
    private ProgressBar progressBarThumb;
    public static String token;
    /**
     * Set through setViewChangeThumb; while it is null, onActivityResult ignores every result.
     */
    private BroadcastModel broadcastModelChangeThumb;
    private List<BroadcastModel> listBroadcastModels = new ArrayList<>();
    private List<BroadcastModel> listProfileBrodcastModels = new ArrayList<>();
    private List<Person> listSeguindoPersonModels = new ArrayList<>();
    private List<Person> listSeguidoresPersonModels = new ArrayList<>();
    /**
     * Set by share() to pick which counter shareAchievement updates; share() sets at most one of
     * ondemand and invitation.
     */
    private boolean ondemand;
    private boolean invitation;
    /**
     * The chooser's result is never examined; the share is counted in onStart instead.
     */
    private static final int COD_SHARE = 100;
    private ShowAnimation showAnimation = new ShowAnimation();

    /**
     * Each run starts the animation, schedules its stop 8 seconds later and reposts itself after
     * 10 seconds. The animation therefore plays for about 8 of every 10 seconds until onDestroy
     * removes the runnable.
     */
    public class ShowAnimation implements Runnable {

        public ShowAnimation() {

        }

        public void run() {
            if (animationDrawable != null) {
                animationDrawable.start();
                stopAnimationActionBar();
            }
            _handler.postDelayed(this, 1000 * 10);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must precede super.onCreate so the views use the chosen theme; with no stored value the
        // default true selects the dark theme.
        if (Application.getInstance().sp.getBoolean(Application.LAST_TEMA, true)) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        // LoginActivity is excluded so it cannot redirect to itself; the user counts as valid only
        // when it is non-null with a positive id.
        if (!(this instanceof LoginActivity)) {
            UserModel user = Application.getInstance().getLoggedUser();
            if (user == null || user.getId() <= 0) {
                finish();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }

        // Starts the animation cycle at once; ShowAnimation keeps itself going from here.
        _handler.post(showAnimation);
    }

    @Override
    protected void onDestroy() {
        // Ends the self-reposting cycle; without this the handler would keep running it after the
        // activity is gone.
        _handler.removeCallbacks(showAnimation);
        super.onDestroy();
    }

    private void stopAnimationActionBar() {
            _handler.postDelayed(new Runnable() {
                public void run() {
                    animationDrawable.stop();
                }
            }, 8000);
    }

    private long lastInteraction = 0;

    @Override
    public void onUserInteraction() {

        // Throttles to one pass per 4000 ms. With lastInteraction at 0, the first touch always
        // passes; if it comes at time T, a touch at T+1000 is skipped and one at T+4500 runs.
        if (System.currentTimeMillis() >= (lastInteraction + (1000 * 4))) {
            lastInteraction = System.currentTimeMillis();
            // Qualquer interacion do usuario
            System.gc();
            validNewAchivement();
        }
        super.onUserInteraction();
    }

    /**
     * Must be called before the cover pick is launched, or onActivityResult drops the results; the
     * views given here are updated when the crop finishes.
     */
    public void setViewChangeThumb(ImageView imageView, ImageView iconEditThumb,
                                   ProgressBar progressBar, BroadcastModel broadcastModel) {
        this.iconEditThumb = iconEditThumb;
        this.imgViewThumb = imageView;
        this.progressBarThumb = progressBar;
        this.broadcastModelChangeThumb = broadcastModel;
    }

    /**
     * Always scales to exactly 480x320, so the aspect ratio is not kept. Android ignores the
     * quality value for PNG, which is lossless. Base64.DEFAULT inserts line breaks into the
     * output.
     */
    public String getStringImage(Bitmap bmp) {
        Bitmap resized = Bitmap.createScaledBitmap(bmp, 480, 320, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.PNG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (broadcastModelChangeThumb != null) {

            switch (requestCode) {
                case PICK_COVER_REQUEST:
                    if (resultCode == RESULT_OK) {
                        Uri uriImage = null;

                        if (data != null && data.getData() != null) {
                            uriImage = data.getData();
                        }

                        // Every crop writes to the same file in the cache directory, overwriting
                        // the previous one.
                        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                        // Limits the crop to a 16:9 ratio of at most 1920x1080; its result comes
                        // back to this method under PICK_COVER_CROP.
                        Crop.of(uriImage, destination).withAspect(16, 9).withMaxSize(1920, 1080).start(this, PICK_COVER_CROP);
                    }
                    break;
                case PICK_COVER_CROP:
                    if (resultCode == RESULT_OK) {
                        Uri imageUri = Crop.getOutput(data);
                        Bitmap bitmap = null;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        } catch (Exception e) {
                            Application.showToast(R.string.load_image_error);
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            // Clearing first matters: ImageView skips setImageURI when the URI
                            // equals its current one, and every crop reuses the same file URI.
                            imgViewThumb.setImageDrawable(null);
                            imgViewThumb.setImageURI(imageUri);
                            _newCover = getStringImage(bitmap);
                            // Uploads only for a broadcast with a non-zero id, passing that id and
                            // the Base64 image to the task.
                            if (broadcastModelChangeThumb != null && broadcastModelChangeThumb.id != 0) {
                                new FullscreenFeedbackAsyncTask(iconEditThumb, progressBarThumb, true).
                                        execute(String.valueOf(broadcastModelChangeThumb.id), _newCover);
                            }

                        }

                    } else if (resultCode == Crop.RESULT_ERROR) {
                        Application.showToast(R.string.load_image_error);
                    }

                    break;
            }
        }

    }


    protected void initLayout() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Pairs each permission with its grant result by index, assuming both arrays have the same
        // length. A duplicated permission name keeps its last result.
        int i = 0;
        int j = permissions.length;
        Map<String, Integer> data = new HashMap<String, Integer>(j);
        while (i < j) {
            data.put(permissions[i], grantResults[i]);
            i++;
        }

        permissionResultHandler(data);
    }

    /**
     * Returns null, not an empty list, when given null or no permissions.
     */
    public List<PermissionModel> checkPermissionStatus(String... _permissions) {
        List<PermissionModel> permissionModels = null;

        if (_permissions != null && _permissions.length > 0) {
            permissionModels = new ArrayList<PermissionModel>(_permissions.length);

            for (String perm : _permissions) {
                permissionModels.add(checkPermissionStatus(perm));
            }
        }

        return permissionModels;
    }

    public PermissionModel checkPermissionStatus(String _permission) {
        PermissionModel perm = null;

        if (_permission != null) {
            perm = new PermissionModel(_permission);
            perm.granted = (ActivityCompat.checkSelfPermission(this, _permission) == PackageManager.PERMISSION_GRANTED);
            // The rationale flag is only checked for permissions that are not granted; a granted
            // one always has it false.
            perm.rationale = (!perm.granted && ActivityCompat.shouldShowRequestPermissionRationale(this, _permission));
        }

        return perm;
    }

    /**
     * No-op default; subclasses override it to react to the map built in
     * onRequestPermissionsResult.
     */
    protected void permissionResultHandler(Map<String, Integer> _permissionMap) {

    }

    protected void showErrorMessage(String _msg) {
        Application.showToast(_msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Always uses request code 0, so callers tell results apart by the permission names in the
     * map.
     */
    public void requestPermissions(String... _permissions) {
        ActivityCompat.requestPermissions(this, _permissions, 0);
    }

    /**
     * These getters hand out the fields themselves, so changes made by callers change the
     * activity's lists.
     */
    public List<BroadcastModel> getListBroadcastModels() {
        return listBroadcastModels;
    }

    public List<BroadcastModel> getListProfileBrodcastModels() {
        return listProfileBrodcastModels;
    }

    public List<Person> getListSeguindoPersonModels() {
        return listSeguindoPersonModels;
    }

    public List<Person> getListSeguidoresPersonModels() {
        return listSeguidoresPersonModels;
    }

    /**
     * Only runs while HomeActivity is current. It shows one pending achievement, removes it and
     * returns at once, which stops the iteration before it can hit a concurrent modification. With
     * the 4-second throttle, queued achievements appear one at a time.
     */
    private void validNewAchivement() {


        if (ApplicationModel.getInstance().getCurrentActivity() instanceof HomeActivity && Application.getInstance().getLoggedUser() != null
                && Application.getInstance().getLoggedUser().getPerson().newListAchievementsModels != null) {

            Iterator<AchievementModel> iterator = Application.getInstance().getLoggedUser().getPerson().newListAchievementsModels.iterator();
            while (iterator.hasNext()) {
                AchievementModel achievementModel = iterator.next();
                ConquestDialog conquestDialog = new ConquestDialog(achievementModel, false);
                conquestDialog.show(getSupportFragmentManager(), "conquestDialog");
                Application.getInstance().getLoggedUser().getPerson().newListAchievementsModels.remove(achievementModel);
                return;
            }
        }
    }

    /**
     * True when any earned achievement has the slug the_jedi or the_social, an active status and
     * no date yet.
     */
    private boolean validInsertShareAchievement() {

        if (Application.getInstance().getLoggedUser() != null
                && Application.getInstance().getLoggedUser().getPerson().achievementsModels != null) {

            Iterator<AchievementModel> iterator = Application.getInstance().getLoggedUser().getPerson().achievementsModels.iterator();
            while (iterator.hasNext()) {
                AchievementModel achievementModel = iterator.next();

                if (achievementModel.status
                        && achievementModel.date == null
                        && (achievementModel.slug.equals("the_jedi")
                        || achievementModel.slug.equals("the_social"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only when validInsertShareAchievement passes. Once a type's stored count exceeds its
     * limit (10 for on-demand, 15 for invitation), the next share awards the badge. Tracing
     * on-demand: the first share inserts count 1, shares 2 to 11 raise it to 11, and share 12
     * awards the_jedi. Invitation likewise awards the_social on share 17. After the award that row
     * is never changed again.
     */
    private void shareAchievement() {

        if (validInsertShareAchievement()) {

            // 1 for register jedi
            // 2 for register social

            ShareOndemandDaoImpl shareDao = new ShareOndemandDaoImpl();
            List<ShareModel> listShareModel = shareDao.findShareByPerson(String.valueOf(Application.getInstance().getLoggedUser().getPerson().id));

            if (ondemand) {
                ShareModel shareModelOndemand = null;
                // If several rows match, the last one in the list wins; the invitation loop below
                // does the same.
                for (ShareModel shareModel : listShareModel) {
                    if (shareModel.ondemand) {
                        shareModelOndemand = shareModel;
                    }
                }

                if (shareModelOndemand != null && shareModelOndemand.countShare > 10) {

                    if (!shareModelOndemand.achievement && shareModelOndemand.ondemand) {
                        addAchivement(shareDao, shareModelOndemand);
                    }

                } else {
                    if (shareModelOndemand == null) {
                        shareDao.insertShareUser(new ShareModel(1, Application.getInstance().getLoggedUser().getPerson().id, 1, true));
                    } else {
                        updateShareModel(shareModelOndemand, shareDao);
                    }
                }
            }

            if (invitation) {
                ShareModel shareModelInvitation = null;
                for (ShareModel shareModel : listShareModel) {
                    if (!shareModel.ondemand) {
                        shareModelInvitation = shareModel;
                    }
                }
                if (shareModelInvitation != null && shareModelInvitation.countShare > 15) {

                    if (!shareModelInvitation.achievement && !shareModelInvitation.ondemand) {
                        addAchivement(shareDao, shareModelInvitation);
                    }

                } else {
                    if (shareModelInvitation == null) {
                        shareDao.insertShareUser(new ShareModel(2, Application.getInstance().getLoggedUser().getPerson().id, 1, false));
                    } else {
                        updateShareModel(shareModelInvitation, shareDao);
                    }
                }
            }
        }
    }

    /**
     * Increments in memory and then persists, so the caller's object and the stored row stay
     * equal.
     */
    private void updateShareModel(ShareModel shareModel, ShareOndemandDaoImpl shareDao) {
        shareModel.countShare++;
        shareDao.updateShareUser(shareModel);
    }

    /**
     * Sets the achievement flag and persists it before the badge task starts, so later shares skip
     * the award branch.
     */
    private void addAchivement(ShareOndemandDaoImpl shareDao, ShareModel shareModel) {
        String achivement = shareModel.ondemand ? "the_jedi" : "the_social";
        shareModel.achievement = true;
        shareDao.updateShareUser(shareModel);
        new BadgeAsyncTask().execute(achivement);
    }

    /**
     * Set by share() and consumed when the activity comes back to the foreground after the
     * chooser.
     */
    private boolean shareUser;

    @Override
    protected void onStart() {
        super.onStart();

        // Cleared before counting so one share is counted once, even if onStart runs again. The
        // count happens whether or not the user actually sent anything.
        if (shareUser) {
            shareUser = false;
            shareAchievement();
        }
    }

    public void share(String mgs) {
        try {
            invitation = false;
            ondemand = false;
            // Sorts the message by which resource text it contains, with invitation checked first;
            // a message matching neither updates no counter.
            if (mgs.contains(getString(R.string.enjoy_share_msg))) {
                invitation = true;
            } else if (mgs.contains(getString(R.string.on_demand_share_msg))) {
                ondemand = true;
            }

            shareUser = true;


            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    mgs);
            sendIntent.setType("text/plain");
            startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)), COD_SHARE);

        } catch(Exception e){
            // On failure the pending flag is cleared, so a failed share is never counted.
            shareUser = false;
            e.printStackTrace();
            Toast.makeText(BaseActivity.this, R.string.error_sharing,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a drawable name and looks it up in the current activity's resources. For example, img
     * "the_jedi" with smallImage true gives "ic_bdg_the_jedi_48dp". An unknown name gives id 0,
     * and getDrawable then throws Resources.NotFoundException.
     */
    public static Drawable imgBadge(String img, boolean smallImage) {
        String sizeImage = smallImage ? "_48dp" : "_224dp";
        String drawableName = "ic_bdg_" + img + sizeImage;

        Resources res = ApplicationModel.getInstance().getCurrentActivity().getResources();
        int resID = res.getIdentifier(drawableName, "drawable", ApplicationModel.getInstance().getCurrentActivity().getPackageName());
        return res.getDrawable(resID);
    }
}
