/*
 * Geocodes delivery addresses of user_lat_lng documents whose Lat is below 1 and writes the
 * returned coordinates back. getLatLng reads one page of such documents through
 * getDataNeedToLatLng, calls BaiDuMapUnit.getLatLng for each address with a random pause in
 * between, then sends all results as partial updates of Lat, Lng and LatLngTime in one bulk
 * request. Page n covers matches n*step up to n*step+step-1; runGetLatLngSingleThread handles one
 * page, and the deprecated multi-threaded variant runs pages 0 to threadNum-1 in parallel on a
 * fixed pool.
 */
package com.example.repurchase.calculation;

import com.alibaba.fastjson.JSONObject;
import com.example.repurchase.utils.BaiDuMapUnit;
import com.example.repurchase.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalculateLatLng {
    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * The first argument is a page number, not a thread count; it selects the slice of matching
     * documents and is also passed on to BaiDuMapUnit.getLatLng.
     */
    public void runGetLatLngSingleThread(Integer threadNum, Integer step) throws IOException {
        getLatLng(threadNum, step);
    }

    /**
     * 多线程爬取匹配数据到map
     */
    @Deprecated
    public void runGetLatLngMultiThread(Integer threadNum, Integer step) throws InterruptedException {
        // The barrier holds every task until all threadNum are ready, so all start geocoding at
        // once.
        CyclicBarrier cyclicBarrier = new CyclicBarrier(threadNum);
        // The latch is counted down in finally, so the await below returns even when a task fails.
        CountDownLatch countDownLatch = new CountDownLatch(threadNum);
        ExecutorService executorService = Executors.newFixedThreadPool(threadNum);
        for (int i = 0; i < threadNum; i++) {
            // Each task captures its own loop index, which becomes its page number.
            Integer threadNumTemp = i;
            // The Thread is never started itself; the pool only calls its run method.
            Thread thread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                System.out.println("Thread:" + threadNumTemp + "准备完毕,time:" + System.currentTimeMillis() + "， 开始爬取数据");
                                cyclicBarrier.await();
                                getLatLng(threadNumTemp, step);
                                System.out.println("Thread:" + threadNumTemp + "爬取数据完毕,time:" + System.currentTimeMillis());
                            } catch (InterruptedException | BrokenBarrierException | IOException e) {
                                e.printStackTrace();
                            } finally {
                                countDownLatch.countDown();
                            }
                        }
                    }
            );
            // The pool must have at least threadNum threads or the barrier would deadlock; it
            // is sized exactly that.
            executorService.submit(thread);
        }
        countDownLatch.await();
        executorService.shutdown();
        System.out.println("执行结束");
    }

    private void getLatLng(Integer threadNum, Integer step) throws IOException {
        System.out.println("threadNum: " + threadNum + ", step: " + step);
        // 筛选出待匹配的数据
        ArrayList<Map> dataNeedToLatLng = getDataNeedToLatLng(threadNum, step);
        System.out.println(dataNeedToLatLng);
        // 爬取数据
        ArrayList<JSONObject> LatLng = new ArrayList<>();
        long t1 = System.currentTimeMillis();
        for (Map map : dataNeedToLatLng) {
            try {
                // A missing ADeliveryAddress throws inside the try, so that record is logged and
                // skipped like any other per-record failure.
                HashMap<String, Double> baiduResult = BaiDuMapUnit.getLatLng(map.get("ADeliveryAddress").toString(), threadNum);
                // A random pause of up to one second follows each geocoding call, spacing out the
                // requests.
                Thread.sleep((long) (Math.random() * 1000));
                // baiduResult返回空则停止爬取
                if (baiduResult.keySet().size() == 0) {
                    // An empty geocoding result (key refused) ends the geocoding of this pass; the
                    // coordinates collected so far are still written back.
                    break;
                }
                JSONObject jsonpResult = new JSONObject();
                jsonpResult.put("id", map.get("id").toString());
                jsonpResult.put("lat", baiduResult.get("lat"));
                jsonpResult.put("lng", baiduResult.get("lng"));
                LatLng.add(jsonpResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long t2 = System.currentTimeMillis();
        System.out.println("爬取了" + LatLng.size() + "条记录耗时：" + (t2 - t1));
        System.out.println(LatLng);
        // 写回es
        if (LatLng.size() > 0) {
            BulkRequest bulkRequest = new BulkRequest();
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            for (JSONObject jsonpResult : LatLng) {
                // 构造UpdateRequest对象
                UpdateRequest updateRequest = new UpdateRequest("user_lat_lng", jsonpResult.getString("id")).doc(
                        XContentFactory.jsonBuilder().startObject()
                                .field("Lat", jsonpResult.getDoubleValue("lat"))
                                .field("Lng", jsonpResult.getDoubleValue("lng"))
                                .field("LatLngTime", DateUtils.getCurrentTime())
                                .endObject()
                );
                // These are partial updates without an upsert; the ids were read from this same
                // index just before.
                bulkRequest.add(updateRequest);
            }
            long t3 = System.currentTimeMillis();
            // All collected coordinates go out in one bulk request with immediate refresh, so the
            // new Lat values are searchable when it returns.
            BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            long t4 = System.currentTimeMillis();
            System.out.println("写入es: " + LatLng.size() + "条数据，耗时： " + (t4 - t3));
            System.out.println(bulkResponse);
        }
    }



    /**
     * 获取待匹配的数据
     * @param threadNum 读取的线程
     * @param step 每个线程获取的条数
     * @throws IOException
     */
    private ArrayList<Map> getDataNeedToLatLng(Integer threadNum, Integer step) throws IOException {
        // Documents whose Lat is below 1 are the ones to geocode; once a write gives a document a
        // Lat of 1 or more it stops matching, so the same page number then covers different
        // documents.
        QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("Lat").lt(1));

        // Paging starts at threadNum * step, e.g. page 2 with step 500 reads matches 1000 to 1499,
        // with the search capped at 30 seconds.
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // 查询条件
        searchSourceBuilder
                .query(queryBuilder)
                //分页查询
                .from(threadNum * step)
                .size(step)
                .timeout(TimeValue.timeValueSeconds(30));

        SearchRequest searchRequest = new SearchRequest("user_lat_lng").source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();

        ArrayList<Map> resultMaps = new ArrayList<>();

        // Only the source maps are kept; the id used for the later update is a field inside the
        // source, not the hit id.
        for (int i = 0; i < hits.getHits().length; i++) {
            Map<String, Object> sourceAsMap = hits.getHits()[i].getSourceAsMap();
            resultMaps.add(sourceAsMap);
        }

        return resultMaps;
    }
}
