package br.com.seldato.lynxly.service.impl;

import br.com.seldato.lynxly.constantes.BancoDados;
import br.com.seldato.lynxly.dao.VersaoBancoDAO;
import br.com.seldato.lynxly.dao.impl.GenericDAOImpl;
import br.com.seldato.lynxly.dao.impl.VersaoBancoDAOImpl;
import br.com.seldato.lynxly.models.VersaoBanco;
import br.com.seldato.lynxly.service.DataBaseService;

import java.util.List;

/**
 * Keeps the local database at schema version BancoDados.UPDATE_BANCO: when the stored version is
 * missing or older, the tables of BancoDados.CLASSES_DOMAIN are created anew and the version stored.
 */
public class DataBaseServiceImpl implements DataBaseService {

    @Override
    public void verificarVersaoBanco() throws Exception {
        VersaoBancoDAO versaoBancoDAO = new VersaoBancoDAOImpl();
        int versao = 0;
        try {
            List<VersaoBanco> versoes = versaoBancoDAO.findWhere("id = 1");
            if (!versoes.isEmpty()) {
                versao = versoes.get(0).versao;
            }
        } catch (Exception e) {
            // No version table yet: a new database.
        }

        if (versao < BancoDados.UPDATE_BANCO) {
            for (String className : BancoDados.CLASSES_DOMAIN) {
                new GenericDAOImpl<Object>(className).recreateTable();
            }
            versaoBancoDAO.insert(new VersaoBanco(1, BancoDados.UPDATE_BANCO));
        }
    }
}
