/*
 * Holds one direct-chat conversation: channel and user-list strings, the last message with its
 * timestamp, a read flag with an unread count, participant ids and the messages. All fields but
 * the message list are public, so callers can use them directly or through the matching getters
 * and setters; the list is package-private and reachable from other packages only through its
 * accessor pair.
 */
package br.com.seldato.lynxly.vo;

import java.util.List;

public class ConversationDirectChatVO {

    public String channels;
    public String userList;
    public String lastMessage;
    /**
     * Stored as text; Util.formatTime can render it when it holds epoch milliseconds.
     */
    public String lastMsgtTimestamp;
    public boolean read;
    public int countNoRead;

    public List<String> listUserIds;
    List<MsgDirectChatVO> listMsgDirectChatVOs;

    /**
     * Leaves references null, read false and countNoRead zero.
     */
    public ConversationDirectChatVO() {
    }

    /**
     * Stores both lists as given, without copying, so the caller's later changes show through.
     */
    public ConversationDirectChatVO(String channels, String userList, String lastMessage, String lastMsgtTimestamp, boolean read, int countNoRead,List<String> listUserIds, List<MsgDirectChatVO> listMsgDirectChatVOs) {
        this.channels = channels;
        this.userList = userList;
        this.lastMessage = lastMessage;
        this.lastMsgtTimestamp = lastMsgtTimestamp;
        this.read = read;
        this.countNoRead = countNoRead;
        this.listUserIds = listUserIds;
        this.listMsgDirectChatVOs = listMsgDirectChatVOs;
    }

    public List<MsgDirectChatVO> getListMsgDirectChatVOs() {
        return listMsgDirectChatVOs;
    }

    public void setListMsgDirectChatVOs(List<MsgDirectChatVO> listMsgDirectChatVOs) {
        this.listMsgDirectChatVOs = listMsgDirectChatVOs;
    }

    public List<String> getListUserIds() {
        return listUserIds;
    }

    public void setListUserIds(List<String> listUserIds) {
        this.listUserIds = listUserIds;
    }

    public int getCountNoRead() {
        return countNoRead;
    }

    public void setCountNoRead(int countNoRead) {
        this.countNoRead = countNoRead;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }

    public String getUserList() {
        return userList;
    }

    public void setUserList(String userList) {
        this.userList = userList;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMsgtTimestamp() {
        return lastMsgtTimestamp;
    }

    public void setLastMsgtTimestamp(String lastMsgtTimestamp) {
        this.lastMsgtTimestamp = lastMsgtTimestamp;
    }
}
