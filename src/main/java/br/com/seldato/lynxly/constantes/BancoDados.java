/*
 * Static settings for the local database: its folder, file name, update number and the names of
 * its domain classes.
 */
package br.com.seldato.lynxly.constantes;

public class BancoDados {

    public static String PATH = "/data/data/seldato/";
    public static String FILE_PATH = "lynxly.db";

    /**
     * Ends in a dot, so appending Person gives br.com.seldato.lynxly.models.Person.
     */
    public static String PATH_PACOTE_DOMAIN = "br.com.seldato.lynxly.models.";
    public static int UPDATE_BANCO = 6;

    public static String CLASSES_DOMAIN[] = new String[]{"VersaoBanco", "InterestModel", "Person", "ShareModel"};
}
