/*
 * Shows a list of people with an avatar, a name and a follow toggle, and shows a progress row for
 * each null entry. A scroll listener calls OnLoadMoreListener near the end of the list. The
 * isLoading flag is shared by the scroll listener, setLoaded and validationLastPositon, and it
 * gates repeated calls. Tapping the toggle starts an AsyncTask that first changes the Person, the
 * logged-in user's followingCount and the FollowingFragment found in ProfileActivity. It then
 * calls the service and reverses those changes if the call fails or the reply disagrees.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserFollowerModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.ProfilePersonAdapter;
import br.com.seldato.lynxly.presentation.dialogs.PersonProfileDialog;
import br.com.seldato.lynxly.presentation.fragments.FollowingFragment;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Response;

public class FollowersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int SIMPLE_TYPE = 0;
    private static final String TAG = "PersonAdapter";
    public static final String TAG_FRAGMENT_FOLLOWING = "android:switcher:2131624111:2";
    /**
     * A null entry in this list is drawn as a loading row, not a person.
     */
    public List<Person> _displayedListPerson;
    /**
     * Points at the holder most recently bound to a person row.
     */
    public PersonViewHolder personViewHolder;
    /**
     * This is a plain instance field, so getInstance simply returns this adapter.
     */
    public FollowersAdapter instance;
    public ViewGroup parent;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * While true, scrolling does not call onLoadMore again.
     */
    private boolean isLoading;
    private final int VIEW_TYPE_LOADING = 3;
    /**
     * Loading starts once the last visible position is within 5 of the item count.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public FollowersAdapter getInstance() {
        if (instance == null) {
            instance = this;
        }
        return instance;
    }

    /**
     * Stores the caller's list itself, not a copy, and redraws every row.
     */
    public void updateListPerson(List<Person> _displayedListPerson) {
        this._displayedListPerson = _displayedListPerson;
        notifyDataSetChanged();
    }


    public FollowersAdapter(List<Person> _displayedListPerson) {
        getInstance();
        this._displayedListPerson = _displayedListPerson;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // getItemViewType returns VIEW_TYPE_LOADING only for null entries, so only those rows get
        // the progress bar layout.
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            viewHolder = new LoadingViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_person_profile, parent, false);
            this.parent = parent;
            viewHolder = new PersonViewHolder(v);
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        boolean recyclerviewNoScrollable = false;
        ProgressBar pb = null;
        if (holder instanceof PersonViewHolder) {
            if (recyclerviewNoScrollable && pb.getVisibility() == View.VISIBLE)
                pb.setVisibility(View.GONE);
            Person person = _displayedListPerson.get(position);
            personViewHolder = (PersonViewHolder) holder;
            personViewHolder.setPerson(person);
            // Run after every person bind, so isLoading ends up reflecting the row bound most
            // recently.
            validationLastPositon(person);
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return _displayedListPerson.get(position) == null ? VIEW_TYPE_LOADING : SIMPLE_TYPE;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView must use a LinearLayoutManager, or this cast throws.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and last visible position 15, 15 + 5 = 20 is not below
                // 20, so loading starts; at position 14 it is 19 and nothing happens. Lists of 5
                // or fewer never trigger it.
                if (!isLoading && totalItemCount > 5 && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so only setLoaded or binding the
                    // last row re-arms the trigger.
                    isLoading = true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _displayedListPerson == null ? 0 : _displayedListPerson.size();
    }


    /**
     * The owner calls this once a new page has been added, so the next scroll near the end can
     * load again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Example: in a 10-item list, binding position 9 leaves isLoading false, while binding any
     * other row leaves it true. A null last entry never equals a person, so it also leaves the
     * flag true.
     */
    private void validationLastPositon(Person person) {
        isLoading = true;
        if (person.equals(_displayedListPerson.get(getItemCount() - 1)))
            this.isLoading = false;
    }



    public static class PersonViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Null for a loading row or an empty slot; onClick ignores clicks while it is null.
         */
        private Person _person;

        LinearLayout cardView;
        PorterShapeImageView personAvatar;
        TextView personFullName;
        ImageButton followIndicator;

        public PersonViewHolder(View itemView) {
            super(itemView);
            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);

            personAvatar = (PorterShapeImageView) itemView.findViewById(R.id.img_user_avatar);
            personFullName = (TextView) itemView.findViewById(R.id.txt_user_full_name);
            followIndicator = (ImageButton) itemView.findViewById(R.id.following_indicator);
            followIndicator.setOnClickListener(this);
        }

        /**
         * Needs _person to be set, so it is called only from setPerson and the tasks once a person
         * is present.
         */
        public void setFollowingStatus() {
            if (_person.isFollowing)
                followIndicator.setImageResource(R.drawable.ic_paw_green);
            else
                followIndicator.setImageResource(R.drawable.ic_paw_black);
        }

        @Override
        public void onClick(View v) {
            // The click animation plays even when no person is bound.
            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.click_image_button));
            if (_person != null) {
                switch (v.getId()) {
                    case R.id.card_view:
                        ProfilePersonAdapter.loadProfileUser(_person.id);
                        break;

                    case R.id.following_indicator:
                        // Follow or unfollow depending on the current state
                        try {

                            // The icon changes before the request is sent, so the user sees the
                            // new state at once.
                            if (!_person.isFollowing) {
                                followIndicator.setImageResource(R.drawable.ic_paw_green);
                                new ToggleFollowTask(_person).execute();
                            } else {

                                followIndicator.setImageResource(R.drawable.ic_paw_black);
                                new DeleteFollowTask(_person).execute();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Opens a PersonProfileDialog through the fragment manager of the current activity in
         * ApplicationModel.
         */
        private void callPersonPopup() {
            PersonProfileDialog personDialog = new PersonProfileDialog();
            personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonDialog");
        }

        public void setPerson(Person person) {
            _person = person;

            if (_person != null) {

                // A null or empty avatar URL shows the default image, and a URL that fails to load
                // also falls back to it through error().
                if (person.avatarUrl != null && !person.avatarUrl.equals("")) {
                    Picasso.with(Application.getContext()).load(person.avatarUrl).error(R.drawable.ic_user_avatar_default).into(personAvatar);
                } else {
                    Picasso.with(Application.getContext()).load(R.drawable.ic_user_avatar_default).into(personAvatar);
                }

                personFullName.setText(person.name);
                // The follow button is hidden on the logged-in user's own row, matched by
                // comparing person.id with getLoggedUser().getId().
                if (person.id != Application.getInstance().getLoggedUser().getId()) {
                    followIndicator.setVisibility(View.VISIBLE);
                    setFollowingStatus();
                } else {
                    followIndicator.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Follows a person in three steps. It changes the local state first, then sends the follow
         * request off the main thread, then confirms or reverses the change.
         */
        public class ToggleFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;
            private FollowingFragment followingFragment;

            public ToggleFollowTask(Person person) {
                this.person = person;
                // Needs the row's context to be a ProfileActivity whose profilePersonAdapter
                // item 3 is a FollowingFragment. Otherwise the casts throw.
                followingFragment = (FollowingFragment) ((ProfileActivity) (itemView.getContext())).profilePersonAdapter.getItem(3);
            }

            @Override
            protected void onPreExecute() {
                // Disabling the button blocks a second tap while the request is running.
                // onPostExecute or onCancelled enables it again.
                followIndicator.setEnabled(false);
                _person.isFollowing = true;
                setFollowingStatus();
                // The counter goes up before the server answers. Example: 12 becomes 13 here and
                // returns to 12 in onCancelled if the call fails.
                Application.getInstance().getLoggedUser().getPerson().followingCount++;
                followingFragment.updateInfProfileFragmentMain(String.valueOf(Application.getInstance().getLoggedUser().getPerson().followingCount));
            }

            @Override
            protected UserFollowerModel doInBackground(Void... params) {
                try {
                    // The Retrofit call runs synchronously on the background thread, and body() is
                    // null for an unsuccessful response. That null then leads to the rollback in
                    // onPostExecute.
                    Response<UserFollowerModel> result = Application.getInstance().getService().follow(String.valueOf(this.person.id)).execute();
                    if (result != null)
                        return result.body();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Once cancelled, AsyncTask runs onCancelled instead of onPostExecute after
                    // this method returns.
                    this.cancel(true);
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                // Undoes every change made in onPreExecute and reports a connection error.
                person.isFollowing = false;
                setFollowingStatus();
                Application.getInstance().getLoggedUser().getPerson().followingCount--;
                followingFragment.updateInfProfileFragmentMain(String.valueOf(Application.getInstance().getLoggedUser().getPerson().followingCount));
                followIndicator.setEnabled(true);
                Application.showToast(R.string.connection_error);
            }

            @Override
            protected void onPostExecute(UserFollowerModel personModel) {
                // The button is re-enabled here on a confirmed follow; otherwise onCancelled undoes
                // the follow and re-enables it.
                if (personModel != null && personModel.folling) {
                    followIndicator.setVisibility(View.VISIBLE);
                    person.isFollowing = personModel.folling;
                    // Adds the person to the current activity's following list and redraws the
                    // following fragment's adapter.
                    getAddPersonSeguindo();
                    setFollowingStatus();
                    followIndicator.setEnabled(true);

                } else
                    onCancelled();

            }

            private void getAddPersonSeguindo() {
                ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().add(person);
                followingFragment.seguindoUserAdapter.notifyDataSetChanged();
            }

        }

        /**
         * Mirrors ToggleFollowTask for unfollowing. onPreExecute does not redraw the icon because
         * onClick has already set it to black.
         */
        private class DeleteFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;
            private FollowingFragment followingFragment;

            public DeleteFollowTask(Person person) {
                this.person = person;
                followingFragment = (FollowingFragment) ((ProfileActivity) (itemView.getContext())).profilePersonAdapter.getItem(3);
            }

            @Override
            protected void onPreExecute() {
                followIndicator.setEnabled(false);
                // Local state and the counter change before the request. Example: 13 becomes 12
                // here and goes back to 13 in onCancelled if the call fails.
                person.isFollowing = false;
                Application.getInstance().getLoggedUser().getPerson().followingCount--;
                followingFragment.updateInfProfileFragmentMain(String.valueOf(Application.getInstance().getLoggedUser().getPerson().followingCount));
            }

            @Override
            protected UserFollowerModel doInBackground(Void... params) {
                try {
                    Response<UserFollowerModel> result = Application.getInstance().getService().deleteFollow(String.valueOf(this.person.id)).execute();
                    if (result != null) {
                        return result.body();
                    }
                } catch (Exception ex) {
                    // Cancelling sends AsyncTask to onCancelled, which restores the follow and
                    // shows a connection error.
                    ex.printStackTrace();
                    this.cancel(true);
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                // Puts the person back to following, redraws the icon, restores the counter and
                // enables the button again.
                person.isFollowing = true;
                setFollowingStatus();
                Application.getInstance().getLoggedUser().getPerson().followingCount++;
                followingFragment.updateInfProfileFragmentMain(String.valueOf(Application.getInstance().getLoggedUser().getPerson().followingCount));
                Application.showToast(R.string.connection_error);
                followIndicator.setEnabled(true);
            }

            @Override
            protected void onPostExecute(UserFollowerModel userFollowerModel) {
                // The button is re-enabled here on a confirmed unfollow; otherwise onCancelled
                // undoes the unfollow and re-enables it.
                if (userFollowerModel != null && !userFollowerModel.folling) {
                    person.isFollowing = userFollowerModel.folling;
                    getSetPersonSeguindo();
                    followIndicator.setEnabled(true);
                } else
                    onCancelled();

            }

            /**
             * Removes the first entry whose username matches after trimming and lowercasing, then
             * stops. If nothing matches, the list stays unchanged; a null username on either side
             * throws.
             */
            private void getSetPersonSeguindo() {
                for (int i = 0; i < followingFragment.seguindoUserAdapter._displayedListPerson.size(); i++) {
                    if (followingFragment.seguindoUserAdapter._displayedListPerson.get(i).username.toLowerCase().trim().equals(person.username.toLowerCase().trim())) {
                        followingFragment.seguindoUserAdapter._displayedListPerson.remove(i);
                        followingFragment.seguindoUserAdapter.notifyDataSetChanged();
                        return;
                    }
                }


            }


        }

    }

    /**
     * Row holder for the null entries in the list; binding always makes its progress bar visible.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarMoreRecycler);
        }
    }
}
