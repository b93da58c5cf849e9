/*
 * Shows the current user's blocked people in a list. onAttach starts a PersonBlockedTask without
 * waiting for it, and onCreateView builds the list. Both paths set a BlockedAdapter: onCreateView
 * uses whatever listPerson holds at that moment, and onPostExecute swaps in the loaded list if the
 * view already exists.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.BlockedAdapter;
import br.com.seldato.lynxly.service.PersonBlockedAsyncTask;

import java.util.List;

public class BlockedFragment extends Fragment {
    private RecyclerView _recycleView;
    private BlockedAdapter blockedAdapter;
    /**
     * Stays null until the task's onPostExecute runs.
     */
    private List<Person> listPerson;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try
        {
            // Runs the task without waiting for it; the list is shown once it arrives. The current
            // user's person id is sent as a string.
            new PersonBlockedAsyncTask.PersonBlockedTask() {
                @Override
                protected void onPostExecute(List<Person> people) {
                    // onPostExecute runs on the UI thread, so the RecyclerView can be touched here
                    // directly.
                    listPerson = people;
                    if (_recycleView != null)
                        _recycleView.setAdapter(new BlockedAdapter(listPerson));
                }
            }.execute(String.valueOf(Application.getInstance().getLoggedUser().getPerson().id));
        }
        catch (Exception e)
        {
            // Any exception while starting the task, including from the logged-user lookup chain,
            // is printed and swallowed, so listPerson stays null.
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View _rootView = inflater.inflate(R.layout.fragment_list, container, false);

        _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        _recycleView.setHasFixedSize(true);
        _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        // If the task has not finished, this adapter gets a null list, and onPostExecute later
        // replaces it with the loaded one.
        _recycleView.setAdapter(new BlockedAdapter(listPerson));

        return _rootView;
    }
}
