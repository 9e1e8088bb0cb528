package org.nortatec.mybatis.extensions.encrypt;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置：注册加密配置、AES服务、EncryptManager和拦截器.
 */
@Configuration
@ComponentScan
public class EncryptAutoConfiguration {
}
