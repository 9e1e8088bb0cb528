package org.nortatec.mybatis.extensions.encrypt;

/**
 * AES加密服务.
 */
public interface AesService {

    /**
     * Adds the prefix; already-prefixed and empty values come back unchanged.
     */
    String encrypt(String content);

    /**
     * 逐个加密字符串数组.
     *
     * @param content 明文数组
     * @return 加上前缀的密文数组
     */
    String[] encrypt(String[] content);

    /**
     * Values without the prefix come back unchanged, so plain rows stay readable.
     */
    String decrypt(String content);

    /**
     * 逐个解密字符串数组，没有前缀的值原样返回.
     *
     * @param content 密文数组
     * @return 明文数组
     */
    String[] decrypt(String[] content);

    /**
     * 加密对象中标记了EncryptField的字符串字段.
     *
     * @param objects 被处理的对象
     * @return 同一个数组
     */
    Object[] encryptFields(Object[] objects);

    /**
     * 解密对象中标记了EncryptField的字符串字段.
     *
     * @param objects 被处理的对象
     * @return 同一个数组
     */
    Object[] decryptFields(Object[] objects);
}
