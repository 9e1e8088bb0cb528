/*
 * Hooks MyBatis executor writes and four-argument queries. The parameter object goes to
 * EncryptManager before the statement runs, and for SELECT statements the returned result goes to
 * EncryptManager afterwards. Both calls get the invocation and the mapped statement id.
 */
package org.nortatec.mybatis.extensions.encrypt;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MyBatis拦截器：执行前加密参数，查询后解密结果.
 */
@Component
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query",
                args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class EncryptInterceptor implements Interceptor {

    @Autowired
    private EncryptManager encryptManager;

    // The encrypt call must come before proceed so the values it changes are bound into the SQL.
    // Write statements return a row count, so only SELECT results are handed on for decryption.
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object[] args = invocation.getArgs();
        MappedStatement mappedStatement = (MappedStatement) args[0];
        encryptManager.saveDataEncrypt(invocation, mappedStatement.getId(), args[1]);
        Object result = invocation.proceed();
        if (mappedStatement.getSqlCommandType() == SqlCommandType.SELECT) {
            encryptManager.getDataDecrypt(invocation, mappedStatement.getId(), result);
        }
        return result;
    }
}
