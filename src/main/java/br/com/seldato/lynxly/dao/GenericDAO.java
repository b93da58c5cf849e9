package br.com.seldato.lynxly.dao;

import java.util.List;

/**
 * Basic storage of a model class in the local database: one table per class, one column per field.
 */
public interface GenericDAO<T> {

    void insert(T object) throws Exception;

    void update(T object) throws Exception;

    List<T> findWhere(String sqlWhere) throws Exception;
}
