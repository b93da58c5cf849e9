/*
 * Binds a list of Person rows into a RecyclerView, where a null entry shows as a progress row, and
 * calls a listener for more data when the user scrolls to the end. Each PersonViewHolder shows
 * avatar, name, score and rank according to the list type. A tap on a row opens a profile or
 * dialog, or toggles a selection; the paw button follows or unfollows through AsyncTasks that call
 * the app service. Those tasks flip the follow flag before the request, restore it on failure, and
 * on success may drop the row from the newest adapter or update the ranking fragments' data.
 * Selected people are kept as id strings in a static list that the static helpers edit and that
 * binding reads back; filter and updateList rebuild the shown rows from the source list.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.listener.OnLoadMoreListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.UserFollowerModel;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.activities.RankingActivity;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;
import br.com.seldato.lynxly.presentation.dialogs.PersonProfileDialog;
import br.com.seldato.lynxly.presentation.fragments.BaseListFragment;
import br.com.seldato.lynxly.presentation.fragments.DirectChatSelectPeopleFragment;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Every constructor makes the new adapter the static _instance, and the static helpers and the
 * follow tasks act on that adapter. The selection set and _people are static, so all adapters
 * share them; each adapter shows its own rows.
 */
public class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "PersonAdapter";
    /**
     * List types accepted by the constructors; values outside 0..2 are ignored there, so the list
     * keeps SIMPLE_TYPE.
     */
    public static final int SIMPLE_TYPE = 0;
    public static final int RANKING_TYPE = 1;
    public static final int SELECT_TYPE = 2;
    /**
     * Styles are plain static ints, not constants, so the constructor's range check uses whatever
     * values they hold at that moment.
     */
    public static int DARK_STYLE = 0;
    public static int LIGHT_STYLE = 1;

    public static final String TAG_FRAGMENT_FOLLOWING = "android:switcher:2131624099:0";
    /**
     * Rows that are actually bound: getItemCount, getItemViewType and binding read it, while
     * filter, updateList and the follow tasks change it. A null entry stands for the loading row.
     */
    public List<Person> _displayedListPerson;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Kept outside the list type range 0..2, so a loading row can never be confused with
     * SIMPLE_TYPE in getItemViewType.
     */
    private final int VIEW_TYPE_LOADING = 3;
    /**
     * Set after a load-more request and cleared only by setLoaded, so scrolling cannot fire
     * onLoadMore twice for one page.
     */
    private boolean isLoading;
    private int _listType = SIMPLE_TYPE;
    private int _listStyle = LIGHT_STYLE;
    private int lastVisibleItem, totalItemCount;
    private int visibleThreshold = 5;
    /**
     * Static, so it holds the last non-null list passed to any constructor of any adapter.
     */
    private static List<Person> _people;
    /**
     * Source list for filter and getSelectedList; it is the caller's list itself, assigned rather
     * than copied.
     */
    private List<Person> listPerson;
    private boolean directChatSelectPerson;
    public List<Person> _displayedList;
    /**
     * Person ids in String.valueOf form. Being static, selections survive rebinding and new
     * adapters until clearStaticsProperties empties them.
     */
    private static List<String> _selectedPeople = new ArrayList<>();
    public static PersonAdapter _instance = null;

    /**
     * With a null list every list field stays null; getItemCount then reports 0 until updateList
     * creates the lists.
     */
    public PersonAdapter(List<Person> people) {
        if (people != null) {
            _people = people;
            listPerson = people;
            _displayedList = new ArrayList<>();
            _displayedList.addAll(_people);
            _displayedListPerson = new ArrayList<>();
            _displayedListPerson.addAll(people);
        }
        _instance = this;
    }

    /**
     * A viewType outside 0..2 is ignored; passing 3 (the loading type), for example, leaves the
     * list as SIMPLE_TYPE.
     */
    public PersonAdapter(List<Person> people, int viewType) {
        if (people != null) {
            _people = people;
            listPerson = people;
            _displayedList = new ArrayList<>();
            _displayedList.addAll(_people);
            _displayedListPerson = new ArrayList<>();
            _displayedListPerson.addAll(people);
        }
        if (viewType >= SIMPLE_TYPE && viewType <= SELECT_TYPE) {
            _listType = viewType;
        }
        _instance = this;
    }

    /**
     * As the two-argument form, plus a style check: a viewStyle outside DARK_STYLE..LIGHT_STYLE
     * leaves LIGHT_STYLE.
     */
    public PersonAdapter(List<Person> people, int viewType, int viewStyle) {
        if (people != null) {
            _people = people;
            listPerson = people;
            _displayedList = new ArrayList<>();
            _displayedList.addAll(_people);
            _displayedListPerson = new ArrayList<>();
            _displayedListPerson.addAll(people);
        }
        if (viewType >= SIMPLE_TYPE && viewType <= SELECT_TYPE) {
            _listType = viewType;
        }
        if (viewStyle >= DARK_STYLE && viewStyle <= LIGHT_STYLE) {
            _listStyle = viewStyle;
        }
        _instance = this;
    }

    /**
     * Replaces the shown rows by reference, not by copy, and leaves listPerson as it was; a later
     * filter call rebuilds rows from listPerson and clears the list passed here.
     */
    public void setPerson(List<Person> people) {
        _displayedListPerson = people;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;

        // The flag is written on the newest adapter, not on this one, and is recomputed at each
        // view creation from the current activity. checkSelected reads it to decide whether to
        // mirror selections into DirectChatSelectPeopleFragment.listSelectPerson.
        if (_instance != null) {
            if (ApplicationModel.getInstance().getCurrentActivity() instanceof DirectChatActivity) {
                _instance.directChatSelectPerson = true;
            } else {
                _instance.directChatSelectPerson = false;
            }
        }
        // viewType comes from getItemViewType, so only null entries get the progress bar layout.
        if (viewType == VIEW_TYPE_LOADING) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar, parent, false);

            vh = new LoadingViewHolder(view);
        } else {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_person_list, parent, false);

            vh = new PersonViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int loadingCount = 0;
        ProgressBar loadingBar = null;
        if (holder instanceof PersonViewHolder) {
            if (loadingCount != 0 && loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
            }
            // setPerson runs before setViewType because setPerson makes the follow button visible
            // for other users and SELECT_TYPE must hide it again afterwards.
            Person person = _displayedListPerson.get(position);
            PersonViewHolder pvh = (PersonViewHolder) holder;
            pvh.setPerson(person);
            pvh.setViewType(_listType);
            pvh.setViewStyle(_listStyle);
            // Selection is looked up by string id, so a recycled holder always shows the state of
            // the person it now holds.
            pvh.setIsSelected(_selectedPeople.contains(String.valueOf(person.id)));
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every non-null row reports SIMPLE_TYPE whatever _listType is; the list type is applied to
     * the holder during binding instead.
     */
    @Override
    public int getItemViewType(int position) {
        if (_displayedListPerson.get(position) == null) {
            return VIEW_TYPE_LOADING;
        }
        return SIMPLE_TYPE;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView must use a LinearLayoutManager, or this cast throws.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView
                .addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Starts at 1, so when the current activity has no grid_info view the
                        // check below always returns and no more data is ever requested.
                        float alpha = 1f;
                        if (ApplicationModel.getInstance().getCurrentActivity() != null && ApplicationModel.getInstance().getCurrentActivity().findViewById(R.id.grid_info) != null) {
                            alpha = ApplicationModel.getInstance().getCurrentActivity().findViewById(R.id.grid_info).getAlpha();
                        }

                        // Example: with 20 rows shown, the first row scrolled off, grid_info at
                        // alpha 0 and no load running, last visible position 19 requests more
                        // while position 18 returns early; lists of 7 or fewer items never request
                        // more.
                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                        // load more only when the grid info is hidden and the last item is visible
                        if (linearLayoutManager.findViewByPosition(0) != null || alpha != 0f || isLoading || totalItemCount <= 7 || !(lastVisibleItem == _displayedListPerson.size() - 1)) {
                            return;
                        }

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }

                        // Set even when no listener is registered, so nothing more is checked
                        // until setLoaded runs.
                        isLoading = true;
                    }
                });
    }

    @Override
    public int getItemCount() {
        return (_displayedListPerson == null) ? 0 : _displayedListPerson.size();
    }

    /**
     * One person row; it keeps the bound person, list type and style, and handles clicks on both
     * the card and the paw button.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout cardView;
        ImageView imgCheckbox;
        RelativeLayout personPosition;
        PorterShapeImageView personAvatar;
        TextView personFullName;
        TextView personScore;
        ProgressBar loadIcon;

        ImageButton followIndicator;

        private Person _person;
        public int _viewStyle;
        private int _viewType;
        private boolean _isSelected;


        /**
         * Card and paw button share this holder as click listener; onClick tells them apart by
         * view id.
         */
        public PersonViewHolder(View itemView) {
            super(itemView);
            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
            imgCheckbox = (ImageView) itemView.findViewById(R.id.img_checkbox);

            personPosition = (RelativeLayout) itemView.findViewById(R.id.lbl_position);
            personAvatar = (PorterShapeImageView) itemView.findViewById(R.id.img_user_avatar);
            personFullName = (TextView) itemView.findViewById(R.id.txt_user_full_name);
            personScore = (TextView) itemView.findViewById(R.id.txt_user_score);

            followIndicator = (ImageButton) itemView.findViewById(R.id.following_indicator);
            followIndicator.setOnClickListener(this);

            loadIcon = (ProgressBar) itemView.findViewById(R.id.load_icon);
        }

        /**
         * Green paw for following, black otherwise; needs a non-null _person.
         */
        public void setFollowingStatus() {
            if (this._person.isFollowing) {
                followIndicator.setImageResource(R.drawable.ic_paw_green);
            } else {
                followIndicator.setImageResource(R.drawable.ic_paw_black);
            }
        }

        @Override
        public void onClick(View item) {
            // The click animation plays before the null check, so a row without a person still
            // animates but does nothing else.
            item.startAnimation(AnimationUtils.loadAnimation(this.itemView.getContext(), R.anim.click_image_button));

            if (this._person == null) {
                return;
            }

            Intent intent;
            switch (item.getId()) {
                case R.id.card_view:
                    // Outside select mode a tap opens the person dialog in StreamActivity, or
                    // otherwise starts ProfileActivity with the id passed as a string extra.
                    if (this._viewType != SELECT_TYPE) {
                        if (ApplicationModel.getInstance().getCurrentActivity() instanceof StreamActivity) {
                            this.callPersonPopup();
                        } else {
                            intent = new Intent(Application.getContext(), ProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("person_id", String.valueOf(this._person.id));
                            ApplicationModel.getInstance().getCurrentActivity().startActivity(intent);
                        }
                    } else {
                        // checkSelected toggles the shared selection and returns the new state,
                        // which becomes the checkbox image.
                        setIsSelected(PersonAdapter.checkSelected(this._person));
                    }

                    break;
                case R.id.following_indicator:
                    // The current local flag picks the task. Both tasks flip the flag and disable
                    // the button in onPreExecute, so a second tap cannot start another request
                    // until the first finishes.
                    try {
                        if (!this._person.isFollowing) {
                            new ToggleFollowTask(this._person).execute();
                        } else {
                            new DeleteFollowTask(this._person).execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Builds a fragment tag from a fixed prefix plus the ranking pager's current page and
         * compares the found fragment's tag with TAG_FRAGMENT_FOLLOWING; the item context must be
         * a RankingActivity.
         */
        private boolean validationFragmentVisibility() {
            return ((RankingActivity) itemView.getContext()).getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:2131624147:" + ((RankingActivity) itemView.getContext())._pagerRanking.getCurrentItem()).getTag().equals(TAG_FRAGMENT_FOLLOWING);
        }

        /**
         * Shown in the current activity's fragment manager under the tag "PersonDialog".
         */
        private void callPersonPopup() {
            PersonProfileDialog personDialog = new PersonProfileDialog();
            personDialog.setPerson(this._person);
            personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonDialog");
        }

        /**
         * A null person is only stored; no view is updated and the row keeps what it showed
         * before.
         */
        public void setPerson(Person person) {
            this._person = person;

            if (this._person == null) {
                return;
            }

            // A null or empty url loads the default avatar directly; a url that fails to load
            // falls back to the same drawable through error().
            if (person.avatarUrl != null && !person.avatarUrl.equals("")) {
                Picasso.with(Application.getContext()).load(person.avatarUrl).error(R.drawable.ic_user_avatar_default).into(personAvatar);
            } else {
                Picasso.with(Application.getContext()).load(R.drawable.ic_user_avatar_default).into(personAvatar);
            }

            this.personFullName.setText(person.name);
            this.personScore.setText(String.valueOf(person.score));
            final TextView tv = (TextView) this.itemView.findViewById(R.id.txt_position_ranking);
            // Rank label is the adapter position plus one, so the first row reads "1".
            tv.setText(String.valueOf(this.getAdapterPosition() + 1));

            // The logged-in user's own row gets no follow button.
            if (person.id != Application.getInstance().getLoggedUser().getId()) {
                this.followIndicator.setVisibility(View.VISIBLE);
                this.setFollowingStatus();
            } else {
                this.followIndicator.setVisibility(View.GONE);
            }
        }

        /**
         * SIMPLE_TYPE hides checkbox, rank and score; RANKING_TYPE shows rank and score;
         * SELECT_TYPE shows only the checkbox and also hides the paw. Other values are stored
         * without changing any view.
         */
        public void setViewType(int viewType) {
            this._viewType = viewType;
            switch (this._viewType) {
                case SIMPLE_TYPE:
                    this.imgCheckbox.setVisibility(View.GONE);
                    this.personPosition.setVisibility(View.GONE);
                    this.personScore.setVisibility(View.GONE);
                    break;
                case RANKING_TYPE:
                    this.imgCheckbox.setVisibility(View.GONE);
                    this.personPosition.setVisibility(View.VISIBLE);
                    this.personScore.setVisibility(View.VISIBLE);
                    break;
                case SELECT_TYPE:
                    this.imgCheckbox.setVisibility(View.VISIBLE);
                    this.personPosition.setVisibility(View.GONE);
                    this.personScore.setVisibility(View.GONE);
                    this.followIndicator.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * The stored style is what the follow tasks read later: a non-light style removes the row
         * from the list, a light style updates the ranking fragments' data.
         */
        public void setViewStyle(int viewStyle) {
            this._viewStyle = viewStyle;

            int color = Application.getContext().getResources().getColor(R.color.black);

            if (this._viewStyle == LIGHT_STYLE) {
                color = Application.getContext().getResources().getColor(R.color.white);
            }
        }

        /**
         * Changes only the checkbox image; whether the checkbox is visible is set by setViewType.
         */
        public void setIsSelected(boolean isSelected) {
            this._isSelected = isSelected;

            if (this._isSelected) {
                this.imgCheckbox.setImageResource(R.drawable.ic_select_on);
            } else {
                this.imgCheckbox.setImageResource(R.drawable.ic_select_off);
            }
        }

        /**
         * Matches by the trimmed string form of the id and clears the follow flag of the first
         * match only; with no match the list is left unchanged.
         */
        public void changeStatusDeletePerson(List<Person> persons, Person _personStatic) {
            for (Person person : persons) {
                if (String.valueOf(person.id).trim().equals(String.valueOf(_personStatic.id).trim())) {
                    person.isFollowing = false;
                    break;
                }
            }
        }

        /**
         * Unfollows a person. onPreExecute runs on the UI thread before the request,
         * doInBackground calls the service, and the result or a cancel decides whether the flag
         * stays cleared.
         */
        private class DeleteFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;

            public DeleteFollowTask(Person person) {
                this.person = person;
            }

            @Override
            protected void onPreExecute() {
                followIndicator.setEnabled(false);
                _person.isFollowing = false;
                setFollowingStatus();
            }

            @Override
            protected UserFollowerModel doInBackground(Void... params) {
                try {
                    // execute() is a blocking call, which is why it runs here on the background
                    // thread.
                    Response<UserFollowerModel> r = Application.getInstance().getService().deleteFollow(String.valueOf(this.person.id)).execute();

                    // A missing response or body is handled like an exception: the task cancels
                    // and returns null.
                    if (r != null && r.body() != null) {
                        return r.body();
                    }
                    cancel(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Cancelling makes onCancelled run in place of onPostExecute, which restores
                    // the follow, turns the button back on and shows the connection error.
                    cancel(true);
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                // Restores the follow flag that onPreExecute cleared, since the unfollow did not
                // go through.
                this.person.isFollowing = true;
                setFollowingStatus();
                followIndicator.setEnabled(true);
                Application.showToast(R.string.connection_error);
            }

            @Override
            protected void onPostExecute(UserFollowerModel userFollowerModel) {
                // Runs only when the task was not cancelled, so the model is non-null. Removal
                // acts on _instance, the newest adapter, which is not always the adapter that
                // bound this row.
                if (!userFollowerModel.folling) {
                    if (_viewStyle != LIGHT_STYLE && !StreamActivity.registered) {
                        _instance._displayedListPerson.remove(this.person);
                    }

                    followIndicator.setVisibility(View.VISIBLE);
                    this.person.isFollowing = userFollowerModel.folling;
                    setFollowingStatus();
                    _instance.notifyDataSetChanged();
                }

                // Light style is expected only inside RankingActivity; changeStatus casts the item
                // context to it.
                if (_viewStyle == LIGHT_STYLE && !StreamActivity.registered) {
                    changeStatus();
                }

                // The button is enabled again whatever flag the server returned.
                followIndicator.setEnabled(true);
            }


            /**
             * On pager page 0 it updates the data of rankingAdapter.fragment; on any other page it
             * updates the first fragment in that fragment's manager and refreshes that fragment's
             * adapter.
             */
            private void changeStatus() {
                RankingActivity activity = (RankingActivity) itemView.getContext();
                if (activity._pagerRanking.getCurrentItem() == 0) {
                    changeStatusDeletePerson(activity.rankingAdapter.fragment.getData(), this.person);
                } else {
                    BaseListFragment allFragment = (BaseListFragment) activity.rankingAdapter.fragment.getFragmentManager().getFragments().get(0);
                    changeStatusDeletePerson(allFragment.getData(), this.person);
                    allFragment.personAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Follows a person. It mirrors DeleteFollowTask: the flag is set before the request,
         * cleared again on cancel, and the server's answer is applied afterwards.
         */
        private class ToggleFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;

            public ToggleFollowTask(Person person) {
                this.person = person;
            }

            @Override
            protected void onPreExecute() {
                followIndicator.setEnabled(false);
                _person.isFollowing = true;
                setFollowingStatus();
            }

            @Override
            protected UserFollowerModel doInBackground(Void... params) {
                try {
                    Response<UserFollowerModel> r = Application.getInstance().getService().follow(String.valueOf(this.person.id)).execute();

                    if (r != null && r.body() != null) {
                        return r.body();
                    }
                    cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel(true);
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                // Clears the follow flag that onPreExecute set, since the follow request failed.
                this.person.isFollowing = false;
                setFollowingStatus();
                followIndicator.setEnabled(true);
                Application.showToast(R.string.connection_error);
            }

            @Override
            protected void onPostExecute(UserFollowerModel userFollowerModel) {
                // On a confirmed follow the newest adapter is refreshed in any style; the row is
                // removed from it only in a non-light style when StreamActivity is not registered.
                if (userFollowerModel.folling) {
                    this.person.isFollowing = userFollowerModel.folling;
                    setFollowingStatus();

                    if (_viewStyle != LIGHT_STYLE && !StreamActivity.registered) {
                        _instance._displayedListPerson.remove(this.person);
                    }
                    _instance.notifyDataSetChanged();
                }
                if (_viewStyle == LIGHT_STYLE && !StreamActivity.registered) {
                    changeStatusToggleFollowPerson();
                }
                followIndicator.setEnabled(true);
            }

            /**
             * Sets the follow flag on the first person whose trimmed string id matches; later
             * duplicates are left as they are.
             */
            private void changeStatusTogglePerson(List<Person> persons, Person _personStatic) {
                for (Person person : persons) {
                    if (String.valueOf(person.id).trim().equals(String.valueOf(_personStatic.id).trim())) {
                        person.isFollowing = true;
                        break;
                    }
                }
            }

            /**
             * Picks the list to update by pager page, the same way changeStatus does in the
             * unfollow task.
             */
            private void changeStatusToggleFollowPerson() {
                RankingActivity activity = (RankingActivity) itemView.getContext();
                if (activity._pagerRanking.getCurrentItem() == 0) {
                    changeStatusTogglePerson(activity.rankingAdapter.fragment.getData(), this.person);
                } else {
                    BaseListFragment allFragment = (BaseListFragment) activity.rankingAdapter.fragment.getFragmentManager().getFragments().get(0);
                    changeStatusTogglePerson(allFragment.getData(), this.person);
                    allFragment.personAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The owner of the load-more listener must call this after adding a page, or no further
     * onLoadMore call is made.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Case-insensitive match in the default locale, rebuilt in place from listPerson. An empty
     * query restores every row, "ana" keeps "Mariana", and people with an empty name are never
     * matched by a non-empty query.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        _displayedListPerson.clear();

        if (charText.length() == 0) {
            _displayedListPerson.addAll(listPerson);
        } else {
            for (Person vo : listPerson) {
                String name = vo.name;

                if (!name.equals("") && name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    _displayedListPerson.add(vo);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null list replaces the source but leaves the shown rows as they were. Rows are copied in,
     * so later changes to the passed list show only after another call.
     */
    public void updateList(List<Person> list) {
        listPerson = list;
        if (_displayedListPerson == null) {
            _displayedList = new ArrayList<>();
            _displayedListPerson = new ArrayList<>();
        }
        if (list != null) {
            _displayedListPerson.clear();
            _displayedListPerson.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the person's id and returns the new state. For id 42 not yet present, add returns
     * true and the result is true; when present, remove returns true and the negation gives false.
     * It needs a live _instance, since it reads that adapter's direct chat flag.
     */
    public static boolean checkSelected(Person person) {
        boolean isSelected = _selectedPeople.contains(String.valueOf(person.id));

        if (isSelected) {
            isSelected = _selectedPeople.remove(String.valueOf(person.id));
            isSelected = !isSelected;

            if (_instance.directChatSelectPerson) {
                DirectChatSelectPeopleFragment.listSelectPerson.remove(person);
            }
        } else {

            isSelected = _selectedPeople.add(String.valueOf(person.id));

            if (_instance.directChatSelectPerson) {
                DirectChatSelectPeopleFragment.listSelectPerson.add(person);
            }
        }
        return isSelected;
    }

    /**
     * Returns selected ids in listPerson order, only for people in this adapter's source list;
     * selected ids of other people are left out.
     */
    public List<String> getSelectedList() {
        List<String> selectedList = new ArrayList<>();

        if (_selectedPeople.size() > 0) {
            for (Person person : listPerson) {
                String ids = String.valueOf(person.id);
                if (_selectedPeople.contains(ids)) {
                    selectedList.add(ids);
                }
            }
        }
        return selectedList;
    }

    /**
     * Ids already present are skipped, so the list holds no duplicates; only the newest adapter is
     * refreshed.
     */
    public static void addToSelectedList(List<String> ids) {
        for (String id : ids) {
            if (!_selectedPeople.contains(id)) {
                _selectedPeople.add(id);
            }
        }
        if (_instance != null) {
            _instance.notifyDataSetChanged();
        }
    }

    /**
     * Ids not present are ignored; only the newest adapter is refreshed.
     */
    public static void removeToSelectedList(List<String> ids) {
        for (String id : ids) {
            if (_selectedPeople.contains(id)) {
                _selectedPeople.remove(id);
            }
        }
        if (_instance != null) {
            _instance.notifyDataSetChanged();
        }
    }

    /**
     * Drops the newest-adapter reference and empties the selection; _people is left as it is.
     */
    public static void clearStaticsProperties() {
        _instance = null;
        if (_selectedPeople != null) {
            _selectedPeople.clear();
        }
    }

    /**
     * Holder for null entries; binding makes its progress bar visible.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarMoreRecycler);
        }
    }
}
