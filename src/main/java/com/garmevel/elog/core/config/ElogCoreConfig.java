/*
 * Wires the service layer: one DataSource built from config.properties, a MyBatis session factory,
 * a transaction manager on that same DataSource, and component and mapper scanning. Creating the
 * DataSource also fills the shared ConfigReader instance. Any code that reads
 * ConfigReader.instance after this bean exists therefore sees those keys.
 */
package com.garmevel.elog.core.config;

import com.garmevel.elog.common.config.ConfigReader;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import javax.sql.DataSource;

/**
 * Spring context of the service layer: the services of com.garmevel.elog.core over MyBatis
 * mappers, on the db.* keys of config.properties.
 * <pre>
 * AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ElogCoreConfig.class);
 * UserService userService = context.getBean(UserService.class);
 * </pre>
 */
@Configuration
@ComponentScan({"com.garmevel.elog.core", "com.garmevel.elog.esearch"})
@MapperScan("com.garmevel.elog.core.mapper")
@EnableTransactionManagement
@EnableAsync
public class ElogCoreConfig {

    @Bean
    public DataSource dataSource() {
        ConfigReader config = ConfigReader.instance;
        // getResourceAsStream yields null when the file is absent, which makes loading throw and
        // stops context start-up.
        config.loadConfig(ElogCoreConfig.class.getClassLoader().getResourceAsStream("config.properties"));
        // DriverManagerDataSource opens a new connection for each request, without pooling; a
        // missing db.password becomes an empty string.
        return new DriverManagerDataSource(config.getStringValue("db.driverUrl"),
                config.getStringValue("db.username"), config.getStringValue("db.password", ""));
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
        SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
        factoryBean.setDataSource(dataSource);
        // The classpath*: prefix collects mapper XML from every classpath root, not only the
        // first.
        factoryBean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:mapper/*.xml"));
        return factoryBean.getObject();
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        // Built on the same DataSource as the mappers, so transactional services and mapper calls
        // share one connection per transaction.
        return new DataSourceTransactionManager(dataSource);
    }
}
