/*
 * Stores FollowModel rows through GenericDAOImpl under the name FollowModel; each method wraps one
 * inherited call and prints, then swallows, any exception it throws.
 */
package br.com.seldato.lynxly.dao.impl;

import android.content.Context;

import br.com.seldato.lynxly.dao.FollowDao;
import br.com.seldato.lynxly.models.FollowModel;

import java.util.List;

public class FollowDaoImpl extends GenericDAOImpl<FollowModel> implements FollowDao {

    public FollowDaoImpl(String typeClass, Context context) {
        super("FollowModel", context);
    }

    public FollowDaoImpl() {
        super("FollowModel");
    }

    @Override
    public List<FollowModel> findFollowByPerson(String idPerson) {
        List<FollowModel> followModels = null;
        try {
            // The condition is built by plain concatenation, so idPerson 42 gives idPerson = 42;
            // on any failure the method returns null rather than an empty list.
            followModels = findWhere("idPerson = "+idPerson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return followModels;
    }

    @Override
    public void insertFollowPerson(FollowModel person) {
        try {
            // Failures are only printed, so the caller cannot tell whether the row was written.
            insert(person);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateFollowPerson(FollowModel person) {
        try {
            update(person);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
