/*
 * Supplies the client pool with Elasticsearch clients: the pool calls makeObject to build a
 * client, destroyObject to close one it drops, and the activate and passivate hooks on borrow and
 * return, which only log.
 */
package com.example.repurchase.configuration;

import java.util.Arrays;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and closes Elasticsearch clients for the commons-pool2 pool; each pooled object is a
 * full client over the configured nodes.
 */
public class EsClientPoolFactory implements PooledObjectFactory<RestHighLevelClient> {
    private Logger log = LoggerFactory.getLogger(EsClientPoolFactory.class);

    /**
     * Each call builds a separate client with its own HTTP connection pool; the credentials
     * provider starts empty, so it supplies no credentials unless entries are added to it.
     */
    @Override
    public PooledObject<RestHighLevelClient> makeObject() throws Exception {
        // 如果需要认证
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        // The nodes come from the system property elasticsearch.hosts (comma-separated URLs); without
        // it the four hosts below are used, the last host appearing twice on different ports.
        String hosts = System.getProperty("elasticsearch.hosts");
        // A host string given by the property is parsed entry by entry with HttpHost.create, so
        // each entry can carry its own scheme and port.
        RestHighLevelClient client = new RestHighLevelClient(
                RestClient.builder(hosts != null ? Arrays.stream(hosts.split(",")).map(HttpHost::create).toArray(HttpHost[]::new) : new HttpHost[]{
                        new HttpHost("192.168.50.32", 9200),
                        new HttpHost("192.168.50.39", 9200),
                        new HttpHost("192.168.50.41", 9200),
                        new HttpHost("192.168.50.41", 9201)
                }).setHttpClientConfigCallback(httpClientBuilder -> {
                    // Auth caching is turned off so the credentials provider is consulted for the
                    // requests instead of a cached auth scheme.
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                })
        );
        // The wrapper lets the pool track borrow and idle state for this client.
        return new DefaultPooledObject<RestHighLevelClient>(client);
    }

    @Override
    public void destroyObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
        log.info("destroyObject");
        RestHighLevelClient highLevelClient = pooledObject.getObject();
        // Closing releases the client's HTTP connections; the pool calls this when it discards the
        // object.
        highLevelClient.close();
    }

    @Override
    public boolean validateObject(PooledObject<RestHighLevelClient> pooledObject) {
        // The pool calls this only with a test-on-borrow, test-on-return or test-while-idle
        // option, and the pool config shown sets none of them.
        return false;
    }

    @Override
    public void activateObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
        log.info("activateObject");
    }

    @Override
    public void passivateObject(PooledObject<RestHighLevelClient> pooledObject) throws Exception {
        log.info("passivateObject");
    }
}
