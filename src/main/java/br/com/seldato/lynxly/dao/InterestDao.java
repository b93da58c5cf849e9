/*
 * Contract for storing InterestModel rows: insert ties an interest to a Person, update returns an
 * int, and reads fetch either all interests or one user's.
 */
package br.com.seldato.lynxly.dao;

import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.models.Person;

import java.util.List;

public interface InterestDao {

    boolean insertInterest(InterestModel interestModel, Person person);

    int updateInterest(InterestModel interestModel);

    List<InterestModel> findAllInterest();

    List<InterestModel> findByUser(Person person);

}
