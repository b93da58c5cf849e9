/*
 * Contract for listing, inserting and updating ShareModel rows, with listing filtered by a person
 * id string.
 */
package br.com.seldato.lynxly.dao;

import br.com.seldato.lynxly.models.ShareModel;

import java.util.List;

public interface ShareOndemandDao {

    List<ShareModel> findShareByPerson(String idPerson);

    void insertShareUser(ShareModel shareModel);

    void updateShareUser(ShareModel shareModel);

}
