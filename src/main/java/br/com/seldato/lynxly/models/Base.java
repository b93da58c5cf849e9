/*
 * Base type for models that supply their field names and values as strings.
 */
package br.com.seldato.lynxly.models;

public abstract class Base {

    public abstract String getFields();
    public abstract String getValues();
}
