/*
 * Picks one of two deferred actions based on the role of the user looked up by id. Only the chosen
 * action runs, and its result is returned.
 */
package com.garmevel.elog.core.facade;

import com.garmevel.elog.core.api.entity.User;
import com.garmevel.elog.core.api.service.UserService;
import com.garmevel.elog.core.constant.ElogCoreConstant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionManageFacade {

    @Autowired
    private UserService userService;

    public <T> T permit(String userId,PermitInterface<T> userPermitExe,PermitInterface<T> adminPermitExe) {

        User user = userService.getUserByUserId(userId);
        // The equals call is made on the constant, so a null role falls through to the user
        // action. A user id that finds no user makes user.getRole() throw a NullPointerException.
        if(ElogCoreConstant.ADMINISTRATOR.equals(user.getRole())){
            return adminPermitExe.exe();
        }
        return userPermitExe.exe();
    }


    /**
     * A deferred action that returns a value. Passing lambdas keeps the action that is not chosen
     * from running.
     */
    public interface PermitInterface<T>{
         T exe();
    }
}
