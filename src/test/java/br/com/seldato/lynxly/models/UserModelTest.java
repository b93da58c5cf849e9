package br.com.seldato.lynxly.models;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.TestSupport;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lynxapi.LynxApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserModelTest {
    private LynxApiServer api;
    /**
     * Kept in posting order, so the last element is the latest event.
     */
    private final List<UserEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        api = TestSupport.startApi();
        // Registering after startApi matters, because startApi clears the bus's handler map and
        // would drop this subscriber.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps later tests' events from reaching this instance while stopApi
        // lets background work finish.
        BusProvider.getInstance().unregister(this);
        TestSupport.stopApi(api);
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {
        events.add(event);
    }

    @Test
    public void loginOpensTheSessionThatUsersLoggedReturns() throws Exception {
        TestSupport.signUp("Ana Lima", "ana", "secret1");
        // Ends the session that signUp opened, so null credentials find no logged user and return
        // null.
        Application.getInstance().getService().logout().execute();
        assertNull(UserModel.authenticateUser(null, null));

        UserModel user = UserModel.authenticateUser("ana@example.com", "secret1");
        // Null credentials return the session now held, which must belong to the account just
        // logged in.
        UserModel logged = UserModel.authenticateUser(null, null);

        assertEquals("ana", user.getPerson().username);
        assertEquals(user.getPerson().id, logged.getPerson().id);
    }

    @Test
    public void aRejectedLoginPostsTheServersMessage() throws Exception {
        TestSupport.signUp("Ana Lima", "ana", "secret1");

        assertNull(UserModel.authenticateUser("ana@example.com", "wrong"));

        // The rejected login is the latest event posted.
        UserEvent event = events.get(events.size() - 1);
        assertEquals(UserEvent.AUTHENTICATE_FAIL, event.type);
        assertNotNull(event.data.get("message"));
        // The message must not be the generic connection_error text, which tells a server
        // rejection apart from a network failure.
        assertNotEquals(Application.getInstance().getString(R.string.connection_error), event.data.get("message"));
    }
}
