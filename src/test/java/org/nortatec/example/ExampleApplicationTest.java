/*
 * Checks against a database that names go through the mapper encrypted and come back decrypted,
 * while city stays plain and is used to locate rows by raw SQL. Each test runs in a transaction
 * that is rolled back, so rows from one test do not reach the next.
 */
package org.nortatec.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nortatec.mybatis.extensions.encrypt.AesService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class ExampleApplicationTest {

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private AesService aesService;

    @BeforeEach
    void insertUsers() {
        userMapper.insert(new User("alice", "Paris"));
        userMapper.insertAll(List.of(new User("bob", "Rome"), new User("carol", "Oslo")));
    }

    /**
     * Reads the raw column without the interceptor; queryForObject fails unless exactly one row
     * has that city.
     */
    private String storedName(String city) {
        return jdbcTemplate.queryForObject("SELECT name FROM users WHERE city = ?", String.class, city);
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getName).toList();
    }

    @Test
    void insertStoresEncryptedFieldAndPlainField() {
        assertTrue(storedName("Paris").startsWith("ENC:"));
        // Equal ciphertext for equal plaintext is what lets the mapper's WHERE name = searches
        // match stored rows.
        assertEquals(aesService.encrypt("alice"), storedName("Paris"));
        assertEquals(aesService.encrypt("bob"), storedName("Rome"));
        assertEquals(aesService.encrypt("carol"), storedName("Oslo"));
    }

    @Test
    void updateEncryptsEntityPassedAsEt() {
        // findByName returns the decrypted name, and update must encrypt the new name even though
        // the entity sits inside the parameter map under et.
        User user = userMapper.findByName("alice").get(0);
        user.setName("dave");
        userMapper.update(user);
        assertEquals(aesService.encrypt("dave"), storedName("Paris"));
    }

    @Test
    void findsByLoneEncryptedString() {
        List<User> users = userMapper.findByName("alice");
        assertEquals(List.of("alice"), names(users));
        assertEquals("Paris", users.get(0).getCity());
    }

    @Test
    void findsByEncryptedParamBesidePlainParam() {
        assertEquals(List.of("bob"), names(userMapper.findByNameAndCity("bob", "Rome")));
    }

    @Test
    void findsByEncryptedParamList() {
        assertEquals(List.of("alice", "bob"), names(userMapper.findByNames(List.of("alice", "bob"))));
    }

    @Test
    void findsByEncryptedArrayWithoutParam() {
        assertEquals(List.of("alice", "carol"), names(userMapper.findByNameArray(new String[]{"alice", "carol"})));
    }

    @Test
    void findsByEncryptedListWithoutParam() {
        assertEquals(List.of("bob", "carol"), names(userMapper.findByNameList(List.of("bob", "carol"))));
    }

    @Test
    void readsDecryptedRowsAndPlainRowAsStored() {
        // This row is written without the prefix, and findAll must return it unchanged beside the
        // decrypted rows, in id order.
        jdbcTemplate.update("INSERT INTO users(name, city) VALUES ('eve', 'Lima')");
        assertEquals(List.of("alice", "bob", "carol", "eve"), names(userMapper.findAll()));
    }
}
