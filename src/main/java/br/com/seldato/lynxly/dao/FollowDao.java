/*
 * Contract for reading, adding and changing stored FollowModel rows, with reads looked up by a
 * person id given as a string.
 */
package br.com.seldato.lynxly.dao;

import br.com.seldato.lynxly.models.FollowModel;

import java.util.List;

public interface FollowDao {

    List<FollowModel> findFollowByPerson(String idPerson);

    void insertFollowPerson(FollowModel person);

    void updateFollowPerson(FollowModel person);

}
