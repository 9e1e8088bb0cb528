/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the key and IV from
 * EncryptProperties, and marks ciphertext by putting the configured prefix before its Base64 form.
 * The prefix lets encrypt skip values already encrypted and decrypt skip values that are not, so
 * either can be applied more than once. The field variants walk each object's String fields
 * carrying EncryptField, inherited ones included, and overwrite them with the transformed value.
 */
package org.nortatec.mybatis.extensions.encrypt.aes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.nortatec.model.annotations.EncryptField;
import org.nortatec.mybatis.extensions.encrypt.AesService;
import org.nortatec.mybatis.extensions.encrypt.EncryptProperties;

/**
 * AES加密实现.
 */
@Service
public class AesServiceImpl implements AesService {

    private static final Logger log = LoggerFactory.getLogger(AesServiceImpl.class);
    /**
     * Supplies key, IV and prefix, read again on every call.
     */
    EncryptProperties encryptProperties;

    public AesServiceImpl(@Autowired EncryptProperties encryptProperties) {
        this.encryptProperties = encryptProperties;
        // Lengths are counted in characters; they give a 32-byte AES-256 key and a 16-byte,
        // block-sized IV only when every character encodes to one UTF-8 byte, as both are
        // converted with UTF-8 below.
        Assert.isTrue(encryptProperties.getKey().length() == 32, "AES KEY 必须32位");
        Assert.isTrue(encryptProperties.getIv().length() == 16, "AES IV 必须16位");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] encrypt(String[] content) {
        // Each element is encrypted independently into a new array of the same length.
        String[] result = new String[content.length];
        for (int i = 0; i < content.length; i++) {
            result[i] = encrypt(content[i]);
        }
        return result;
    }

    @Override
    public String encrypt(String content) {
        // Null and empty strings pass through, so optional columns stay null or empty.
        if (StringUtils.isEmpty(content)) {
            return content;
        }

        // A value already carrying the prefix counts as encrypted, which keeps repeated saves from
        // nesting ciphertext.
        if (content.startsWith(encryptProperties.getPrefix())) {
            return content;
        }

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(encryptProperties.getKey().getBytes(StandardCharsets.UTF_8)
                    , "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(encryptProperties.getIv().getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] plain = content.getBytes(StandardCharsets.UTF_8);
            // PKCS5 padding adds 1 to 16 bytes, so a 3-byte value gives 16 bytes of ciphertext, 24
            // Base64 characters after the prefix, while a 16-byte value gives 32 bytes.
            byte[] encrypted = cipher.doFinal(plain);
            return encryptProperties.getPrefix() + Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            // 加密失败时抛出异常，不写入原文
            throw new IllegalStateException("AES加密失败", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] decrypt(String[] content) {
        String[] result = new String[content.length];
        for (int i = 0; i < content.length; i++) {
            result[i] = decrypt(content[i]);
        }
        return result;
    }

    @Override
    public String decrypt(String content) {
        if (StringUtils.isEmpty(content)) {
            return content;
        }

        // Values without the prefix are taken as plaintext and returned as they are.
        if (!content.startsWith(encryptProperties.getPrefix())) {
            return content;
        }
        final String str = content.substring(encryptProperties.getPrefix().length());
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(encryptProperties.getKey().getBytes(StandardCharsets.UTF_8)
                    , "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(encryptProperties.getIv().getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = Base64.getDecoder().decode(str);
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // 解密失败时返回原文
        }

        // Reached only when decoding or decryption fails, returning the stored text with its
        // prefix.
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] encryptFields(Object[] objects) {
        return handleFields(objects, this::encrypt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] decryptFields(Object[] objects) {
        return handleFields(objects, this::decrypt);
    }

    /**
     * 就地处理对象（含父类）中标记了EncryptField的字符串字段.
     */
    private Object[] handleFields(Object[] objects, UnaryOperator<String> handler) {
        // Null entries are skipped; objects are modified in place and the same array is returned.
        for (Object object : objects) {
            if (object == null) {
                continue;
            }
            // doWithFields also visits superclass fields, and the filter keeps only String fields
            // annotated EncryptField; makeAccessible allows private ones to be read and written,
            // and a null field value reaches the handler, which returns it unchanged.
            ReflectionUtils.doWithFields(object.getClass(), field -> {
                ReflectionUtils.makeAccessible(field);
                field.set(object, handler.apply((String) field.get(object)));
            }, field -> field.getType() == String.class && field.isAnnotationPresent(EncryptField.class));
        }
        return objects;
    }
}
