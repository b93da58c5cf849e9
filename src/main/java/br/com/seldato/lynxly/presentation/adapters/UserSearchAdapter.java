/*
 * Shows a scrollable list of people, each row with an avatar, a name and a paw button that follows
 * or unfollows that person. A null list entry is drawn as a progress row, which is how a pending
 * page appears at the end. The displayed list, the adapter instance and the load-more gate are all
 * static, so every adapter shares them. The follow tasks refresh rows through that shared
 * instance. A scroll listener asks the OnLoadMoreListener for another page near the end. The gate
 * then blocks further requests until setLoaded runs or the last row is bound.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import br.com.seldato.lynxly.presentation.adapters.fragmentadapter.ProfilePersonAdapter;
import br.com.seldato.lynxly.presentation.dialogs.PersonProfileDialog;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Response;

public class UserSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    
    /**
     * View type of person rows; VIEW_TYPE_LOADING is returned instead for rows whose entry is
     * null.
     */
    public static final int			SIMPLE_TYPE			= 0;
    private final int 		VIEW_TYPE_LOADING 			= 3;
    
    /**
     * Static, so one list is shared by every adapter; the one-argument constructor stores the
     * caller's list reference itself, so later changes through either side are seen by both.
     */
    public static List<Person> 	_displayedListPerson;
    public ViewGroup 				parent;
    /**
     * The adapter built most recently with a list, or the first one whose getInstance ran; the
     * follow tasks call notifyDataSetChanged on it.
     */
    public static UserSearchAdapter instance;

    /**
     * Static load-more gate. It is set when a request fires and when a row other than the last
     * binds. It is cleared by setLoaded or by binding the last row.
     */
    private static boolean		   isLoading;
    /**
     * visibleThreshold is how close, in rows, the last visible row must be to the end before
     * another page is requested.
     */
    private int totalItemCount,
						lastVisibleItem,
						visibleThreshold		= 5;

    private OnLoadMoreListener 	mOnLoadMoreListener;

    public UserSearchAdapter(){
    }
    public UserSearchAdapter(List<Person> listPerson) {
    	instance = this;
		_displayedListPerson = listPerson;
		notifyDataSetChanged();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
		this.mOnLoadMoreListener = mOnLoadMoreListener;
	}

	/**
	 * Sets the shared instance to this only when none exists, so it can return a different adapter
	 * than the one called.
	 */
	public UserSearchAdapter getInstance() {
		if(instance == null) {
			instance = this;
		}
		return instance;
	}

	public void updateListPerson(List<Person> listPerson) {
		// Appends the given page to the shared list, so earlier entries stay; with no list set,
		// only a refresh happens.
		if(_displayedListPerson != null) {
			_displayedListPerson.addAll(listPerson);
		}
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
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_person_profile, parent, false);
            // Remembers the parent of the most recently created person row in a public field.
            this.parent = parent;
            holder = new PersonViewHolder(v);
        }
		return holder;
	    
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ProgressBar progressBar = null;
    		boolean flag = false;
    		if (holder instanceof PersonViewHolder) {
    			if (flag && progressBar.getVisibility() == View.VISIBLE) {
    				progressBar.setVisibility(View.GONE);
    			}
    			// Entries are read by adapter position; null entries never reach here because
    			// getItemViewType gives them the loading type.
    			Person person = _displayedListPerson.get(position);
    			PersonViewHolder personViewHolder = (PersonViewHolder) holder;
    			personViewHolder.setPerson(person);
    			// Binding any person row re-evaluates the gate, so showing the last row again
    			// reopens load-more.
    			validationLastPositon(person);
	    }
    		else {
    			if (holder instanceof LoadingViewHolder) {
	    			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
	    			loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        	}
    		}
    }

    /**
	 * Verify if showed all content
	 * @param person
	 */
	private void validationLastPositon(Person person) {
		// The gate is set first and cleared only when this person equals the final entry. For
		// example, with 10 entries, binding entry 9 clears it and binding entry 4 sets it. A
		// person equal to the last entry but bound at another position also clears it.
		isLoading =  true;
		if(person.equals(_displayedListPerson.get(getItemCount()-1))) {
			isLoading =  false;
		}
	}
	
    @Override
    public int getItemViewType(int position) {
    	// A null entry stands for a page still loading and is drawn with the progress bar layout.
    	return _displayedListPerson.get(position) == null ? VIEW_TYPE_LOADING : SIMPLE_TYPE;
        
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The cast requires the RecyclerView to use a LinearLayoutManager; any other manager makes
        // it throw ClassCastException here.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount 	= linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
						.findLastVisibleItemPosition();
				// Requests more only while the gate is open, only with more than 5 items, and only
				// when the last visible row is within visibleThreshold of the end. With 20 items,
				// last visible 15 gives 20 <= 20, so it fires; last visible 14 gives 20 <= 19, so
				// it does not.
				if (!isLoading
						&& totalItemCount > 5
						&& totalItemCount <= (lastVisibleItem + visibleThreshold)) {
					if (mOnLoadMoreListener != null) {
						mOnLoadMoreListener.onLoadMore();
					}
					// The gate closes even when no listener is set, so nothing fires again until
					// setLoaded runs or the last row binds.
					isLoading = true;
				}
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // An unset list counts as zero rows.
        return _displayedListPerson == null ? 0 : _displayedListPerson.size();
    }
    
    /**
     * Reopens the gate so the next scroll near the end can request another page.
     */
    public void setLoaded() {
		isLoading = false;
	}
    
    
    /**
     * One person row: tapping the card opens that person's profile, and tapping the paw starts a
     * follow or unfollow request.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        LinearLayout       				cardView;
        TextView           				personFullName;
        PorterShapeImageView       		personAvatar;
        public ImageButton 				followIndicator;
        public Person 					_person;
        public PersonViewHolder(View itemView) {
            super(itemView);
            cardView       = (LinearLayout) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);
            personAvatar   = (PorterShapeImageView) itemView.findViewById(R.id.img_user_avatar);
            personFullName = (TextView) itemView.findViewById(R.id.txt_user_full_name);
            followIndicator = (ImageButton) itemView.findViewById(R.id.following_indicator);
            followIndicator.setOnClickListener(this);
        }

        /**
         * Reads the bound person's flag, so setPerson must have stored a non-null person before
         * this runs.
         */
        public void setFollowingStatus(){
        	if(_person.isFollowing){
        		followIndicator.setImageResource(R.drawable.ic_paw_green);
        	}else{
        		followIndicator.setImageResource(R.drawable.ic_paw_black);
        	}
        }

		@Override
		public void onClick(View v) {
			// Clicks are ignored while no person is bound to the row.
			if(_person != null){
			
				switch(v.getId()) {
					case R.id.card_view:
							ProfilePersonAdapter.loadProfileUser(_person.id);
					break;

					case R.id.following_indicator:
						try {
							// The current flag picks follow or unfollow; the request runs in the
							// background and its task updates the row when it ends.
							if (!_person.isFollowing) {
								new ToggleFollowTask(_person).execute();
							} else {
								new DeleteFollowTask(_person).execute();
							}
						} catch (Exception e) {
							e.printStackTrace();

						}
				}
			}
			
		}

        /**
         * Opens a profile dialog for the bound person on the current activity's fragment manager.
         */
        private void callPersonPopup() {
            PersonProfileDialog  personDialog = new PersonProfileDialog();
            personDialog.setPerson(_person);
            personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonDialog");
        }

        /**
         * A null person is stored but the views keep whatever they showed before. A missing or
         * empty avatar URL loads the default image, and a URL that fails to load falls back to the
         * same image.
         */
        public void setPerson(Person person) {
            this._person = person;
            if(_person != null) {
                if(person.avatarUrl != null && !person.avatarUrl.equals("")){
                    Picasso.with(Application.getContext()).load(person.avatarUrl)
                            .error(R.drawable.ic_user_avatar_default)
                            .into(personAvatar);
                }else{
                    Picasso.with(Application.getContext())
                            .load(R.drawable.ic_user_avatar_default)
                            .into(personAvatar);
                }
                personFullName.setText(person.name);
                setFollowingStatus();
            }
            
        }

        /**
         * Follows a person optimistically: the flag is marked as followed before the request is
         * sent. It is set back to not followed when no body comes back or the call throws.
         */
        public class ToggleFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;
        
            public ToggleFollowTask(Person person){
                this.person = person;
            }
        
            /**
             * The state is flipped before the request is sent, and the button is disabled so a
             * second tap cannot start another request while this one runs; a failed request flips
             * it back.
             */
            @Override
            protected void onPreExecute() {
                followIndicator.setEnabled(false);
                person.isFollowing = true;
                setFollowingStatus();
                // The whole shared list is refreshed, not just this row.
                instance.notifyDataSetChanged();
            }
        
            @Override
            protected UserFollowerModel doInBackground(Void... params) {
                try {
                    Response<UserFollowerModel> r = Application.getInstance()
                    .getService()
                    .follow(String.valueOf(person.id))
                    .execute();
        
                    // The body is returned whether the status is a success or not; Retrofit gives
                    // null for an error status, which onPostExecute treats as a failure.
                    if (r != null) {
                        return r.body();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Cancelling makes AsyncTask run onCancelled instead of onPostExecute, which
                    // re-enables the button, rolls back the flag and shows a toast.
                    cancel(true);
                }
            return null;
            }
        
            @Override
            protected void onPostExecute(UserFollowerModel userFollowerModel) {
                followIndicator.setEnabled(true);
                // An error status has no body: the server kept the person unfollowed.
                if (userFollowerModel == null) {
                    person.isFollowing = false;
                    setFollowingStatus();
                    instance.notifyDataSetChanged();
                }
            }
        
            @Override
            protected void onCancelled() {
                followIndicator.setEnabled(true);
                person.isFollowing = false;
                setFollowingStatus();
                instance.notifyDataSetChanged();
                Application.showToast(R.string.connection_error);
            }
        }
        
        
        /**
         * Unfollows optimistically, mirroring ToggleFollowTask: the flag is cleared before the
         * request and restored when no body comes back or the call throws.
         */
        private class DeleteFollowTask extends AsyncTask<Void, Void, UserFollowerModel> {
            private Person person;
        
            public DeleteFollowTask(Person person){
                this.person = person;
            }
        
            @Override
            protected void onPreExecute() {
                followIndicator.setEnabled(false);
                person.isFollowing = false;
                setFollowingStatus();
                instance.notifyDataSetChanged();
            }
        
            @Override
            protected UserFollowerModel  doInBackground(Void... params) {
            try {
                Response<UserFollowerModel> r = Application.getInstance()
                .getService()
                .deleteFollow(String.valueOf(person.id))
                .execute();
        
                        // As in the follow task, any response returns its body, which is null for
                        // an error status.
                        if (r != null) {
                        return r.body();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Cancelling routes the rollback through onCancelled rather than
                        // onPostExecute.
                        cancel(true);
                    }
                return null;
            }
        
            @Override
            protected void onPostExecute(UserFollowerModel value) {
                followIndicator.setEnabled(true);
                // An error status has no body: the server kept the person followed.
                if (value == null) {
                    person.isFollowing = true;
                    setFollowingStatus();
                    instance.notifyDataSetChanged();
                }
            }
        
            @Override
            protected void onCancelled() {
                // The toast comes first here, but the outcome matches the follow task: the button
                // is re-enabled and the person is shown as followed again.
                Application.showToast(R.string.connection_error);
                followIndicator.setEnabled(true);
                person.isFollowing = true;
                setFollowingStatus();
                instance.notifyDataSetChanged();
            }
        }
        
        
    }
    /**
     * Row drawn for a null list entry; onBindViewHolder makes its progress bar visible.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarMoreRecycler);
        }
    }

    
}
