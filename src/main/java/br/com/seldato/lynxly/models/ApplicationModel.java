/*
 * Process-wide holder for the signed-in user, the current broadcast and the current activity,
 * created on the first getInstance call. Changing the current broadcast posts a CURRENT_CHANGED
 * BroadcastEvent on the shared bus after the field is set, so a subscriber that reads
 * getCurrentBroadcast sees the new value.
 */
package br.com.seldato.lynxly.models;

import android.view.View;

import br.com.seldato.lynxly.events.BroadcastEvent;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class ApplicationModel {
    public static final int PERMISSION_REQUEST = 0;

    private static ApplicationModel _instance;
    private UserModel _user;
    private BroadcastModel _currentBroadcast;
    private BaseActivity _currentActivity;

    private ApplicationModel() {}

    /**
     * Synchronized so two threads racing on the first call cannot create two instances.
     */
    public static synchronized ApplicationModel getInstance(){
        if (_instance == null){
            _instance = new ApplicationModel();
        }
        return _instance;
    }

    public UserModel getUser() {
        return _user;
    }

    public void setUser(UserModel _user) {
        this._user = _user;
    }

    public BroadcastModel getCurrentBroadcast() {
        return _currentBroadcast;
    }

    public void setCurrentBroadcast(BroadcastModel _currentBroadcast) {
        this._currentBroadcast = _currentBroadcast;
        BusProvider.getInstance().post(new BroadcastEvent(BroadcastEvent.CURRENT_CHANGED));
    }

    public void setCurrentBroadcast(BroadcastModel _currentBroadcast, View hero) {
        this._currentBroadcast = _currentBroadcast;
        // Data stays null when no hero view is given, so subscribers must check for null before
        // reading HERO.
        Map<String,View> data = null;
        if (hero != null){
            data = new HashMap<>();
            data.put(BroadcastEvent.HERO, hero);
        }
        BusProvider.getInstance().post(new BroadcastEvent(BroadcastEvent.CURRENT_CHANGED, data));
    }

    public BaseActivity getCurrentActivity() {
        return _currentActivity;
    }

    public void setCurrentActivity(BaseActivity _currentActivity) {
        this._currentActivity = _currentActivity;
    }

}
