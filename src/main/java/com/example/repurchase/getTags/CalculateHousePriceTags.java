package com.example.repurchase.getTags;

import com.example.repurchase.configuration.ElasticSearchPoolUtil;
import com.example.repurchase.utils.BaiDuMapUnit;
import com.example.repurchase.utils.DateUtils;
import com.example.repurchase.utils.HouseTagsUtils;
import com.example.repurchase.utils.TagsUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalculateHousePriceTags {
    private Logger log = LoggerFactory.getLogger(CalculateHousePriceTags.class);

    @Autowired
    private TagsUtils tagsUtils;

    /**
     * Shared by all calls; runs with more threads than the pool's worker count queue until a
     * worker is free.
     */
    private static Integer nThreads = 16;

    private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(nThreads);

    /**
     * Start of the current run: type 8 tags made since then do not exclude a member, so the pages
     * of the run stay put while its tasks tag.
     */
    private String runStartTime;

    /**
     * @Description  多线程计算用户住房标签
     * @Param [threadNum-线程数， step:每次读取es的条数]
     * @return void
     */
    public void runGetHouseTagsMultiThread(Integer threadNum, Integer step) throws Exception {
        runStartTime = DateUtils.getCurrentTime();

        // Processes the page at offset step*1 = 1 with size 1 before the parallel run, on the
        // calling thread; an exception here stops the method before any worker starts. Its member
        // stays in the pages of the run, sorted by id, and is tagged again by its task.
        threadCalculateHousePriceTags(1, 1);

        // One count per submitted task, released in finally so await returns even when a task
        // throws.
        CountDownLatch countDownLatch = new CountDownLatch(threadNum); // 保证各线程均处理完的计数同步工具
        AtomicBoolean failed = new AtomicBoolean(false);
        // 开始创建线程进行抓取数据
        for (int i = 0; i < threadNum; i++) {
            Integer threadNumTemp = i;

            fixedThreadPool.submit(new Thread(() -> {
                try {
                    log.info("Thread:" + threadNumTemp + "准备完毕,time:" + System.currentTimeMillis() + "， 开始爬取数据");
                    // Task i reads the page starting at i*step; e.g. step 500 gives task 3
                    // documents 1500–1999 of the query result.
                    threadCalculateHousePriceTags(threadNumTemp, step);
                    log.info("Thread:" + threadNumTemp + "爬取数据完毕,time:" + System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                    failed.set(true);
                    log.warn("Thread:" + threadNumTemp + "爬取数据失败,time:" + System.currentTimeMillis());
                } finally {
                    countDownLatch.countDown();
                }
            }));
        }

        // Blocks until every task has finished, whether it succeeded or failed; the executor
        // itself is left running.
        countDownLatch.await(); // 等待所有线程都处理完成

        log.info("执行结束");
        // A failed task fails the run.
        if (failed.get()) {
            throw new Exception("有线程计算住房标签失败");
        }
    }

    public void threadCalculateHousePriceTags(Integer threadNum, Integer step) throws Exception{

        // 从连接池获取es客户端
        RestHighLevelClient restHighLevelClient = ElasticSearchPoolUtil.getClient();
        try {
            // Only members with no tag of type 8 made before this run and a non-empty usual
            // address are selected, so tagged members drop out of later runs.
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .mustNot(QueryBuilders.nestedQuery("Tags", QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("Tags.TagTypeId", "8"))
                            .must(QueryBuilders.rangeQuery("Tags.TagCrtTime").lt(runStartTime)), ScoreMode.None)) // 不包含Id为8的标签
                    .mustNot(QueryBuilders.matchQuery("MemUsualAddress", "")) // 不能未空
                    .must(QueryBuilders.existsQuery("MemUsualAddress"))
                    ;

            String [] fieldsInclude = new String[] {"MemUsualAddress", "Tags"};

            // 创建请求
            SearchRequest searchRequest = new SearchRequest("crm_memberbase_phoneid_v1")
                    .source(new SearchSourceBuilder()
                            .query(queryBuilder)
                            .fetchSource(fieldsInclude, null)
                            .from(threadNum * step)
                            .size(step)
                            .sort("_id"))
                           ;
            // 执行es查询
            SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);

            // The 2 ms is the server-side bulk timeout, not the client socket timeout.
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueMillis(2)); // 设立超时时间2ms
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE); //设置立即刷新策略

            // 生成标签种类的数据框架
            HashMap<String, Map<String, Object>> housePriceTagsAll = tagsUtils.getHousePriceTags();

            // 循环计算用户标签
            for (SearchHit hit : searchResponse.getHits()) {

                // 先获取旧的用户标签， 在原有的标签则个根据当前标签替换
                ArrayList<Map<String, Object>> memberTags = new ArrayList<>();
                // Members without Tags start from an empty list, so the new tag is simply appended.
                if (hit.getSourceAsMap().containsKey("Tags")){
                    memberTags = (ArrayList<Map<String, Object>>) hit.getSourceAsMap().get("Tags"); // 获取标签标签
                }

                // The query selects only members that have the address field.
                String memUsualAddress = hit.getSourceAsMap().get("MemUsualAddress").toString(); // 用户地址
                String id = hit.getId(); // 用户ID

                // 通过百度地图API获取用户的经纬度
                HashMap<String, Double> baiduResult = BaiDuMapUnit.getLatLng(memUsualAddress, threadNum);

                // A null or empty geocoding result (request failed, key refused) means the member is
                // skipped and gets no tag this run.
                if (baiduResult!= null && !baiduResult.isEmpty()){
                    Map<String, Object> hashmap =  null;
                    // 如果有未找到则不进行标签的打标操作
                    if (baiduResult.get("lat") != -120){
                        // 查询该经纬度下的房价标签是多少
                        Integer anjukeHousePrice = HouseTagsUtils.getHousePrice(restHighLevelClient, baiduResult, 10.0);

                        // 给相应的标签信息赋值
                        hashmap = housePriceTagsAll.get(tagsUtils.getHouseTag(anjukeHousePrice));
                        // The map comes from housePriceTagsAll and is mutated in place, so every
                        // member in this page sharing the same price band shares this one map object.
                        hashmap.put("TagCrtTime", DateUtils.getCurrentTime());
                        hashmap.put("lat", baiduResult.get("lat"));
                        hashmap.put("lng", baiduResult.get("lng"));

                    } else {
                        // When the coordinates are not found, an empty type-8 tag is still written so
                        // the member is excluded from later queries.
                        hashmap = new HashMap<>();
                        hashmap.put("TagTypeName", "用户住房房价");
                        hashmap.put("TagTypeId", "8");
                        hashmap.put("TagName", "");
                        hashmap.put("TagId", "");
                        hashmap.put("TagKey", "");
                        hashmap.put("TagCrtTime", DateUtils.getCurrentTime());
                        hashmap.put("lat", baiduResult.get("lat"));
                        hashmap.put("lng", baiduResult.get("lng"));
                    }

                    final Map<String, Object> finalHashmap = hashmap;
                    // A Tags field holding null counts as no tags.
                    if (memberTags == null) {
                        memberTags = new ArrayList<>();
                    }
                    // 如果原标签存在则将原标签替换
                    if (memberTags != null && memberTags.size() > 0){
                        // Removes any old tag with the same TagName; for the not-found tag that name
                        // is the empty string.
                        memberTags.removeIf(item->{return finalHashmap.get("TagName").equals(String.valueOf(item.get("TagName"))); });
                    }
                    memberTags.add(hashmap);  // 标签添加到原有的标签中

                    // 创建Upsert请求
                    UpdateRequest tagsUpdateRequest = new UpdateRequest("crm_memberbase_phoneid_v1", id)
                            .fetchSource("Tags", null)
                            .doc(XContentType.JSON,"Tags", memberTags)
                            .upsert();

                    // Up to five retries on version conflict, since other tasks may update the same
                    // document.
                    tagsUpdateRequest.retryOnConflict(5); //设置当前请求发生冲突失败后的最大重试次数
                    bulkRequest.add(tagsUpdateRequest);

                }
            }

            // The bulk call is skipped when no hit produced an update.
            if (bulkRequest.numberOfActions() > 0) {
                try{
                    // On socket timeout the same request is sent once more; a second timeout
                    // propagates.
                    restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                } catch (SocketTimeoutException e) {
                    // 重试一次
                    restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                }
                log.info("线程" + threadNum + "插入了" + bulkRequest.numberOfActions() + "条住房标签");
            }

        } finally {
            // The client goes back to the pool whether or not anything above threw.
            ElasticSearchPoolUtil.returnClient(restHighLevelClient);
        }
    }
}
