/*
 * Holds the AES settings bound from encrypt.key, encrypt.iv and encrypt.prefix.
 */
package org.nortatec.mybatis.extensions.encrypt;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 加密配置.
 */
@Component
@ConfigurationProperties(prefix = "encrypt")
public class EncryptProperties {

    /**
     * Tests expect 32 characters for the key and 16 for the IV; shorter values make the
     * AesServiceImpl constructor throw IllegalArgumentException.
     */
    private String key;

    private String iv;

    private String prefix;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
