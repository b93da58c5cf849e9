/*
 * Lets the user pick people for a new direct conversation and type its first message. Two static
 * fields carry that choice to DirectChatFragment, which reads listSelectPerson and edtTextSend
 * after the send button makes the activity load it. People come from FollowersProfileUserAsyncTask
 * and are shown in a PersonAdapter in select mode, filtered as the user types. Nothing in this
 * class adds to listSelectPerson; it is only cleared here.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.DirectChatActivity;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;
import br.com.seldato.lynxly.service.FollowersProfileUserAsyncTask;
import br.com.seldato.lynxly.utils.Dispositivo;
import br.com.seldato.lynxly.utils.Util;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class DirectChatSelectPeopleFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private RecyclerView rView;
    private EditText edtFilter;

    /**
     * Static, so DirectChatFragment reads the first message from it after this view is replaced;
     * it points at the latest view made.
     */
    public static EditText edtTextSend;
    List<Person> persons = new ArrayList<>();

    /**
     * Static, so it outlives this fragment; DirectChatFragment appends the current user to it.
     */
    public static List<Person> listSelectPerson = new ArrayList<Person>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_direct_chat_select_people, container, false);

        view.findViewById(R.id.btn_send_select_people_direct_chat).setOnClickListener(this);

        edtFilter = (EditText) view.findViewById(R.id.input_filter_people_direct_chat);
        edtFilter.addTextChangedListener(this);

        edtTextSend = (EditText) view.findViewById(R.id._input_direct_chat);
        // edtFilter must be set before this call because the search reads its text; rView is set
        // later, but onPostExecute runs on the main thread only after onCreateView has returned.
        loadListPerson();

        // Each new selection starts empty, with no row checked. This also removes the current
        // user that DirectChatFragment appended earlier.
        listSelectPerson.clear();
        PersonAdapter.clearStaticsProperties();

        rView = (RecyclerView) view.findViewById(R.id.lst_people_direct_chat);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        // Starts with the current persons, empty on first creation, until the search replaces the
        // adapter.
        rView.setAdapter(new PersonAdapter(persons, PersonAdapter.SELECT_TYPE, PersonAdapter.DARK_STYLE));
        return view;
    }

    @Override
    public void onClick(final View v) {

        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.btn_send_select_people_direct_chat : {

                // The keyboard is hidden before the view is replaced.
                Dispositivo.hideSoftKeyBoard(edtTextSend);

                ((DirectChatActivity)getActivity()).loadFragment("direct_chat");
                ((DirectChatActivity)getActivity()).newConversation = true;
                break;
            }
        }
    }

    /**
     * The search runs in the background; its result fills the list and the filter typed meanwhile
     * is applied again. On any failure, persons keeps its earlier value, which is empty on first
     * load.
     */
    private void loadListPerson() {

        try {
            new FollowersProfileUserAsyncTask(Application.getInstance().getLoggedUser().getPerson().id
                    , edtFilter.getText().toString()) {
                @Override
                protected void onPostExecute(List<Person> result) {
                    if (result != null) {
                        persons = result;
                        // Each load appends its result to the current activity model's
                        // getListSeguindoPersonModels list.
                        ApplicationModel.getInstance().getCurrentActivity().getListSeguindoPersonModels().addAll(persons);
                        rView.setAdapter(new PersonAdapter(persons, PersonAdapter.SELECT_TYPE, PersonAdapter.DARK_STYLE));
                        afterTextChanged(edtFilter.getText());
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Filters on the filter box's whole text; nothing happens while rView has no adapter.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (rView.getAdapter() != null) {
            String query =edtFilter.getText().toString();
            ((PersonAdapter) rView.getAdapter()).filter(query);
        }
    }

    /**
     * Loads mutual followers. On an I/O error it cancels itself, so onCancelled shows the
     * connection toast instead of onPostExecute running.
     */
    private class MutualFollowersTask extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected JsonObject doInBackground(Void... params) {
            JsonObject obj = null;
            try {

                Response<JsonObject> response = Application.getInstance().getService()
                        .getMutualNewPrivate().execute();

                if (response.isSuccessful()) {
                    obj = response.body();
                }

            } catch (IOException e) {
                e.printStackTrace();

                cancel(true);
            }

            return obj;
        }

        @Override
        protected void onPostExecute(final JsonObject jsonObject) {
            // A failed response sets persons to null and leaves the shown adapter as it was.
            persons = (jsonObject != null) ? Util.formatPerson("mutuos", jsonObject) : null;

            if (persons != null) {
                rView.setAdapter(new PersonAdapter(persons, PersonAdapter.SELECT_TYPE, PersonAdapter.DARK_STYLE));
            }

        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

}
