/*
 * Holds one process-wide commons-pool2 pool of Elasticsearch clients, built once in the static
 * initializer with at most 50 clients; callers borrow with getClient and must hand each client
 * back through returnClient.
 */
package com.example.repurchase.configuration;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.elasticsearch.client.RestHighLevelClient;

public class ElasticSearchPoolUtil {
    private static GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
    private static EsClientPoolFactory esClientPoolFactory ;
    private static GenericObjectPool<RestHighLevelClient> clientPool ;

    static {
        poolConfig.setMaxTotal(50);
        esClientPoolFactory = new EsClientPoolFactory();
        clientPool = new GenericObjectPool<RestHighLevelClient>(esClientPoolFactory,poolConfig);
    }

    public static RestHighLevelClient getClient() throws Exception {
        // With the pool's default settings this blocks until a client is returned when all 50 are
        // out.
        return clientPool.borrowObject();
    }

    public static  void returnClient(RestHighLevelClient client){
        clientPool.returnObject(client);
    }

}
