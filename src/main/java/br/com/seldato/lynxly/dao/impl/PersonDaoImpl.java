/*
 * Person persistence on GenericDAOImpl under the name Person, printing and swallowing exceptions
 * instead of passing them on.
 */
package br.com.seldato.lynxly.dao.impl;

import android.content.Context;

import br.com.seldato.lynxly.dao.PersonDao;
import br.com.seldato.lynxly.models.Person;

import java.util.List;

public class PersonDaoImpl extends GenericDAOImpl<Person> implements PersonDao {

    public PersonDaoImpl(Context context) {
        super("Person", context);
    }

    public PersonDaoImpl() {
        super("Person");
    }

    @Override
    public void insertPerson(Person person) {
        try {
            insert(person);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Person findPersonById(String idPerson) {
        Person person = null;
        try {
           List<Person> listPerson = findWhere("id = "+idPerson);
            // With no match the empty list makes get(0) throw, and the catch turns that into a
            // null result; with several matches only the first is returned.
            person = listPerson.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return person;
    }

}
