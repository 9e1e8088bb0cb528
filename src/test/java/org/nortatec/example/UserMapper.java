/*
 * Mapper covering each parameter shape the encryption must handle: a bare entity, a list of
 * entities, an entity under @Param, a lone annotated string, an annotated string beside a plain
 * one, and annotated lists and arrays.
 */
package org.nortatec.example;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.nortatec.model.annotations.EncryptField;

@Mapper
public interface UserMapper {

    @Insert("INSERT INTO users(name, city) VALUES (#{name}, #{city})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    void insert(User user);

    /**
     * Entities inside the list are encrypted through their EncryptField, with no annotation on the
     * parameter.
     */
    @Insert("<script>INSERT INTO users(name, city) VALUES "
            + "<foreach collection='list' item='u' separator=','>(#{u.name}, #{u.city})</foreach></script>")
    void insertAll(List<User> users);

    @Update("UPDATE users SET name = #{et.name}, city = #{et.city} WHERE id = #{et.id}")
    void update(@Param("et") User user);

    @Select("SELECT * FROM users ORDER BY id")
    List<User> findAll();

    @Select("SELECT * FROM users WHERE name = #{name}")
    List<User> findByName(@EncryptField String name);

    /**
     * Only name is annotated, so the city value is bound as given.
     */
    @Select("SELECT * FROM users WHERE name = #{name} AND city = #{city}")
    List<User> findByNameAndCity(@EncryptField @Param("name") String name, @Param("city") String city);

    @Select("<script>SELECT * FROM users WHERE name IN "
            + "<foreach collection='names' item='n' open='(' separator=',' close=')'>#{n}</foreach> ORDER BY id</script>")
    List<User> findByNames(@EncryptField @Param("names") List<String> names);

    @Select("<script>SELECT * FROM users WHERE name IN "
            + "<foreach collection='array' item='n' open='(' separator=',' close=')'>#{n}</foreach> ORDER BY id</script>")
    List<User> findByNameArray(@EncryptField String[] names);

    @Select("<script>SELECT * FROM users WHERE name IN "
            + "<foreach collection='list' item='n' open='(' separator=',' close=')'>#{n}</foreach> ORDER BY id</script>")
    List<User> findByNameList(@EncryptField List<String> names);
}
