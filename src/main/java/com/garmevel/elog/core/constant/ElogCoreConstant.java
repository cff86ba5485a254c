/*
 * Shared user-facing constants: the login timeout message and the role name that
 * PermissionManageFacade treats as an administrator.
 */
package com.garmevel.elog.core.constant;

public class ElogCoreConstant
{
    public static final String loginTimeOutMsg = "login timeout";

    public static final String ADMINISTRATOR = "administrator";

}
