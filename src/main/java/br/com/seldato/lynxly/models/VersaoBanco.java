package br.com.seldato.lynxly.models;

/**
 * The schema version stored in the local database (one row, id 1).
 */
public class VersaoBanco {
    public long id;
    public int versao;

    public VersaoBanco() {
    }

    public VersaoBanco(long id, int versao) {
        this.id = id;
        this.versao = versao;
    }
}
