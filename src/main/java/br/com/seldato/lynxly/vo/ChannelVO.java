/*
 * Pairs a string key with an untyped HashMap of direct-message data, both public.
 */
package br.com.seldato.lynxly.vo;

import java.util.HashMap;

public class ChannelVO {

    public String key;

    public HashMap directMsgSend;

    public ChannelVO(String key, HashMap directMsgSend) {
        this.key = key;
        this.directMsgSend = directMsgSend;
    }
}
