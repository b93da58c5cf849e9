/*
 * Checks that logging in with the login activity's email form sends this device's Firebase
 * instance token to the server. A person is signed up and logged out, the form is filled and
 * submitted, and the test polls the server until the person fetched by id "1" carries the token in
 * codigoAparelho.
 */
package br.com.seldato.lynxly.receivers;

import android.widget.EditText;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lynxapi.LynxApiServer;

import static br.com.seldato.lynxly.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class CDCInstanceIDServiceTest {

    private LynxApiServer api;

    @Before
    public void setUp() {
        api = TestSupport.startApi();
    }

    @After
    public void tearDown() {
        TestSupport.stopApi(api);
    }

    @Test
    public void loggingInUploadsThisDevicesToken() throws Exception {
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        Application.getInstance().getService().logout().execute();
        ActivityController<LoginActivity> login = TestSupport.openLogin();

        ((EditText) login.get().findViewById(R.id.input_login)).setText("ana@example.com");
        ((EditText) login.get().findViewById(R.id.input_password)).setText("secret1");
        login.get().findViewById(R.id.btn_login).performClick();

        String token = FirebaseInstanceId.getInstance().getToken();
        // The token upload happens after login, so its arrival on the server is polled rather than
        // asserted once.
        waitUntil(() -> token.equals(Application.getInstance().getService().requestById("1").execute().body().codigoAparelho));
        login.pause();
    }
}
