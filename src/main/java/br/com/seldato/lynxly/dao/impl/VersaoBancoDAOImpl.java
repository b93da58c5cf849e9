/*
 * Binds GenericDAOImpl to the VersaoBanco name, with or without an Android Context, to meet
 * VersaoBancoDAO.
 */
package br.com.seldato.lynxly.dao.impl;

import android.content.Context;

import br.com.seldato.lynxly.dao.VersaoBancoDAO;
import br.com.seldato.lynxly.models.VersaoBanco;

public class VersaoBancoDAOImpl extends GenericDAOImpl<VersaoBanco> implements VersaoBancoDAO {

    public VersaoBancoDAOImpl() {
        super("VersaoBanco");
    }

    public VersaoBancoDAOImpl(Context context) {
        super("VersaoBanco", context);
    }

}
