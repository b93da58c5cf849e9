package br.com.seldato.lynxly.vo;

/**
 * One direct-chat message. Each field can be read or set directly or through its getter and
 * setter. The no-argument constructor leaves the texts null and read false.
 */
public class MsgDirectChatVO {

    public String text;
    public String user;
    public String userId;
    public String timestamp;
    public String imagePerfil;
    public boolean read;

    public MsgDirectChatVO() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getImagePerfil() {
        return imagePerfil;
    }

    public void setImagePerfil(String imagePerfil) {
        this.imagePerfil = imagePerfil;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
