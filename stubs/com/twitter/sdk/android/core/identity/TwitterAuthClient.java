// Stand-in for Twitter's TwitterAuthClient: Twitter login is a sign-in service, and the stand-in
// TwitterCore delivers its result itself, so no activity result carries anything here.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {

    public TwitterAuthClient() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
