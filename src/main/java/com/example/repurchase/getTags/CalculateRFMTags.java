/*
 * Computes an RFM (recency, frequency, monetary) segment for each consignee phone from the
 * ClickHouse Orders table and merges it as a tag into that member's document in Elasticsearch.
 * calculateRFMTags loads the tag templates, gets the three medians, fills the temp table RFMTemp
 * by comparing each phone with them, and counts its rows. It then splits the rows into nThreads
 * slices run on the shared static pool, each merging its slice into the member documents in bulk
 * batches. The temp table must exist before the count and the slices, and is dropped only after
 * the latch shows every slice has finished.
 */
package com.example.repurchase.getTags;

import com.example.repurchase.configuration.ElasticSearchPoolUtil;
import com.example.repurchase.utils.DateUtils;
import com.example.repurchase.utils.SqlUtils;
import com.example.repurchase.utils.TagsUtils;

import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalculateRFMTags {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    @Resource(name = "clickhouseDruidDataSourceMaster")
    private DataSource clickhouseDruidDataSourceMaster;

    @Autowired
    private TagsUtils tagsUtils;


    /**
     * Serves as the pool size, the number of slices and the latch count alike, so these three
     * always match.
     */
    private static Integer nThreads = 100;

    private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(nThreads);

    public void calculateRFMTags() throws Exception {
        // Templates keyed by customerType label; a label with no entry here makes the template
        // copy in insertIntoElasticSearch throw a NullPointerException.
        HashMap<String, Map<String, Object>> RFMTagsAll = tagsUtils.getTagsById("9");

        // Medians come back as strings and are spliced straight into the temp-table SQL as numeric
        // literals.
        HashMap<String, String> hashMapMedian = getMedian();

        createRFMTempTable(hashMapMedian.get("medianR"), hashMapMedian.get("medianF"), hashMapMedian.get("medianM"));
        // The count is split by ceiling division. For example, 1050 rows over 100 threads gives
        // size 11: slices 0–94 read 11 rows each, slice 95 reads the last 5, and slices 96–99
        // start past the end and read nothing. A count of 0 gives size 0, so every slice reads no
        // rows.
        Integer counts = getCounts();
        // 每个线程处理的行数
        Integer size = new Double(Math.ceil(counts / (nThreads + 0.0))).intValue();

        // Counted down in each task's finally block, so await returns even when a slice throws.
        CountDownLatch countDownLatch = new CountDownLatch(nThreads);
        // Set by any failing slice; it is checked only after the temp table is dropped.
        AtomicBoolean failed = new AtomicBoolean(false);

        for (int i = 0; i < nThreads; i++) {
            // A per-iteration copy of the loop index, because the lambda can only capture an
            // effectively final variable.
            int threadNumTemp = i;
            fixedThreadPool.execute(() -> {
                try {
                    logger.info(Thread.currentThread() + "开始");
                    insertIntoElasticSearch(RFMTagsAll, threadNumTemp, size);
                    logger.info("Thread:" + threadNumTemp + "计算RFM完成,time:" + System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                    failed.set(true);
                    logger.warn("Thread:" + threadNumTemp + "计算RFM失败,time:" + System.currentTimeMillis());
                } finally {
                    countDownLatch.countDown();
                }
            });
            // 随机休眠5到10秒
            Thread.sleep((long) (Math.random()*5000+5000));
        }

        // Blocks until all nThreads tasks have counted down; dropping RFMTemp before this would
        // pull the table away from slices still reading it.
        countDownLatch.await();

        System.out.println("--------结束-------------");
        deleteRFMTempTable();
        // A failed slice fails the run, after the temp table has been dropped.
        if (failed.get()) {
            throw new Exception("有线程计算RFM失败");
        }
    }

    private HashMap<String, String> getMedian() throws SQLException {
        Connection connection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = connection.createStatement();
        // Per phone, R is the largest dateDiff from now to an order time, which is zero or
        // negative for past orders, so a larger R means a more recent order. F is the order count
        // and M is the summed Sum, all over completed, non-returned orders.
        ResultSet resultSet = clickhouseStatement.executeQuery("SELECT median(R) as medianR, median(F) as medianF, median(M) as medianM  from (SELECT AConsigneePhone2,  max(dateDiff('day', now(), OrderTime)) as R," +
                "sum(1.0) as F, sum(Sum) as M from Orders where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' group by AConsigneePhone2)");
        // The outer query is a plain aggregate, so it yields exactly one row.
        resultSet.next();

        HashMap<String, String> hashMapMedian = new HashMap<>();
        hashMapMedian.put("medianR", resultSet.getString("medianR"));
        hashMapMedian.put("medianF", resultSet.getString("medianF"));
        hashMapMedian.put("medianM", resultSet.getString("medianM"));

        SqlUtils.close(connection, clickhouseStatement, resultSet);
        return hashMapMedian;
    }

    private void deleteRFMTempTable() throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();
        // Drops the table rather than truncating it, so the next run recreates it through CREATE
        // TABLE IF NOT EXISTS.
        clickhouseStatement.execute("DROP TABLE `default`.RFMTemp;");
        clickhouseConnection.commit();

        SqlUtils.close(clickhouseConnection, clickhouseStatement, null);
    }

    private void createRFMTempTable(String medianR, String medianF, String medianM) throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();
        // The Memory engine keeps the rows in server memory only. IF NOT EXISTS plus the TRUNCATE
        // below make a rerun start empty even if an earlier run never reached the drop.
        clickhouseStatement.execute("CREATE TABLE IF NOT EXISTS  default.RFMTemp (`AConsigneePhone2` String, `R` Int16, `F` Int32, `M` Int64, `customerType` String) ENGINE = Memory");
        clickhouseStatement.execute("TRUNCATE TABLE default.RFMTemp");
        // Each of R, F and M becomes a bit that is 1 when above its median, and the code is RO·4 +
        // FO·2 + MO. For example, recent, infrequent and high-spending gives 4 + 0 + 1 = 5, which
        // maps to the label given for '5'. Every code from 0 to 7 has a label.
        clickhouseStatement.execute("INSERT INTO RFMTemp SELECT AConsigneePhone2, R, F, M, caseWithExpression(toString(((RO * 4) + (FO * 2)) + MO), '7', '重要价值', '6', '一般价值', '5', '重要发展', '3', '重要保持', '4', '一般发展', '2', '一般保持', '1', '重要挽留', '0', '一般挽留', '其他') AS customerType " +
                "FROM (SELECT AConsigneePhone2,  R,  F,  M,  multiIf(R > " + medianR + ", 1, 0) AS RO,  multiIf(F > " + medianF + ", 1, 0) AS FO,  multiIf(M > " + medianM + ", 1, 0) AS MO FROM  (SELECT AConsigneePhone2, max(dateDiff('day', now(), OrderTime)) AS R, sum(1) AS F, sum(Sum) AS M FROM Orders WHERE AConsigneePhone2 != '' and OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' GROUP BY AConsigneePhone2));");

        SqlUtils.close(clickhouseConnection, clickhouseStatement, null);
    }

    private Integer getCounts() throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();
        // The row count drives the slice size, so it must be read after the INSERT has finished.
        ResultSet resultSet = clickhouseStatement.executeQuery("SELECT COUNT(1) as counts from default.RFMTemp");
        resultSet.next();
        int counts = resultSet.getInt("counts");

        SqlUtils.close(clickhouseConnection, clickhouseStatement, resultSet);
        return counts;
    }

    private void insertIntoElasticSearch(HashMap<String, Map<String, Object>> RFMTagsAll, Integer threadId, Integer size) throws Exception {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();
        // Each thread reads its own window of the rows ordered by phone: offset threadId·size,
        // length size.
        ResultSet ordersRFM = clickhouseStatement.executeQuery("SELECT AConsigneePhone2, R, F, M, customerType from default.RFMTemp ORDER BY AConsigneePhone2 limit " + threadId * size + ", " + size);

        // Batch size: a bulk request is sent after every 500 queued updates.
        Integer step = 500;
        Integer num = 0;
        // Taken from a pool and handed back in the finally block below.
        RestHighLevelClient restHighLevelClient = ElasticSearchPoolUtil.getClient();
        try {
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(180));
            // IMMEDIATE makes each bulk write visible to searches as soon as it returns.
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

            while (ordersRFM.next()) {
                String aConsigneePhone2 = ordersRFM.getString("AConsigneePhone2");
                // Each member gets its own copy of the type's tag template.
                Map<String, Object> hashMap = new HashMap<>(RFMTagsAll.get(ordersRFM.getString("customerType")));
                hashMap.put("R", ordersRFM.getDouble("R"));
                hashMap.put("F", ordersRFM.getDouble("F"));
                hashMap.put("M", ordersRFM.getDouble("M"));
                hashMap.put("TagCrtTime", DateUtils.getCurrentTime());

                // Fetches only the Tags field of the member document whose id is the phone.
                GetResponse response = restHighLevelClient.get(
                        new GetRequest("crm_memberbase_phoneid_v1", aConsigneePhone2).fetchSourceContext(new FetchSourceContext(true, new String[]{"Tags"}, null)),
                        RequestOptions.DEFAULT
                );

                ArrayList<Map<String, Object>> memberTags = new ArrayList<>();
                // Phones with no member document are skipped entirely and are not counted in num.
                if (response.isExists()) {

                    if (response.getSourceAsMap().containsKey("Tags")) {
                        memberTags = (ArrayList<Map<String, Object>>) response.getSourceAsMap().get("Tags");
                    }

                    if (memberTags != null && memberTags.size() > 0) {
                        // Sums RM over the member's existing tags whose TagTypeName is the
                        // repurchase-type label and whose isLastMonthCustomer is "T". A missing RM
                        // counts as 0, so two such tags with RM 3 and null give 3. The next three
                        // lines do the same for RN and for isBeforeCustomer.
                        hashMap.put("RM_isLastMonthCustomer", memberTags.stream().filter(item ->
                                        "复购用户".equals(String.valueOf(item.get("TagTypeName"))) && "T".equals(item.get("isLastMonthCustomer")))
                                .mapToInt(item -> item.get("RM") == null ? 0 : (Integer) item.get("RM")).sum());
                        hashMap.put("RN_isLastMonthCustomer", memberTags.stream().filter(item -> "复购用户".equals(String.valueOf(item.get("TagTypeName"))) && "T".equals(item.get("isLastMonthCustomer"))).mapToInt(item -> item.get("RN") == null ? 0 : (Integer) item.get("RN")).sum());
                        hashMap.put("RM_isBeforeCustomer", memberTags.stream().filter(item -> "复购用户".equals(String.valueOf(item.get("TagTypeName"))) && "T".equals(item.get("isBeforeCustomer"))).mapToInt(item -> item.get("RM") == null ? 0 : (Integer) item.get("RM")).sum());
                        hashMap.put("RN_isBeforeCustomer", memberTags.stream().filter(item -> "复购用户".equals(String.valueOf(item.get("TagTypeName"))) && "T".equals(item.get("isBeforeCustomer"))).mapToInt(item -> item.get("RN") == null ? 0 : (Integer) item.get("RN")).sum());
                        // Removes any older tag with the same TagTypeName as the template, so each
                        // run leaves one RFM tag per member.
                        memberTags.removeIf(item -> hashMap.get("TagTypeName").equals(String.valueOf(item.get("TagTypeName"))));

                    }
                    if (memberTags == null) {
                        memberTags = new ArrayList<>();
                    }
                    // The new tag is appended after the existing tags have been filtered.
                    memberTags.add(hashMap);

                    // The partial doc replaces the whole Tags array with the merged list.
                    UpdateRequest tagsUpdateRequest = new UpdateRequest("crm_memberbase_phoneid_v1", aConsigneePhone2)
                            .fetchSource("Tags", null)
                            .doc(XContentType.JSON, "Tags", memberTags)
                            .upsert();
                    // Re-applies the update up to 5 times if the document's version changed in
                    // between.
                    tagsUpdateRequest.retryOnConflict(5);
                    bulkRequest.add(tagsUpdateRequest);
                    num++;
                    if (num % step == 0) {
                        if (bulkRequest.numberOfActions() > 0) {
                            try {
                                // A socket timeout triggers exactly one resend of the same batch;
                                // a second timeout propagates and fails the slice.
                                restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                            } catch (SocketTimeoutException e) {
                                // 超时后重试一次
                                restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                            }

                        }
                        logger.info("线程" + threadId + "插入了： " + num + " 条数据");
                        // A fresh request is required because the flushed one still holds its
                        // actions.
                        bulkRequest = new BulkRequest().timeout(TimeValue.timeValueSeconds(180)).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
                    }
                }

            }
            // Flushes the remainder. For num 1234, batches went out at 500 and 1000 and this sends
            // the last 234; when num is a multiple of 500, the last batch was already sent inside
            // the loop.
            if (num % step != 0) {
                if (bulkRequest.numberOfActions() > 0) {
                    try {
                        restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    } catch (SocketTimeoutException e) {
                        // 超时后重试一次
                        restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    }
                }
                logger.info("线程" + threadId + "插入了： " + num + " 条数据");
            }
            logger.info("线程" + threadId + "总共插入了： " + num + " 条数据");
        } finally {
            // Runs on success and on failure; the ResultSet is not passed here.
            SqlUtils.close(clickhouseConnection, clickhouseStatement, null);

            // Returns the client to the pool after the last bulk call, or when a call threw.
            ElasticSearchPoolUtil.returnClient(restHighLevelClient);
        }

    }

}
