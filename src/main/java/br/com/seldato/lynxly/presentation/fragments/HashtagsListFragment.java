/*
 * Titles the base list as "Hashtag List" and keeps the hashtags it is given. Data set before the
 * view exists is applied later in onCreateView, once the base class has created its views.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.models.HashtagModel;

import java.util.List;

public class HashtagsListFragment extends BaseListFragment {
    private static final String TAG = HashtagsListFragment.class.getSimpleName();

    private List<HashtagModel> _data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View _rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super.onCreateView, which must have assigned _txtLabel for this call to work.
        this._txtLabel.setText("Hashtag List");

        if (_data != null) {
            setHashtags(_data);
        }

        return _rootView;
    }

    @Override
    public void setHashtags(List<HashtagModel> data) {
        // The value is stored even when null, but only a non-null list is passed to the base
        // class.
        _data = data;

        if (_data != null) {
            super.setHashtags(_data);
        }

    }
}
