/*
 * Exposes two JDBC connections as Spring beans, one per SQL Server source in sqlServer.properties:
 * each bean method builds a fresh Druid pool with the shared size settings and returns one
 * connection borrowed from it. The two methods differ only in URL and credentials.
 */
package com.example.repurchase.configuration;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;

@Configuration
@Primary
@PropertySource(value = "classpath:/properties/sqlServer.properties")
public class SqlServerDruid {

    /**
     * Driver class shared by both sources.
     */
    @Value("${sqlServer.driver}")
    private String driver;

    @Value("${sqlServer.url}")
    private String url;

    @Value("${sqlServer.username}")
    private String username;

    @Value("${sqlServer.password}")
    private String password;

    /**
     * The three master settings feed only the second bean; the plain url, username and password
     * feed only the first.
     */
    @Value("${sqlServer.urlMaster}")
    private String urlMaster;

    @Value("${sqlServer.usernameMaster}")
    private String usernameMaster;

    @Value("${sqlServer.passwordMaster}")
    private String passwordMaster;

    /**
     * These four pool settings apply to both pools alike.
     */
    @Value("${sqlServer.initialSize}")
    private int initialSize;

    @Value("${sqlServer.maxActive}")
    private int maxActive;

    @Value("${sqlServer.minIdle}")
    private int minIdle;

    @Value("${sqlServer.maxWait}")
    private int maxWait;

    /**
     * Both bean methods assign this field, so after startup it holds whichever pool Spring built
     * last.
     */
    public static DruidDataSource dataSource;

    /**
     * The bean is a single Connection, not the pool, so every injection point named
     * sqlServerConnection shares that one connection.
     */
    @Bean(name = "sqlServerConnection", autowire = Autowire.BY_NAME)
    public Connection sqlServerConnection() throws SQLException{
        dataSource = new DruidDataSource();
        // 基本配置
        dataSource.setDriverClassName(driver);
        // 数据库连接地址
        dataSource.setUrl(url);
        // 数据库帐号
        dataSource.setUsername(username);
        // 数据库密码
        dataSource.setPassword(password);

        // 初始化连接大小
        dataSource.setInitialSize(initialSize);
        // 连接池最大使用连接数量
        dataSource.setMaxActive(maxActive);
        // 连接池最小空闲
        dataSource.setMinIdle(minIdle);
        // 获取连接最大等待时间
        dataSource.setMaxWait(maxWait);

        // The first getConnection initialises the pool and opens initialSize connections, then
        // borrows one, waiting up to maxWait ms; a bad URL or bad credentials throws SQLException
        // and bean creation fails.
        return dataSource.getConnection();
    }

    /**
     * Same steps as the bean above, pointed at the master URL and credentials.
     */
    @Bean(name = "sqlServerConnectionMaster", autowire = Autowire.BY_NAME)
    public Connection sqlServerConnectionMaster() throws SQLException{
        dataSource = new DruidDataSource();
        // 基本配置
        dataSource.setDriverClassName(driver);
        // 数据库连接地址
        dataSource.setUrl(urlMaster);
        // 数据库帐号
        dataSource.setUsername(usernameMaster);
        // 数据库密码
        dataSource.setPassword(passwordMaster);

        // 初始化连接大小
        dataSource.setInitialSize(initialSize);
        // 连接池最大使用连接数量
        dataSource.setMaxActive(maxActive);
        // 连接池最小空闲
        dataSource.setMinIdle(minIdle);
        // 获取连接最大等待时间
        dataSource.setMaxWait(maxWait);

        // The borrowed connection stays checked out of its pool for as long as the bean is used.
        return dataSource.getConnection();
    }
}
