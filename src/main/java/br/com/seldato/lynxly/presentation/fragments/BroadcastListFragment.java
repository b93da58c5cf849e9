/*
 * Broadcast list fragment that keeps the last data and list type it was given. Data set before the
 * view exists is then applied once onCreateView runs.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.models.BroadcastModel;

import java.util.List;

public class BroadcastListFragment extends BaseListFragment {

    private List<BroadcastModel> _data;
    private int _listType = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("BroadcastListFragment", "Fragment created");
        // The base class builds the root view and _txtLabel, so the label can only be set after
        // this call.
        View _rootView = super.onCreateView(inflater, container, savedInstanceState);
        _txtLabel.setText("Broadcast List");
        // Re-applies any data given before the view existed, together with its stored list type.
        if(_data != null)
            setBroadcastData(_data, _listType);

        return _rootView;
    }

    @Override
    public void setBroadcastData(List<BroadcastModel> data){
        // This overload keeps the earlier list type unchanged and records only the data.
        _data = data;
        super.setBroadcastData(data);
    }

    @Override
    public void setBroadcastData(List<BroadcastModel> data, int listType){
        _data = data;
        _listType = listType;
        super.setBroadcastData(_data, _listType);
    }
}
