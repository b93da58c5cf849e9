/*
 * Typed GenericDAO for VersaoBanco rows, adding no methods of its own.
 */
package br.com.seldato.lynxly.dao;

import br.com.seldato.lynxly.models.VersaoBanco;

public interface VersaoBancoDAO extends GenericDAO<VersaoBanco> {

}
