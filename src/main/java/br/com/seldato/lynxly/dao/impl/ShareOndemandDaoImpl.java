/*
 * ShareModel persistence on GenericDAOImpl under the name ShareModel; each method forwards to one
 * inherited call and catches every Exception, printing its stack trace.
 */
package br.com.seldato.lynxly.dao.impl;

import android.content.Context;

import br.com.seldato.lynxly.dao.ShareOndemandDao;
import br.com.seldato.lynxly.models.ShareModel;

import java.util.List;

public class ShareOndemandDaoImpl extends GenericDAOImpl<ShareModel> implements ShareOndemandDao {

    public ShareOndemandDaoImpl(Context context) {
        super("ShareModel", context);
    }

    public ShareOndemandDaoImpl() {
        super("ShareModel");
    }

    @Override
    public List<ShareModel> findShareByPerson(String idPerson) {
        List<ShareModel> shareModels = null;
        try {
           // The filter is concatenated as text, so id 7 yields idPerson = 7; a failure leaves
           // shareModels null and null is returned.
           shareModels =  findWhere("idPerson = "+idPerson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareModels;
    }

    @Override
    public void insertShareUser(ShareModel shareModel) {
        try {
            insert(shareModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateShareUser(ShareModel shareModel) {
        try {
            // An update error is printed and dropped, so callers get no signal that nothing
            // changed.
            update(shareModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
