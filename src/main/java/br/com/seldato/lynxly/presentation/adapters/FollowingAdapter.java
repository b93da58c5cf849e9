/*
 * Shows a list of Person rows in a RecyclerView, where a null entry is drawn as a loading spinner
 * row instead of a person. A scroll listener calls OnLoadMoreListener when the user nears the end
 * of the list. The isLoading flag stops repeat calls until setLoaded runs or the last row is
 * bound. Tapping a card opens that user's profile. Tapping the follow indicator on the user's own
 * profile removes the row and starts DeleteFollowTask, whose result updates the followers tab and
 * the logged user's following count.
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
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserFollowerModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.ProfilePersonAdapter;
import br.com.seldato.lynxly.presentation.fragments.FollowersFragment;
import br.com.seldato.lynxly.presentation.fragments.FollowingFragment;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Response;

public class FollowingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int SIMPLE_TYPE = 0;
    public ViewGroup parent;
    /**
     * Set to this in the constructor, and getInstance returns it.
     */
    public FollowingAdapter instance;
    /**
     * Holds the caller's list by reference. removeAt removes from this same list, so the caller
     * sees the shorter list.
     */
    public List<Person> _displayedListPerson;
    private boolean isLoading;
    /**
     * Load-more fires once the last visible position is within this many items of the total; for
     * example, with 20 items it fires when position 15 is visible (20 <= 15 + 5).
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Must differ from SIMPLE_TYPE (0), because getItemViewType returns it for null entries and
     * onCreateViewHolder picks the spinner layout by it.
     */
    private final int VIEW_TYPE_LOADING = 3;

    public FollowingAdapter(List<Person> listPerson) {
        this.instance = this;
        _displayedListPerson = listPerson;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public FollowingAdapter getInstance() {
        if (this.instance == null) {
            this.instance = this;
        }
        return this.instance;
    }

    /**
     * Swaps the list reference and redraws every row; it does not merge with the old list.
     */
    public void updateListPerson(List<Person> listPerson) {
        _displayedListPerson = listPerson;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar, parent, false);

            holder = new LoadingViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_profile, parent, false);
            // Only stored when a person row is created, so it stays null until the first non-null
            // entry is shown.
            this.parent = parent;
            holder = new PersonViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgressBar progressBar = null;

        if (holder instanceof PersonViewHolder) {
            if (progressBar != null) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // getItemViewType sends null entries to LoadingViewHolder, so this get returns a
            // non-null person here.
            Person person = _displayedListPerson.get(position);
            PersonViewHolder personViewHolder = (PersonViewHolder) holder;
            personViewHolder.setPerson(person);
            // Binding any row sets isLoading to true, and binding the last row clears it again. A
            // row equal to the last entry, found by equals, also clears it.
            validationLastPositon(person);

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Callers show the spinner by adding a null to the list and drop it when the next page
        // arrives.
        return _displayedListPerson.get(position) == null ? VIEW_TYPE_LOADING : SIMPLE_TYPE;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The cast requires a LinearLayoutManager; any other layout manager throws
        // ClassCastException here.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Lists of 5 items or fewer never trigger a load. With 12 items and position 7
                // visible, 12 <= 7 + 5 holds, so it fires once.
                if (!isLoading && totalItemCount > 5 && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so scrolling alone cannot clear the
                    // flag; setLoaded or binding the last row must do it.
                    isLoading = true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (null == _displayedListPerson) ? 0 : _displayedListPerson.size();
    }

    public void setLoaded() {
        isLoading = false;
    }

    private void validationLastPositon(Person person) {

        isLoading = true;

        // A row is being bound, so the list is non-empty and getItemCount() - 1 is a valid index.
        if (person.equals(_displayedListPerson.get(getItemCount() - 1))) {
            isLoading = false;
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.
                    findViewById(R.id.progressBarMoreRecycler);
        }
    }

    /**
     * Non-static, so it can change the adapter's list and call its notify methods directly.
     */
    public class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        PorterShapeImageView personAvatar;
        TextView personFullName;
        ImageButton followIndicator;
        LinearLayout cardView;
        private Person _person;

        public PersonViewHolder(View itemView) {
            super(itemView);

            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
            personAvatar = (PorterShapeImageView) itemView.findViewById(R.id.img_user_avatar);
            personFullName = (TextView) itemView.findViewById(R.id.txt_user_full_name);
            followIndicator = (ImageButton) itemView.findViewById(R.id.following_indicator);
            followIndicator.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The click animation plays on both targets even when no person is bound.
            v.startAnimation(AnimationUtils.loadAnimation(itemView.getContext(), R.anim.click_image_button));
            if (_person != null) {
                switch (v.getId()) {
                    case R.id.card_view:
                        ProfilePersonAdapter.loadProfileUser(_person.id);
                        break;
                    case R.id.following_indicator:
                        // The context must be a ProfileActivity. Unfollowing happens only when
                        // _isUser is set on that activity.
                        if (((ProfileActivity) itemView.getContext())._isUser) {
                            try {
                                // The row is removed before the server replies. If
                                // getAdapterPosition gives -1, remove throws, and the catch skips
                                // the task as well.
                                removeAt(getAdapterPosition());
                                new DeleteFollowTask(_person).execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }

        public void removeAt(int position) {
            _displayedListPerson.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position onward, so each one gets its new adapter
            // position.
            notifyItemRangeChanged(position, _displayedListPerson.size());
        }

        public void setPerson(Person person) {
            _person = person;
            if (_person != null) {
                // A null or empty avatarUrl loads the default drawable. A URL that fails to load
                // also falls back to that drawable through error().
                if (person.avatarUrl == null || person.avatarUrl.equals("")) {
                    Picasso.with(Application.getContext()).load(R.drawable.ic_user_avatar_default).into(personAvatar);
                } else {
                    Picasso.with(Application.getContext()).load(person.avatarUrl).error(R.drawable.ic_user_avatar_default).into(personAvatar);
                }
                personFullName.setText(person.name);
            }
        }

        /**
         * Inner class, so it reaches itemView to find the hosting ProfileActivity and its pager
         * adapter.
         */
        private class DeleteFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;
            private FollowersFragment followersFragment;

            public DeleteFollowTask(Person person) {
                this.person = person;
                // Page index 2 of the activity's pager adapter is cast to FollowersFragment, and
                // the cast fails if that page holds another type.
                this.followersFragment = (FollowersFragment) ((ProfileActivity) itemView.getContext()).profilePersonAdapter.getItem(2);
            }

            @Override
            protected UserFollowerModel doInBackground(Void... params) {
                try {
                    // Uses Retrofit's blocking execute(), which is allowed here only because
                    // doInBackground runs off the UI thread.
                    Response<UserFollowerModel> response = Application.getInstance().getService().
                            deleteFollow(String.valueOf(person.id)).execute();
                    if (response != null) {
                        return response.body();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After cancel(true), onCancelled runs instead of onPostExecute and shows a
                    // connection error toast. A null body returns null with no toast, and
                    // onPostExecute then does nothing.
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                Application.showToast(R.string.connection_error);
            }

            @Override
            protected void onPostExecute(UserFollowerModel value) {
                // Acts only when the server reports folling as false. It syncs the followers tab,
                // lowers the logged user's followingCount by one, and sends the new count to the
                // following tab at page index 3.
                if (value != null && !value.folling) {
                    getSetPersonSeguidores(value.folling);
                    Application.getInstance().getLoggedUser().getPerson().followingCount--;
                    ((FollowingFragment) ((ProfileActivity) itemView.getContext()).profilePersonAdapter.getItem(3))
                            .updateInfProfileFragmentMain(String.valueOf(Application.getInstance().getLoggedUser().getPerson().followingCount));
                }
            }

            /**
             * Matches by username with trim and case ignored, so " Ana" matches "ana". Only the
             * first match is changed, and the followers adapter is always redrawn afterwards.
             */
            private void getSetPersonSeguidores(boolean value) {
                for (int i = 0; i < followersFragment.seguidoresUserAdapter._displayedListPerson.size(); i++) {
                    if (followersFragment.seguidoresUserAdapter._displayedListPerson.get(i).username.toLowerCase().trim()
                            .equals(person.username.toLowerCase().trim())) {
                        followersFragment.seguidoresUserAdapter._displayedListPerson.get(i).isFollowing = value;
                        followersFragment.seguidoresUserAdapter.instance.personViewHolder.setFollowingStatus();
                        break;
                    }
                }

                followersFragment.seguidoresUserAdapter.instance.notifyDataSetChanged();
            }
        }
    }
}
