/*
 * Plain chat message holding its text, sender name and sender id, with an empty constructor that
 * leaves all three fields null.
 */
package br.com.seldato.lynxly.models;

public class ChatMessage {

    public String text;
    public String user;
    public String usuario_id;

    public ChatMessage() {

    }

    public ChatMessage(String text, String user, String usuario_id) {
        this.text = text;
        this.user = user;
        this.usuario_id = usuario_id;
    }

    public String getText() {
        return text;
    }

    public String getUser() {
        return user;
    }

    public String getUsuario_id() {
        return usuario_id;
    }
}
