/*
 * Builds one pager page per ranking period from the list passed in, and fetches that period's
 * users from the service when a page is requested. getItem and updateData both call
 * loadListRankingType, which runs RankingTypeTask and waits for its result, and then
 * loadListPerson, which copies each entry's user into a Person for a BaseListFragment. The
 * constructor stores the adapter in the static instance field, so other code can reach the most
 * recently built adapter.
 */
package br.com.seldato.lynxly.presentation.adapters.fragmentadapter;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.RankingModel;
import br.com.seldato.lynxly.models.RankingTypeModel;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;
import br.com.seldato.lynxly.presentation.fragments.BaseListFragment;
import br.com.seldato.lynxly.presentation.fragments.UserListFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class RankingAdapter extends FragmentPagerAdapter {

    private static final String TAG = RankingAdapter.class.getSimpleName();
    public static RankingAdapter instance;
    private List<RankingModel> listRankingModels;

    public BaseListFragment fragment;

    public RankingAdapter(FragmentManager fm, List<RankingModel> listRankingModels) {
        super(fm);
        this.listRankingModels = listRankingModels;
        UserListFragment.newInstance(PersonAdapter.RANKING_TYPE);
        instance = this;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String name = listRankingModels.get(position).name;
        if(name.equals("SEMANAL")) {
            name = "weekly";
        }else if(name.equals("MENSAL")) {
            name = "monthly";
        }
        name = Application.parseApiMessage(name);
        return name;
    }


    /**
     * A null list, as returned when the request fails, yields an empty list rather than null, so
     * the page shows no rows.
     */
    private List<Person> loadListPerson(List<RankingTypeModel> listRankingTypeModels) {
        List<Person> listPersons = new ArrayList<>();
        if(listRankingTypeModels != null) {
            for(RankingTypeModel rankingTypeModel: listRankingTypeModels) {
                Person person = new Person();
                person.id = rankingTypeModel.user.id;
                person.name = rankingTypeModel.user.name;
                person.avatarUrl = rankingTypeModel.user.avatarUrl;
                person.isFollowing = rankingTypeModel.user.isFollowing;
                person.score = rankingTypeModel.user.score;
                listPersons.add(person);
            }
        }
        return  listPersons;
    }

    @Override
    public Fragment getItem(int position) {
        // The request is made before the switch, so it runs for every position, even one that gets
        // the plain fallback Fragment.
        List<Person> listPersons = loadListPerson(loadListRankingType(listRankingModels.get(position).id));
        switch(position) {
            // Positions 0 and 1 get the same setup, and the newest fragment is also kept in the
            // fragment field.
            case 0:
                fragment = new BaseListFragment();
                fragment.setPersonData(listPersons, PersonAdapter.RANKING_TYPE);
                return fragment;
            case 1:
                fragment = new BaseListFragment();
                fragment.setPersonData(listPersons, PersonAdapter.RANKING_TYPE);
                return fragment;
            default:
                return new Fragment();
        }
    }

    public void updateData(BaseListFragment baseListFragment, int position){
        List<Person> listPersons = loadListPerson(loadListRankingType(listRankingModels.get(position).id));
        baseListFragment.setPersonData(listPersons, PersonAdapter.RANKING_TYPE);
    }

    @Override
    public int getCount() {
        return listRankingModels != null ? listRankingModels.size() : 0;
    }


    /**
     * execute().get() blocks the calling thread until doInBackground returns. Any exception from
     * the wait is printed and null is returned.
     */
    public List<RankingTypeModel> loadListRankingType(long id){
        List<RankingTypeModel> response = null;
        try {
            response = new RankingTypeTask(id).execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private class RankingTypeTask extends AsyncTask<Void, Void, List<RankingTypeModel>> {

        private long id;

        public RankingTypeTask(long id) {
            this.id = id;
        }

        @Override
        protected List<RankingTypeModel> doInBackground(Void... voids) {
            try {
                // The period id is sent as a string. A non-successful response falls through to
                // the null return without a toast, while an IOException shows a connection-error
                // toast.
                Response<List<RankingTypeModel>> response = Application.getInstance().getService().rankingById(String.valueOf(id), 30).execute();
                if (response.isSuccessful())
                    return response.body();
            } catch (IOException io) {
                io.printStackTrace();
                Application.showToast(R.string.connection_error);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task shows the same connection-error toast as a failed request.
            super.onCancelled();
            Application.showToast(R.string.connection_error);
        }
    }
}
