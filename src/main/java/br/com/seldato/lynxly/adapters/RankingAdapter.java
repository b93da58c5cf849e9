package br.com.seldato.lynxly.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.fragments.BaseListFragment;
import br.com.seldato.lynxly.fragments.UserListFragment;
import br.com.seldato.lynxly.models.APIResponseModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.PersonModel;
import br.com.seldato.lynxly.net.HTTPConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page per ranking-type object in _data. Each object gets a "fragment" entry holding its
 * UserListFragment, so the array also stores the pages.
 */
public class RankingAdapter extends FragmentPagerAdapter {

    private final static String TAG = "RankingAdapter";

    private JSONArray _data;

    public RankingAdapter(FragmentManager fm, JSONArray data) {
        super(fm);

        _data = data;

        int total = _data.length();
        for (int i = 0; i < total; i++) {
            // Entries that are not JSON objects get no fragment.
            if (_data.optJSONObject(i) != null) {
                try {
                    _data.optJSONObject(i).putOpt("fragment", UserListFragment.newInstance(PersonAdapter.RANKING_TYPE));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {

        // The "nome" values SEMANAL and MENSAL map to the slugs weekly and monthly. Any other name
        // goes unchanged to parseApiMessage.
        String titleSlug = _data.optJSONObject(position).optString("nome", "");

        if (titleSlug.equals("SEMANAL")) {
            titleSlug = "weekly";
        } else if (titleSlug.equals("MENSAL")) {
            titleSlug = "monthly";
        }

        String title = Application.parseApiMessage(titleSlug);
        return title;
    }

    @Override
    public Fragment getItem(int position) {

        BaseListFragment fragment = null;

        try {
            // The fetch only starts here. The returned fragment receives its people later from the
            // worker thread.
            updateData(position);
            // get throws when the "fragment" key is missing. The exception is caught and the
            // method returns null.
            fragment = (BaseListFragment) _data.optJSONObject(position).get("fragment");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return _data.length();
    }

    public void updateData(final int position) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("usuario_id", ApplicationModel.getInstance().getUser().getIdString());
                    // The ranking is requested for the signed-in user and this page's ranking-type
                    // id.
                    params.put("ranking_tipo_id", _data.optJSONObject(position).optString("id"));

                    JSONObject json = HTTPConnection.getInstance().getService("getRanking", params);
                    APIResponseModel apiResponse = new APIResponseModel(json);

                    if (apiResponse.getSuccess()) {
                        List<PersonModel> people = new ArrayList<PersonModel>();

                        JSONArray response = (JSONArray) apiResponse.getResponse();

                        int total = response.length();
                        for (int i = 0; i < total; i++) {

                            JSONObject object;
                            // A row either wraps the person under "usuario" or is the person
                            // object itself. Rows that resolve to null are skipped.
                            if (response.optJSONObject(i).has("usuario")) {
                                object = response.optJSONObject(i).optJSONObject("usuario");
                            } else {
                                object = response.optJSONObject(i);
                            }

                            if (object != null) {

                                PersonModel person = new PersonModel(object);
                                people.add(person);
                            }
                        }

                        ((BaseListFragment) _data.optJSONObject(position).get("fragment")).setPersonData(people);
                    }

                } catch (Exception e) {
                    // Any failure, including a response that is not an array, shows the
                    // connection-error toast and leaves the page without data.
                    e.printStackTrace();
                    Application.showToast(R.string.connection_error);
                }

            }
        }).start();

    }

}
