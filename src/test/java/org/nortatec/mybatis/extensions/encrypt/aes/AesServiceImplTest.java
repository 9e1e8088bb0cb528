/*
 * Exercises AesServiceImpl directly, built from hand-filled EncryptProperties with prefix ENC:,
 * without a Spring context. It covers round trips of strings and arrays, pass-through of prefixed,
 * unprefixed and empty input, key and IV length checks, and in-place processing of annotated
 * fields.
 */
package org.nortatec.mybatis.extensions.encrypt.aes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.nortatec.model.annotations.EncryptField;
import org.nortatec.mybatis.extensions.encrypt.EncryptProperties;

class AesServiceImplTest {

    /**
     * 32 characters for the key and 16 for the IV, the lengths the constructor accepts.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    private static final String IV = "abcdef0123456789";

    static class Person {
        @EncryptField
        String name;
        String city;

        Person(String name, String city) {
            this.name = name;
            this.city = city;
        }
    }

    private static AesServiceImpl service(String key, String iv) {
        EncryptProperties properties = new EncryptProperties();
        properties.setKey(key);
        properties.setIv(iv);
        properties.setPrefix("ENC:");
        return new AesServiceImpl(properties);
    }

    @Test
    void encryptsToPrefixedBase64AndBack() {
        AesServiceImpl aes = service(KEY, IV);
        String[] plain = {"alice", "bob"};
        String[] cipher = aes.encrypt(plain);
        for (int i = 0; i < plain.length; i++) {
            assertEquals(cipher[i], aes.encrypt(plain[i]));
            assertTrue(cipher[i].startsWith("ENC:"));
            // decode throws if the text after the four-character prefix is not Base64.
            Base64.getDecoder().decode(cipher[i].substring(4));
            assertNotEquals(plain[i], cipher[i]);
            assertEquals(plain[i], aes.decrypt(cipher[i]));
        }
        // Different plaintexts must give different ciphertexts; the loop already showed the same
        // plaintext gives the same ciphertext.
        assertNotEquals(cipher[0], cipher[1]);
        assertArrayEquals(plain, aes.decrypt(cipher));
    }

    @Test
    void keepsPrefixedPlainAndEmptyValues() {
        AesServiceImpl aes = service(KEY, IV);
        String cipher = aes.encrypt("alice");
        // Already prefixed input comes back unchanged, so encrypting a stored value again does not
        // wrap it twice.
        assertEquals(cipher, aes.encrypt(cipher));
        assertEquals("written before", aes.decrypt("written before"));
        assertEquals("", aes.encrypt(""));
        assertEquals("", aes.decrypt(""));
    }

    @Test
    void refusesKeyAndIvOfWrongLength() {
        assertEquals("AES KEY 必须32位",
                assertThrows(IllegalArgumentException.class, () -> service("short", IV)).getMessage());
        assertEquals("AES IV 必须16位",
                assertThrows(IllegalArgumentException.class, () -> service(KEY, "short")).getMessage());
        // This key still has 32 characters, so the constructor accepts it; the test expects
        // encryption itself to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service("é" + KEY.substring(1), IV).encrypt("alice"));
    }

    @Test
    void encryptsAndDecryptsAnnotatedFieldsInPlace() {
        AesServiceImpl aes = service(KEY, IV);
        Person[] people = {new Person("alice", "Paris"), new Person("bob", "Rome")};
        // Fields are changed in place; only the annotated name changes and city keeps its text.
        aes.encryptFields(people);
        assertEquals(aes.encrypt("alice"), people[0].name);
        assertEquals(aes.encrypt("bob"), people[1].name);
        assertEquals("Paris", people[0].city);
        aes.decryptFields(people);
        assertEquals("alice", people[0].name);
        assertEquals("bob", people[1].name);
        assertEquals("Rome", people[1].city);
    }
}
