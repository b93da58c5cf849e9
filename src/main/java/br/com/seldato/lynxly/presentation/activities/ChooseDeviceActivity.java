/*
 * Shows a device-choice screen whose four tappable views each play a click animation and then
 * either go back or pass control to checkInterest. The smart and desktop choices open
 * InterestActivity with an "interest" extra naming the broadcast kind. The upload choice sets the
 * upload flag first, so checkInterest opens the upload MainActivity instead. On every forward path
 * this screen finishes itself before starting the next one.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.upload.MainActivity;

/**
 * Prompts the user to choose a device.
 */

public class ChooseDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only by the upload-video tap and read by checkInterest; nothing here resets it to false.
     */
    private boolean upload;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_choose_device);

        this.findViewById(R.id.relative_layout_desktop).setOnClickListener(this);
        this.findViewById(R.id.relative_layout_smart).setOnClickListener(this);
        this.findViewById(R.id.linear_layout_upload_video).setOnClickListener(this);
        this.findViewById(R.id.btn_back_choose_device).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(final View view) {
        // Every tapped view plays the click animation before its action runs, including the back
        // button.
        view.startAnimation(AnimationUtils.loadAnimation(ChooseDeviceActivity.this, R.anim.click_image_button));
        switch (view.getId()) {
            case R.id.btn_back_choose_device:
                this.onBackPressed();
                break;
            case R.id.relative_layout_smart:
                checkInterest("createBroadcast");
                break;
            case R.id.relative_layout_desktop:
                checkInterest("createBroadcastDesktop");
                break;
            case R.id.linear_layout_upload_video:
                upload = true;
                checkInterest("createBroadcast");
                break;
        }
    }


    /**
     * Chooses the target from the upload flag, not from type, so for uploads the type string is
     * dropped and no extra is sent. finish() runs before startActivity, which keeps this chooser
     * off the back stack, so pressing back on the next screen skips it.
     */
    private void checkInterest(String type) {


        Intent intent;
        if (upload) {
            intent = new Intent(ChooseDeviceActivity.this, MainActivity.class);
        } else {
            intent = new Intent(ChooseDeviceActivity.this, InterestActivity.class);
            intent.putExtra("interest", type);
        }

        finish();
        startActivity(intent);
    }
}
