/*
 * Contract for saving a Person and loading one back by its id string.
 */
package br.com.seldato.lynxly.dao;

import br.com.seldato.lynxly.models.Person;

public interface PersonDao {

    void insertPerson(Person person);

    Person findPersonById(String idPerson);

}
