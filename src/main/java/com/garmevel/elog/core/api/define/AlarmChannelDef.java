/*
 * Lists the alarm delivery channels, pairing each lowercase channel key with a human-readable
 * description; both values are fixed by the constructor.
 */
package com.garmevel.elog.core.api.define;

public enum AlarmChannelDef {

    Email("email", "邮件"),
    Rtx("rtx", "rtx"),
    Sms("sms", "短信"),
    Cheetahmail("cheetahmail", "cheetahmail"),
    Voice("voice", "语音电话"),
    WeiXin("weixin", "微信");

    private String channel;
    private String des;

    AlarmChannelDef(String channel, String des) {
        this.channel = channel;
        this.des = des;
    }

    public String getChannel() {
        return channel;
    }

    public String getDes() {
        return des;
    }

}
