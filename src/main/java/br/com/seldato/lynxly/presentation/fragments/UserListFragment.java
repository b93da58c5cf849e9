/*
 * Lists Person entries under a "User List" title on top of BaseListFragment and forwards each list
 * together with the list type read from the arguments. The last list given is kept in _data, so
 * data set before the view exists, or before the view is rebuilt, is applied again once
 * onCreateView has inflated it.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.models.Person;

import java.util.List;

public class UserListFragment extends BaseListFragment {

    private static final String TAG = "UsersListFragment";
    private static String LIST_TYPE = "listType";

    private List<Person> _data;
    private int _listType;

    public static UserListFragment newInstance(int type) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt(LIST_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; a missing key gives type 0.
        _listType = getArguments().getInt(LIST_TYPE, 0);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _rootView = super.onCreateView(inflater, container, savedInstanceState);
        _txtLabel.setText("User List");
        // Data that arrived before the view was created is pushed into the newly inflated list
        // here.
        if (_data != null) {
            setPersonData(_data);
        }

        return _rootView;
    }

    @Override
    public void setPersonData(List<Person> data) {
        _data = data;
        super.setPersonData(_data, _listType);
    }


}
