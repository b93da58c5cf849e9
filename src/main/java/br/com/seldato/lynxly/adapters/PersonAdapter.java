package br.com.seldato.lynxly.adapters;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.activities.ProfileActivity;
import br.com.seldato.lynxly.activities.StreamActivity;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.dialogs.PersonProfileDialog;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.PersonModel;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selection is a static list of id strings shared by every instance. _instance is the most
 * recently constructed adapter, which the static selection methods refresh.
 */
public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonViewHolder> {

    public static int DARK_STYLE = 0;
    public static int LIGHT_STYLE = 1;

    public static final int SIMPLE_TYPE = 0;
    public static final int RANKING_TYPE = 1;
    public static final int SELECT_TYPE = 2;

    private static final String TAG = "PersonAdapter";

    private int _listType = SIMPLE_TYPE;
    private int _listStyle = LIGHT_STYLE;

    private List<PersonModel> _people;
    private List<PersonModel> _displayedList;

    /**
     * Outlives any single adapter until clearStaticsProperties empties it.
     */
    private static List<String> _selectedPeople = new ArrayList<String>();
    private static PersonAdapter _instance = null;

    public static class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PersonModel _person;
        private boolean _isSelected;

        private int _viewType;
        private int _viewStyle;

        LinearLayout cardView;
        ImageView imgCheckbox;

        ImageButton followIndicator;

        Button personPosition;
        PorterShapeImageView personAvatar;
        LynxTextView personFullName;
        LynxTextView personScore;

        ProgressBar loadIcon;

        public PersonViewHolder(View itemView) {
            super(itemView);

            cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
            cardView.setOnClickListener(this);

            imgCheckbox = (ImageView) itemView.findViewById(R.id.img_checkbox);

            personPosition = (Button) itemView.findViewById(R.id.lbl_position);
            personAvatar = (PorterShapeImageView) itemView.findViewById(R.id.img_user_avatar);
            personFullName = (LynxTextView) itemView.findViewById(R.id.txt_user_full_name);
            personScore = (LynxTextView) itemView.findViewById(R.id.txt_user_score);

            followIndicator = (ImageButton) itemView.findViewById(R.id.following_indicator);
            followIndicator.setOnClickListener(this);

            loadIcon = (ProgressBar) itemView.findViewById(R.id.load_icon);

        }

        public void setFollowingStatus(boolean status) {
            if (status) {
                followIndicator.setImageResource(R.drawable.ic_paw_green);
            } else {
                followIndicator.setImageResource(R.drawable.ic_paw_black);
            }
        }

        @Override
        public void onClick(View v) {

            if (_person == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.card_view: {

                    // In select mode a tap toggles membership, and the checkbox shows the
                    // resulting state.
                    if (_viewType == SELECT_TYPE) {
                        setIsSelected(checkSelected(_person.getIdString()));
                    } else {

                        // Inside StreamActivity a dialog is shown so the stream screen is not
                        // replaced. Elsewhere the profile screen opens with "person_id".
                        if (ApplicationModel.getInstance().getCurrentActivity() instanceof StreamActivity) {
                            callPersonPopup();
                        } else {
                            Intent intent = new Intent(Application.getContext(), ProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("person_id", _person.getIdString());

                            ApplicationModel.getInstance().getCurrentActivity().startActivity(intent);
                        }
                    }

                    break;
                }
                case R.id.following_indicator: {

                    ToggleFollowTask task = new ToggleFollowTask();
                    task.execute();

                    break;
                }
            }
        }

        private void callPersonPopup() {

            PersonProfileDialog personDialog = new PersonProfileDialog();
            personDialog.setPerson(_person);
            personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonDialog");
        }

        public void setPerson(PersonModel person) {
            _person = person;

            if (_person != null) {

                // An empty avatar URL loads the default drawable directly. A URL that fails to
                // load falls back to the same drawable.
                if (!person.getAvatarUrl().equals("")) {

                    Picasso.with(Application.getContext())
                            .load(person.getAvatarUrl())
                            .error(R.drawable.ic_user_avatar_default)
                            .into(personAvatar);
                } else {
                    Picasso.with(Application.getContext())
                            .load(R.drawable.ic_user_avatar_default)
                            .into(personAvatar);
                }

                personFullName.setText(person.getName());
                personScore.setText(String.valueOf(person.getScore()));
                // One-based rank: adapter position 0 shows "1".
                personPosition.setText(String.valueOf(getAdapterPosition() + 1));

                // The signed-in user's own row has no follow button.
                if (person.getId() != ApplicationModel.getInstance().getUser().getId()) {
                    followIndicator.setVisibility(View.VISIBLE);
                    setFollowingStatus(person.getIsFollowing());
                } else {
                    followIndicator.setVisibility(View.GONE);
                }

            }

        }

        /**
         * onBindViewHolder calls this after setPerson, so SELECT_TYPE hides followIndicator even
         * when setPerson made it visible.
         */
        public void setViewType(int type) {
            _viewType = type;

            switch (_viewType) {
                case SIMPLE_TYPE: {
                    imgCheckbox.setVisibility(View.GONE);
                    personPosition.setVisibility(View.GONE);
                    personScore.setVisibility(View.GONE);
                    break;
                }
                case RANKING_TYPE: {
                    imgCheckbox.setVisibility(View.GONE);
                    personPosition.setVisibility(View.VISIBLE);
                    personScore.setVisibility(View.VISIBLE);
                    break;
                }
                case SELECT_TYPE: {
                    imgCheckbox.setVisibility(View.VISIBLE);
                    personPosition.setVisibility(View.GONE);
                    personScore.setVisibility(View.GONE);
                    followIndicator.setVisibility(View.GONE);
                    break;
                }
            }
        }

        public void setViewStyle(int style) {
            _viewStyle = style;

            int textColor = Application.getContext().getResources().getColor(R.color.black);
            if (_viewStyle == LIGHT_STYLE) {
                textColor = Application.getContext().getResources().getColor(R.color.white);

            }
        }

        public void setIsSelected(boolean isSelected) {
            _isSelected = isSelected;

            if (_isSelected) {
                imgCheckbox.setImageResource(R.drawable.ic_select_on);
            } else {
                imgCheckbox.setImageResource(R.drawable.ic_select_off);
            }
        }


        /**
         * A spinner replaces the follow button while the toggle request runs.
         */
        private class ToggleFollowTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                followIndicator.setVisibility(View.GONE);
                loadIcon.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    _person.toggleFollowingStatus();

                } catch (Exception e) {
                    e.printStackTrace();
                    // After cancel, onCancelled runs instead of onPostExecute and shows the
                    // connection-error toast.
                    cancel(true);
                }

                // Returns the following state as it stands after the toggle attempt.
                return _person.getIsFollowing();
            }

            @Override
            protected void onCancelled() {
                followIndicator.setVisibility(View.VISIBLE);
                loadIcon.setVisibility(View.GONE);
                Application.showToast(R.string.connection_error);
            }

            @Override
            protected void onPostExecute(Boolean status) {
                followIndicator.setVisibility(View.VISIBLE);
                setFollowingStatus(status);
                loadIcon.setVisibility(View.GONE);
            }

        }

    }

    /**
     * A null list leaves both lists null. A type outside SIMPLE_TYPE..SELECT_TYPE keeps
     * SIMPLE_TYPE. Constructing makes this the instance the static methods refresh.
     */
    public PersonAdapter(List<PersonModel> people, int type) {

        if (people != null) {
            _people = people;

            _displayedList = new ArrayList<PersonModel>();
            _displayedList.addAll(_people);

        }

        if (type >= SIMPLE_TYPE && type <= SELECT_TYPE) {
            _listType = type;
        }

        _instance = this;
    }

    public PersonAdapter(List<PersonModel> people, int type, int style) {

        if (people != null) {
            _people = people;

            _displayedList = new ArrayList<PersonModel>();
            _displayedList.addAll(_people);

        }

        if (type >= SIMPLE_TYPE && type <= SELECT_TYPE) {
            _listType = type;
        }

        // A style outside DARK_STYLE..LIGHT_STYLE keeps LIGHT_STYLE.
        if (style >= DARK_STYLE && style <= LIGHT_STYLE) {
            _listStyle = style;
        }

        _instance = this;
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_list, parent, false);
        PersonViewHolder pvh = new PersonViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        PersonModel person = _displayedList.get(position);
        holder.setPerson(person);
        holder.setViewType(_listType);
        holder.setViewStyle(_listStyle);
        // Checkbox state is read from the static selection on every bind, so a recycled row never
        // keeps another person's state.
        holder.setIsSelected(_selectedPeople.contains(person.getIdString()));
    }

    @Override
    public int getItemCount() {
        return _displayedList.size();
    }


    public void filter(String charText) {
        // Case-insensitive substring match in the default locale: "an" matches "Ana". An empty
        // query restores every person. People with empty names never match a non-empty query.
        charText = charText.toLowerCase(Locale.getDefault());
        _displayedList.clear();

        if (charText.length() == 0) {
            _displayedList.addAll(_people);
        } else {
            for (PersonModel p : _people) {
                String personName = p.getName();

                if (!personName.equals("")) {

                    if (personName.toLowerCase(Locale.getDefault()).contains(charText)) {
                        _displayedList.add(p);
                    }
                }

            }
        }

        notifyDataSetChanged();
    }

    public void updateList(List<PersonModel> people) {
        // The source list is replaced and shown whole, as after an empty filter.
        _people = people;
        _displayedList = new ArrayList<PersonModel>();
        _displayedList.addAll(_people);

        notifyDataSetChanged();
    }

    /**
     * Toggles membership and returns the new state: a present id is removed and the method returns
     * false, an absent id is added and it returns true.
     */
    public static boolean checkSelected(String id) {
        boolean result = _selectedPeople.contains(id);

        if (result) {
            result = _selectedPeople.remove(id) ? false : true;
        } else {
            result = _selectedPeople.add(id);
        }

        return result;
    }

    /**
     * Only selected ids that belong to this adapter's people are returned, in that list's order.
     * Ids selected through other lists are left out.
     */
    public List<String> getSelectedList() {
        List<String> resultList = new ArrayList<String>();

        if (_selectedPeople.size() > 0) {

            for (PersonModel p : _people) {
                String id = p.getIdString();

                if (_selectedPeople.contains(id)) {
                    resultList.add(id);
                }
            }
        }

        return resultList;
    }

    /**
     * Ids already selected are not added again, so the list holds no duplicates.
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
     * Clears the shared selection and drops the adapter reference, so the next selection flow
     * starts empty.
     */
    public static void clearStaticsProperties() {
        _instance = null;

        if (_selectedPeople != null) {
            _selectedPeople.clear();
        }
    }



}
