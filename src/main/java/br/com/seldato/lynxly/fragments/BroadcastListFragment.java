/*
 * Shows a broadcast list by storing the data and list type it is given and forwarding them to the
 * base list fragment. Data set before the view exists is kept in the fields and applied again in
 * onCreateView.
 */
package br.com.seldato.lynxly.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.seldato.lynxly.adapters.BroadcastAdapter;
import br.com.seldato.lynxly.models.BroadcastModel;

import java.util.List;

public class BroadcastListFragment extends BaseListFragment {

    private List<BroadcastModel> _data;
    private int _listType = BroadcastAdapter.SIMPLE_TYPE;

    public BroadcastListFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("BroadcastListFragment", "Fragment created");
        View _rootView = super.onCreateView(inflater,container,savedInstanceState);

        _txtLabel.setText("Broadcast List");

        // Replays data set before the view was created, once the base class has built its views.
        if(_data != null){ setBroadcastData(_data,_listType); }

        return _rootView;
    }

    @Override
    public void setBroadcastData(List<BroadcastModel> data) {
        _data = data;
        super.setBroadcastData(data);
    }

    @Override
    public void setBroadcastData(List<BroadcastModel> data, int listType){
        _data = data;
        _listType = listType;
        super.setBroadcastData(_data,_listType);
    }

}
