/*
 * Example entity mapped to the users table.
 */
package org.nortatec.example;

import org.nortatec.model.annotations.EncryptField;

/**
 * 示例实体：姓名加密保存，城市保存明文.
 */
public class User {

    /**
     * Filled from the generated key by UserMapper.insert.
     */
    private Long id;

    /**
     * The only encrypted field; city stays plain so tests can find rows by raw SQL.
     */
    @EncryptField
    private String name;

    private String city;

    public User() {
    }

    public User(String name, String city) {
        this.name = name;
        this.city = city;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
