/*
 * Plain holder of share data: an id, a person id, a share count and two flags; the full
 * constructor leaves achievement false.
 */
package br.com.seldato.lynxly.models;

public class ShareModel {

    public long id;

    public long idPerson;

    public int countShare;

    public boolean achievement;

    public boolean ondemand;

    public ShareModel() {
    }

    public ShareModel(long id, long idPerson, int countShare, boolean ondemand) {
        this.id = id;
        this.idPerson = idPerson;
        this.countShare = countShare;
        this.ondemand = ondemand;
    }
}
