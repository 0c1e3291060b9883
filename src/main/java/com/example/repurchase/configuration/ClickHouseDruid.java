/*
 * Builds a Druid connection pool for the ClickHouse master URL as a Spring bean, with driver,
 * credentials and pool sizes read from clickhouse.properties and fixed idle-eviction timings; the
 * bean method also stores the pool in a static field.
 */
package com.example.repurchase.configuration;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;

// 这部分是clickhouse的初始化操作

@Configuration
@Primary
@PropertySource(value = "classpath:/properties/clickhouse.properties")
public class ClickHouseDruid {

    @Value("${clickhouse.driver}")
    private String driver;

    @Value("${clickhouse.url_master}")
    private String urlMaster;

    @Value("${clickhouse.url_slave1}")
    private String urlSlave1;

    @Value("${clickhouse.url_slave2}")
    private String urlSlave2;

    @Value("${clickhouse.username}")
    private String username;

    @Value("${clickhouse.password}")
    private String password;

    /**
     * All four pool sizes are plain ints, so each property must parse as an integer or context
     * startup fails.
     */
    @Value("${clickhouse.initialSize}")
    private int initialSize;

    @Value("${clickhouse.maxActive}")
    private int maxActive;

    @Value("${clickhouse.minIdle}")
    private int minIdle;

    /**
     * Milliseconds a caller of getConnection waits for a free connection before Druid throws.
     */
    @Value("${clickhouse.maxWait}")
    private int maxWait;

    /**
     * Set when Spring calls the bean method and null before that; it lets code outside Spring
     * reach the same pool.
     */
    public static DruidDataSource dataSource;
    /**
     * Description:数据源
     */
    @Bean(name = "clickhouseDruidDataSourceMaster", autowire = Autowire.BY_NAME)
    public DruidDataSource clickhouseDruidDataSourceMaster() throws SQLException{
        // Each call builds a new, uninitialised pool; Druid opens initialSize connections only on
        // its first getConnection or init.
        dataSource = new DruidDataSource();

            // 基本配置
            dataSource.setDriverClassName(driver);
            // 数据库连接地址
            dataSource.setUrl(urlMaster);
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
            // 连接在池中最小空闲时间，超过则可被回收，单位毫秒
        dataSource.setMinEvictableIdleTimeMillis(60000);
            // 配置多久进行一次检测，检测需要关闭的空闲连接 ,单位毫秒
        dataSource.setTimeBetweenEvictionRunsMillis(15000);


        // Example of the fixed timings: a spare connection beyond minIdle that has been idle 60 s
        // may be closed by the next check, and checks run every 15 s, so it goes at most about 75
        // s after its last use.
        return dataSource;
    }


}
