/*
 * Feeds a two-tab pager with the user and broadcast results of one search, and fills both tabs
 * from a single service call. The constructor builds the title ids and the list fragments in
 * matching order, so position 0 is users and position 1 is broadcasts, and getCount follows the
 * title array. instantiateItem keeps the fragment the base class returns in that array.
 * setSearchQuery later writes into the same slots from a worker thread, so results reach the
 * fragments being shown.
 */
package br.com.seldato.lynxly.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.fragments.BaseListFragment;
import br.com.seldato.lynxly.fragments.BroadcastListFragment;
import br.com.seldato.lynxly.fragments.UserListFragment;
import br.com.seldato.lynxly.models.APIResponseModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PersonModel;
import br.com.seldato.lynxly.net.HTTPConnection;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultAdapter extends FragmentPagerAdapter {
    private static final String TAG = "PersonInfoAdapter";
    /**
     * String resource ids of the tab titles; their count is the page count.
     */
    private Integer[] titles;
    /**
     * Pages indexed like titles; instantiateItem replaces these slots and the search thread reads
     * them.
     */
    private BaseListFragment[] fragments;
    /**
     * The worker thread reads this field when it builds the request, so a newer call can change
     * the text an earlier thread sends.
     */
    private String _query;

    /**
     * Values of the tipo parameter and keys of the response; only ALL is sent, while USER and
     * BROADCAST name the two arrays read back.
     */
    public static final String SEARCH_TYPE_USER             = "usuario";
    public static final String SEARCH_TYPE_BROADCAST        = "transmissao";
    public static final String SEARCH_TYPE_ALL              = "all";

    /**
     * Default constructor
     *
     * @param fm FragmentManager context
     */
    public SearchResultAdapter(FragmentManager fm) {
        super(fm);

        // Order must match the fragments below, since both arrays share the position index.
        titles = new Integer[] {
            R.string.users,
            R.string.broadcasts
        };

        fragments = new BaseListFragment[] {
            UserListFragment.newInstance(PersonAdapter.SIMPLE_TYPE),
            new BroadcastListFragment()
        };
    }

   /**
     * Get page title
     * 
     * @param position Adapter Item position
     * @return Title of the page
     */
    public CharSequence getPageTitle(int position) {
        // Resolved through the application context; a position other than 0 or 1 throws
        // ArrayIndexOutOfBoundsException.
        return Application.getContext().getString(titles[position]);
    }

    /**
     * Get the Adapter Fragment
     * 
     * @param position Item position
     * @return Fragment
     */
    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance instead of building one, so each position keeps the same
        // fragment.
        return fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a recreation the base class returns the restored fragment without calling getItem,
        // so that fragment takes the tab's slot and setSearchQuery fills the tab shown.
        fragments[position] = (BaseListFragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    /**
     * Returns quantity of items
     * 
     * @return Quantity of items
     */
    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * Set search query
     * @param query
     */
    public void setSearchQuery(String query) {
        // Stored before the check, so a null or empty query replaces the field but sends no
        // request and leaves both lists as they are.
        _query = query;

        if ((_query == null) || _query.equals("")) {
            return;
        }

        // Each call starts its own thread; nothing here waits for or stops earlier ones, so each
        // thread delivers its results when it finishes.
        new Thread(new Runnable() {
            public void run() {
                Map <String, String> params = new HashMap<>();
                params.put("usuario_id",
                        ApplicationModel.getInstance().getUser().getIdString());
                params.put("tipo", SearchResultAdapter.SEARCH_TYPE_ALL);
                params.put("busca", _query);

                try {
                    JSONObject json = HTTPConnection.getInstance()
                            .getService("search", params);

                    APIResponseModel apiResponse = new APIResponseModel(json);
                    // Without success nothing changes and no message shows.
                    if (apiResponse.getSuccess() == true) {
                        // getJSONArray throws when a key is missing: without the user array
                        // neither list changes, and without the broadcast array the users are
                        // already set.
                        JSONObject response = (JSONObject) apiResponse.getResponse();

                        // Load Users
                        JSONArray jsonPeople = response.getJSONArray(SEARCH_TYPE_USER);
                        List<PersonModel> people = new ArrayList<PersonModel>();

                        int totalPeople = jsonPeople.length();

                        for (int i = 0; i < totalPeople; i++) {
                            JSONObject object;

                            // An entry may wrap the person, as in {"usuario":{...}}, which yields
                            // the inner object, or it may be the person itself.
                            if (jsonPeople.optJSONObject(i).has("usuario")) {
                                object = jsonPeople.optJSONObject(i).optJSONObject("usuario");
                            } else {
                                object = jsonPeople.optJSONObject(i);
                            }

                            // Skips an entry whose usuario value is not an object.
                            if (object != null) {
                                PersonModel person = new PersonModel(object);
                                people.add(person);
                            }
                        }

                        fragments[0].setPersonData(people);

                        // Load Broadcasts
                        JSONArray jsonBroadcasts = response.getJSONArray(SEARCH_TYPE_BROADCAST);
                        List<BroadcastModel> broadcasts = new ArrayList<BroadcastModel>();

                        int totalBroadcasts = jsonBroadcasts.length();

                        for (int i = 0; i < totalBroadcasts; i++) {
                            JSONObject jsonBroadcast = jsonBroadcasts.optJSONObject(i);

                            if (jsonBroadcast != null) {
                                // Gson maps the broadcast's JSON fields onto the model by name.
                                BroadcastModel broadcast = new Gson().fromJson(jsonBroadcast.toString(), BroadcastModel.class);
                                broadcasts.add(broadcast);
                            }
                        }

                        fragments[1].setBroadcastData(broadcasts);
                    }
                } catch (Exception e) {
                    // Any network or parse failure prints the trace and shows the connection error
                    // message.
                    e.printStackTrace();
                    Application.showToast(R.string.connection_error);
                }
            }
        }).start();
    }
}
