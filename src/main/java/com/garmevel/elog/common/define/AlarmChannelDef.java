/*
 * CmsAlarmSender posts name(), so renaming a constant changes what is sent.
 */
package com.garmevel.elog.common.define;

/**
 * Channel keys as the CMS gateway takes them.
 */
public enum AlarmChannelDef {
    rtx,
    weixin
}
