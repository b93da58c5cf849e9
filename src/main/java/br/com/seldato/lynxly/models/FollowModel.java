/*
 * Follow record of a person id, an achievement flag and a follow count, stored through
 * FollowDaoImpl and queried there by idPerson.
 */
package br.com.seldato.lynxly.models;

public class FollowModel {

    public long idPerson;
    public boolean achievement;
    public int countFollow;

    public FollowModel() {

    }

    public FollowModel(long idPerson, boolean achievement, int countFollow) {
        this.idPerson = idPerson;
        this.achievement = achievement;
        this.countFollow = countFollow;
    }
}
