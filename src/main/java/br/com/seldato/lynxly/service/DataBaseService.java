package br.com.seldato.lynxly.service;

/**
 * Declares one method, verificarVersaoBanco, which implementations may fail with any Exception.
 */
public interface DataBaseService {

    void verificarVersaoBanco() throws Exception;
}
