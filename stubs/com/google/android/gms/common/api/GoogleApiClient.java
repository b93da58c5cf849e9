// Stand-in for Google Play services' GoogleApiClient, shared by Google Sign-In and location:
// Play services is a device service that cannot be reached from a JVM test run. connect()
// always succeeds and reports onConnected on the main looper; an auto-managed client connects
// when it is built.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context _context;
    private final List<ConnectionCallbacks> _connectionCallbacks;
    private boolean _connecting = false;
    private boolean _connected = false;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        _context = context;
        _connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Does nothing while already connected or connecting.
     */
    public void connect() {
        if (_connecting || _connected) {
            return;
        }
        _connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the connection.
                if (!_connecting) {
                    return;
                }
                _connecting = false;
                _connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(_connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        _connecting = false;
        _connected = false;
    }

    public static final class Builder {

        private final Context _context;
        private final List<ConnectionCallbacks> _connectionCallbacks = new ArrayList<>();
        private boolean _autoManage = false;

        public Builder(Context context) {
            _context = context;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            _connectionCallbacks.add(listener);
            return this;
        }

        /**
         * The stand-in never fails to connect, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder enableAutoManage(FragmentActivity fragmentActivity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            _autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(_context, _connectionCallbacks);
            if (_autoManage) {
                client.connect();
            }
            return client;
        }
    }
}
