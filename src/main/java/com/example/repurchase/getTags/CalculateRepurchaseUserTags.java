/*
 * Computes a monthly repurchase tag for every customer phone with qualifying orders in ClickHouse
 * and merges it into that customer's Tags list in the Elasticsearch index
 * crm_memberbase_phoneid_v1. getRepurchaseUserByMonth loads the month's tag template and builds
 * two phone sets: phones that bought this month and also the previous month, and phones that
 * bought this month and in any earlier month. It then fills the in-memory table
 * default.repurchaseTemp with one row per phone. The rows are split into nThreads slices that run
 * on a static pool, and each worker sends batched updates. Because the table name is fixed,
 * creation, counting, worker reads and the drop must follow that order within a run, and the drop
 * waits for every worker to finish.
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
import java.util.HashSet;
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
public class CalculateRepurchaseUserTags {
    private Logger log = LoggerFactory.getLogger(CalculateRepurchaseUserTags.class);

    /**
     * Each helper below borrows its own connection from this pool, so worker threads never share a
     * Connection or Statement.
     */
    @Resource(name = "clickhouseDruidDataSourceMaster")
    private DataSource clickhouseDruidDataSourceMaster;

    @Autowired
    private TagsUtils tagsUtils;

    /**
     * Serves as both the pool size and the number of slices, so with one task per thread every
     * slice can run at the same time.
     */
    private static Integer nThreads = 100;

    /**
     * Static, so it is shared by every run and every instance of this bean.
     */
    private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(nThreads);

    public void getRepurchaseUserByMonth(String yearAndMonth) throws Exception {

        // The normalized month feeds only the two phone-set queries; the template lookup and the
        // temp table use the raw argument with "-" and "/" stripped.
        String thisYearAndMonth = DateUtils.getOffsetMonth(yearAndMonth, 0);

        // Keys are month strings of digits, as the lookup below shows; each value is a template
        // that is copied per customer and must hold a "TagName" entry, because insertToEs matches
        // existing tags on it.
        HashMap<String, Map<String, Object>> repurchaseTagsAll = tagsUtils.getTagsById("10");

        // Both sets are built once before the workers start and are only read afterwards, so the
        // threads share them without locking.
        HashSet<String> repurchaseUserBefore = getRepurchaseUserAConsigneePhone2(thisYearAndMonth, false);

        HashSet<String> repurchaseUserLastMonth = getRepurchaseUserAConsigneePhone2(thisYearAndMonth, true);

        // A month with no template gives null here; every worker then fails when it copies the
        // template, and the run ends with the exception below.
        Map<String, Object> repurchaseTagOfThisMonth = repurchaseTagsAll.get(yearAndMonth.replaceAll("-|/", ""));

        createRepurchaseTempTable(yearAndMonth);
        // The count sets the slice size on the next line. For example, 250 rows give ceil(2.5)=3,
        // so threads 0–83 cover offsets 0–251 (the last non-empty slice holds 1 row) and threads
        // 84–99 read nothing. With 0 rows the size is 0 and every slice is empty.
        Integer counts = getCounts();
        // rows of the temp table handled by each thread
        Integer size = new Double(Math.ceil(counts / (nThreads + 0.0))).intValue();

        // Each task counts down in its finally block whether it succeeds or fails, so await
        // returns only once all nThreads tasks have ended.
        CountDownLatch countDownLatch=new CountDownLatch(nThreads);
        // Atomic because pool threads write it and the calling thread reads it after await.
        AtomicBoolean failed = new AtomicBoolean(false);
        for (int i = 0; i < nThreads; i++) {
            // An effectively final copy of i, so the lambda can capture it.
            int threadNumTemp=i;
            fixedThreadPool.execute(() -> {
                try {
                    insertToEs(repurchaseTagOfThisMonth, repurchaseUserLastMonth, repurchaseUserBefore, threadNumTemp,size);
                    log.info("Thread:" + threadNumTemp + "计算复购率完成,time:" + System.currentTimeMillis());

                } catch (Exception e) {
                    // The exception is swallowed per task, so the other slices keep running; only
                    // the flag carries the failure out.
                    e.printStackTrace();
                    failed.set(true);
                    log.warn("Thread:" + threadNumTemp + "计算复购率失败,time:" + System.currentTimeMillis());
                }finally {
                    countDownLatch.countDown();
                }
            });
        }
        // Blocks with no timeout, so the drop below cannot run while any slice is still reading
        // the table.
        countDownLatch.await();
        deleteRepurchaseTempTable();
        log.info("结束");
        // A failed slice fails the run, after the temp table has been dropped.
        if (failed.get()) {
            throw new Exception("有线程计算复购用户标签失败");
        }
    }

    private void deleteRepurchaseTempTable() throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();
        String sql = "DROP TABLE `default`.repurchaseTemp;";
        clickhouseStatement.execute(sql);
        // The connection pool may hand out connections with auto-commit off, so the DDL is
        // committed explicitly.
        clickhouseConnection.commit();
        SqlUtils.close(clickhouseConnection, clickhouseStatement, null);
    }

    private void createRepurchaseTempTable(String yearAndMonth) throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();
        // Memory engine: the rows live only in server RAM until the table is dropped.
        String sql = "CREATE TABLE IF NOT EXISTS  default.repurchaseTemp (`AConsigneePhone2` String, `OriginType` Array(Int8), `RM` Array(Int32), `RN` Array(Int16)) ENGINE = Memory;";
        clickhouseStatement.execute(sql);
        // IF NOT EXISTS keeps a table left from an earlier run, so it is truncated to stop old
        // rows joining this month's.
        clickhouseStatement.execute("TRUNCATE TABLE default.repurchaseTemp");
        // The inner query sums money (RM) and counts orders (RN) per phone and origin type; the
        // outer query folds these into three arrays per phone. All three groupArray calls read the
        // same rows in the same order, so index i of each array belongs to the same origin type.
        String INSERT_SQL = "INSERT INTO `default`.repurchaseTemp " +
                "SELECT " +
                "AConsigneePhone2, " +
                "groupArray(OriginType) as OriginType, " +
                "groupArray(RM) as RM, " +
                "groupArray(RN) as RN from (select " +
                "AConsigneePhone2, OriginType, sum(Sum) as RM, count(AConsigneePhone2) as RN " +
                "from Orders where OrderStatus  in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and toYYYYMM(OrderTime) = " + yearAndMonth.replaceAll("-|/", "") + " " +
                "group by AConsigneePhone2, OriginType) GROUP by AConsigneePhone2 ORDER BY AConsigneePhone2;";
        clickhouseStatement.execute(INSERT_SQL);
        SqlUtils.close(clickhouseConnection, clickhouseStatement, null);
    }

    private void insertToEs(Map<String, Object> repurchaseTagOfThisMonth, HashSet<String> repurchaseUserLastMonth, HashSet<String> repurchaseUserBefore, Integer threadId,Integer size) throws Exception {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();

        // Each thread reads its own LIMIT offset, count slice of the rows ordered by phone, so the
        // slices stay disjoint across threads.
        String sql = "SELECT AConsigneePhone2, OriginType, RM, RN from `default`.repurchaseTemp " +
                "ORDER BY AConsigneePhone2 limit " + threadId * size + ", " + size;

        ResultSet repurchaseUserByMonth = clickhouseStatement.executeQuery(sql);

        // The number of queued updates per bulk call, which also sets how often progress is
        // logged.
        Integer step = 1000;


        Integer num = 0;
        // Borrowed from a pool and returned in the finally block, including when a query or bulk
        // call throws.
        RestHighLevelClient restHighLevelClient = ElasticSearchPoolUtil.getClient();
        try {
            BulkRequest bulkRequest = new BulkRequest().timeout(TimeValue.timeValueMillis(2));
            // Only this first batch carries IMMEDIATE refresh; batches created after a flush use
            // the default policy.
            bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

            while (repurchaseUserByMonth.next()) {
                String aConsigneePhone2 = repurchaseUserByMonth.getString("AConsigneePhone2");
                // Rows with an empty phone are skipped and do not count toward num.
                if ("".equals(aConsigneePhone2)) {
                    continue;
                }
                String OriginType = repurchaseUserByMonth.getString("OriginType");
                String RM = repurchaseUserByMonth.getString("RM");
                String RN = repurchaseUserByMonth.getString("RN");

                // Each array column is read as bracketed comma-separated text. For example,
                // "[1,3]", "[120,45]" and "[2,1]" give two origin-type entries, with RM and RN
                // paired by index.
                String[] OriginTypes = OriginType.replaceAll("\\[|\\]", "").split(",");
                String[] RMs = RM.replaceAll("\\[|\\]", "").split(",");
                String[] RNs = RN.replaceAll("\\[|\\]", "").split(",");

                ArrayList<HashMap<String, Object>> originTypeHashMaps = new ArrayList<>();

                for (int i = 0; i < OriginTypes.length; i++) {
                    HashMap<String, Object> originTypeHashMap = new HashMap<>();
                    originTypeHashMap.put("OriginType", OriginTypes[i]);
                    // The temp table declares RM as Int32 and RN as Int16, so their elements parse
                    // as int.
                    originTypeHashMap.put("RM", Integer.parseInt(RMs[i]));
                    originTypeHashMap.put("RN", Integer.parseInt(RNs[i]));
                    originTypeHashMaps.add(originTypeHashMap);
                }

                // Customer totals across origin types; the example above gives rm=120+45=165 and
                // rn=2+1=3.
                int rm = originTypeHashMaps.stream().mapToInt(item -> Integer.parseInt(item.get("RM").toString())).sum();
                int rn = originTypeHashMaps.stream().mapToInt(item -> Integer.parseInt(item.get("RN").toString())).sum();
                // A private copy, because all threads share the month template and must not see
                // each other's per-customer fields.
                Map<String, Object> repurchaseTagOfThisCustomer = new HashMap<>(repurchaseTagOfThisMonth);
                repurchaseTagOfThisCustomer.put("OriginTypeRepur", originTypeHashMaps);
                repurchaseTagOfThisCustomer.put("RM", rm);
                repurchaseTagOfThisCustomer.put("RN", rn);
                repurchaseTagOfThisCustomer.put("TagCrtTime", DateUtils.getCurrentTime());

                if (repurchaseUserLastMonth.contains(aConsigneePhone2)) {
                    repurchaseTagOfThisCustomer.put("isLastMonthCustomer", "T");
                } else {
                    repurchaseTagOfThisCustomer.put("isLastMonthCustomer", "F");
                }
                if (repurchaseUserBefore.contains(aConsigneePhone2)) {
                    repurchaseTagOfThisCustomer.put("isBeforeCustomer", "T");
                } else {
                    repurchaseTagOfThisCustomer.put("isBeforeCustomer", "F");
                }


                // One GET per row that fetches only the Tags field of the member document keyed by
                // phone.
                GetResponse response = restHighLevelClient.get(
                        new GetRequest("crm_memberbase_phoneid_v1", aConsigneePhone2)
                                .fetchSourceContext(new FetchSourceContext(true, new String[]{"Tags"}, null)),
                        RequestOptions.DEFAULT
                );
                ArrayList<Map<String, Object>> memberTags = new ArrayList<>();
                // Phones with no member document get no update and are not counted.
                if (response.isExists()) {
                    if (response.getSourceAsMap().containsKey("Tags")) {
                        memberTags = (ArrayList<Map<String, Object>>) response.getSourceAsMap().get("Tags");
                        // replace an existing tag with the same name
                        if (memberTags != null && memberTags.size() > 0) {
                            // Removes every existing tag whose TagName equals the template's, so
                            // running the same month again replaces its tag instead of adding a
                            // second one.
                            memberTags.removeIf(item -> repurchaseTagOfThisCustomer.get("TagName").equals(String.valueOf(item.get("TagName"))));
                        }
                    }
                    // A Tags field holding null counts as no tags.
                    if (memberTags == null) {
                        memberTags = new ArrayList<>();
                    }

                    memberTags.add(repurchaseTagOfThisCustomer);


                    // The partial doc replaces the whole Tags array with the merged list read
                    // above.
                    UpdateRequest tagsUpdateRequest = new UpdateRequest("crm_memberbase_phoneid_v1", aConsigneePhone2)
                            .fetchSource("Tags", null)
                            .doc(XContentType.JSON, "Tags", memberTags)
                            .upsert();

                    // On a version conflict Elasticsearch retries up to 5 times, but each retry
                    // writes the same list, which was built from the earlier GET.
                    tagsUpdateRequest.retryOnConflict(5);
                    bulkRequest.add(tagsUpdateRequest);

                    num++;
                    // Sends a full batch of 1000 updates. A SocketTimeoutException leads to one
                    // resend of the same batch, and a second timeout propagates and fails the
                    // thread.
                    if (num % step == 0) {
                        log.info(aConsigneePhone2 + repurchaseTagOfThisCustomer);
                        if (bulkRequest.numberOfActions() > 0) {
                            try {
                                restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                            } catch (SocketTimeoutException e) {
                                restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                            }
                        }
                        log.info("线程" + threadId + "插入了： " + num + " 条数据");
                        // A fresh batch, so updates that were already sent are not resent in the
                        // next flush.
                        bulkRequest = new BulkRequest().timeout(TimeValue.timeValueMillis(2));
                    }
                }
            }

            // Sends the remainder: num=2500 sends the last 500 here, while num=2000 or 0 skips it
            // because the last flush left the batch empty.
            if (num % step != 0) {
                if (bulkRequest.numberOfActions() > 0) {
                    try {
                        restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    } catch (SocketTimeoutException e) {
                        restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                    }
                }
                log.info("线程" + threadId + "共插入了： " + num + " 条数据");
            }
            log.info("线程" + threadId + "总共插入了： " + num + " 条数据");
        } finally {
            // Released after the last bulk call, or when anything above threw.
            SqlUtils.close(clickhouseConnection, clickhouseStatement, null);
            ElasticSearchPoolUtil.returnClient(restHighLevelClient);
        }
    }

    private HashSet<String> getRepurchaseUserAConsigneePhone2(String yearAndMonth, boolean isLastMonth) throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();

        yearAndMonth = yearAndMonth.replaceAll("-", "");
        // For a month part of 01, subtracting 89 turns year·100+1 into (year−1)·100+12, since 1−89
        // = −100+12; any other month just subtracts 1.
        int yearAndMonthValue = Integer.parseInt(yearAndMonth);
        // January rolls back to December of the previous year
        String lastYearAndMonth = String.valueOf(yearAndMonthValue % 100 == 1 ? yearAndMonthValue - 89 : yearAndMonthValue - 1);
        HashSet<String> repurchaseUser = new HashSet<>();

        ResultSet resultSet = null;
        try {
            if (isLastMonth) {
                // GLOBAL IN runs the subquery once and ships its result to every node. Only the
                // subquery excludes empty phones.
                resultSet = clickhouseStatement.executeQuery(
                        "select distinct AConsigneePhone2 from Orders where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and toYYYYMM(OrderTime) = " + yearAndMonth + " and " +
                                "AConsigneePhone2 global in (SELECT DISTINCT AConsigneePhone2 FROM Orders WHERE AConsigneePhone2 != '' and OrderStatus  in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and " +
                                " toYYYYMM(OrderTime) = " + lastYearAndMonth + ")"
                );
            } else {
                resultSet = clickhouseStatement.executeQuery(
                        "select distinct AConsigneePhone2 from Orders where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and toYYYYMM(OrderTime) = " + yearAndMonth + " and " +
                                "AConsigneePhone2 global in (SELECT DISTINCT AConsigneePhone2 FROM Orders WHERE AConsigneePhone2 != '' and OrderStatus  in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and " +
                                "toYYYYMM(OrderTime) < " + yearAndMonth + ")"
                );
            }
            while (resultSet.next()) {
                // The set removes duplicate phones, although the query is already DISTINCT.
                repurchaseUser.add(resultSet.getString("AConsigneePhone2"));
            }
        } catch (Exception e) {
            // retry the query on failure
            SqlUtils.close(clickhouseConnection, clickhouseStatement, resultSet);
            // The retry runs again with the stripped month and the same flag and starts a new set,
            // so rows read before the failure are dropped; nothing limits the number of retries or
            // pauses between them.
            return getRepurchaseUserAConsigneePhone2(yearAndMonth, isLastMonth);
        }

        SqlUtils.close(clickhouseConnection, clickhouseStatement, resultSet);
        return repurchaseUser;
    }

    private Integer getCounts() throws SQLException {
        Connection clickhouseConnection = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseConnection.createStatement();

        String sql = "SELECT COUNT(1) as counts from `default`.repurchaseTemp;";

        ResultSet resultSet = clickhouseStatement.executeQuery(sql);
        // COUNT always returns exactly one row, so a single next() is enough.
        resultSet.next();
        int counts = resultSet.getInt("counts");
        SqlUtils.close(clickhouseConnection, clickhouseStatement, resultSet);
        return counts;
    }
}
