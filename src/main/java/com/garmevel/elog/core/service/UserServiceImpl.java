/*
 * Registers and authenticates users through UserMapper, and passes lookups and paging queries
 * straight through. The class-level @Transactional makes each public call one transaction.
 * register rejects a taken username, hashes the password with salted bcrypt, assigns a generated
 * id and a default role, and requires exactly one inserted row. login accepts stored passwords in
 * either bcrypt or MD5 form.
 */
package com.garmevel.elog.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.garmevel.elog.core.api.entity.User;
import com.garmevel.elog.core.api.exception.ElogBizException;
import com.garmevel.elog.core.api.service.UserService;
import com.garmevel.elog.core.api.util.CoreApiConstant;
import com.garmevel.elog.core.api.util.MD5Util;
import com.garmevel.elog.core.api.util.UUIDHexGenerator;
import com.garmevel.elog.core.constant.ElogCoreConstant;
import com.garmevel.elog.core.constant.ExceptionMsgConstant;
import com.garmevel.elog.core.mapper.UserMapper;

import java.util.List;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserMapper userMapper;

    @Override
    public void register(User user) {
        User userFromStorage = userMapper.getUserByUserName(user.getUsername());
        // The username is checked before insert. A taken name throws IllegalArgumentException
        // before any hashing.
        Preconditions.checkArgument(userFromStorage == null, "username exists");
        // Salted bcrypt; rows stored before it hold the unsalted MD5, which login still reads.
        String passwordAfterBCrypt = BCrypt.hashpw(user.getPassword(), BCrypt.gensalt());
        user.setPassword(passwordAfterBCrypt);
        user.setId(UUIDHexGenerator.generate());
        if (Strings.isNullOrEmpty(user.getRole())) {
            // 设置默认用户角色
            user.setRole(CoreApiConstant.DEFAULT_USER_ROLE);
        }
        int inserted = userMapper.addUser(user);
        // A count other than 1 throws IllegalStateException, which is a runtime exception, so
        // Spring rolls back the transaction.
        Preconditions.checkState(inserted == 1, ExceptionMsgConstant.ADDNEW);
    }

    @Override
    public User login(User user) {
        Preconditions.checkNotNull(user, "user cannot be null");
        String username = user.getUsername();
        String password = user.getPassword();
        Preconditions.checkArgument(username != null, "username cannot be null");
        Preconditions.checkArgument(password != null, "password cannot be null");
        User userFromStorage = userMapper.getUserByUserName(username);
        // An unknown username surfaces as NullPointerException with this message, while a wrong
        // password surfaces as ElogBizException.
        Preconditions.checkNotNull(userFromStorage, "user not exists");
        String stored = userFromStorage.getPassword();
        // bcrypt hashes begin with "$2", as in "$2a$10$...". Any other stored value is compared
        // with the MD5 of the supplied password.
        if (!(stored.startsWith("$2") ? BCrypt.checkpw(password, stored) : stored.equals(MD5Util.hashString(password)))) {
            throw new ElogBizException("password incorrect");
        }
        return userFromStorage;
    }

    @Override
    public User getUserByUsername(String username) {
        return userMapper.getUserByUserName(username);
    }

    @Override
    public List<User> getUserListByPaging(String username, int limit, int offset) {
        return userMapper.getUserListByPaging(username, limit, offset);
    }

    @Override
    public int getUserCountByPaging(String username, int limit, int offset) {
        // limit and offset are passed to the count query along with the username filter.
        return userMapper.getUserCountByPaging(username, limit, offset);
    }

    @Override
    public User getUserByUserId(String userId) {
        if (Strings.isNullOrEmpty(userId)) {
            // A null or empty id is reported as a login timeout rather than a missing user.
            throw new ElogBizException(ElogCoreConstant.loginTimeOutMsg);
        }
        return userMapper.getUserByUserId(userId);
    }
}
