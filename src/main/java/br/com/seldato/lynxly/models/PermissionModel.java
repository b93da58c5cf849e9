/*
 * Permission name with granted and rationale flags, both starting false.
 */
package br.com.seldato.lynxly.models;

public class PermissionModel {

    public String name;
    public boolean granted = false;
    public boolean rationale = false;

    public PermissionModel(String _name) {
        this.name = _name;
    }

}
