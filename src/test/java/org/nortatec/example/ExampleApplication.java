/*
 * Runs the application, saves each non-option argument as a user name, then prints the raw column
 * value next to the name read back through the mapper.
 */
package org.nortatec.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 示例应用：保存每个参数作为加密的姓名，打印库中的密文和查回的明文.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            UserMapper userMapper = context.getBean(UserMapper.class);
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            for (String name : args) {
                // Spring Boot reads arguments starting with -- as options, so they are not names.
                if (name.startsWith("--")) {
                    continue;
                }
                User user = new User(name, null);
                userMapper.insert(user);
                // JdbcTemplate bypasses the MyBatis interceptor, so this shows the stored
                // ciphertext; the id was filled in by insert.
                String stored = jdbcTemplate.queryForObject("SELECT name FROM users WHERE id = ?",
                        String.class, user.getId());
                System.out.println(name + ": stored " + stored + ", read back "
                        + userMapper.findByName(name).get(0).getName());
            }
        }
    }
}
