package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import br.com.seldato.lynxly.R;

/**
 * First-run tutorial, shown once by LoginActivity.callHomeScreen: says what the app is and leads
 * on to HomeActivity.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        findViewById(R.id.btn_tutorial_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tutorial_start:
                startActivity(new Intent(this, HomeActivity.class));
                finish();
                break;
        }
    }
}
