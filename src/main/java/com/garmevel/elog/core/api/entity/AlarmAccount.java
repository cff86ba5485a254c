/*
 * One alarm recipient with an address for each channel, all held as plain strings.
 */
package com.garmevel.elog.core.api.entity;

import lombok.Data;

@Data
public class AlarmAccount {

    private String id;

    /** 账号名称 */
    private String accountName;

    private String rtx;

    private String email;

    private String weixin;

    /** 电话，语音和短信共用 */
    private String tel;
}
