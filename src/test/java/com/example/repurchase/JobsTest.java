/*
 * Integration tests that run each job bean against live Elasticsearch and ClickHouse and check
 * what it writes. Helpers reset state before a job runs: orders() reloads the Orders table from
 * the ORDERS fixture, index() recreates an index and bulk-loads documents, and doc, tags and tag
 * read results back. borrowed() snapshots the Elasticsearch client pool and Druid active counts so
 * a test can check that a job gives back what it borrowed, and failsWithoutMembers deletes the
 * member index to force a failure. Tests share indexes and tables, so each one rebuilds what it
 * reads first.
 */
package com.example.repurchase;

import com.example.repurchase.calculation.CalculateHousePrice;
import com.example.repurchase.calculation.CalculateLatLng;
import com.example.repurchase.calculation.CalculationRepurchaseInfo;
import com.example.repurchase.configuration.ElasticSearchPoolUtil;
import com.example.repurchase.getTags.CalculateHousePriceTags;
import com.example.repurchase.getTags.CalculateRFMTags;
import com.example.repurchase.getTags.CalculateRepurchaseUserTags;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.StreamUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * One test a job, against the local services (stubs/services.sh start).
 */
@SpringBootTest
class JobsTest {
    // 01: 4月, 5月两单(两个来源); 02: 3月, 5月; 03: 5月一单, 另有退货和BF单; 04: 4月一单, 5月一单状态不计
    private static final String ORDERS = "INSERT INTO Orders VALUES "
            + "('O1','13800000001',50,0,1,100.5,'2020-04-10 10:00:00','2020-04-10 10:00:00'),"
            + "('O2','13800000001',70,0,2,200,'2020-05-03 10:00:00','2020-05-03 10:00:00'),"
            + "('O3','13800000001',50,0,1,50,'2020-05-20 10:00:00','2020-05-20 10:00:00'),"
            + "('O4','13800000002',150,0,1,300,'2020-03-01 10:00:00','2020-03-01 10:00:00'),"
            + "('O5','13800000002',50,0,1,80,'2020-05-15 10:00:00','2020-05-15 10:00:00'),"
            + "('O6','13800000003',50,0,1,600,'2020-05-07 10:00:00','2020-05-07 10:00:00'),"
            + "('O7','13800000003',50,1,1,999,'2020-05-08 10:00:00','2020-05-08 10:00:00'),"
            + "('O8BF','13800000003',50,0,1,999,'2020-05-09 10:00:00','2020-05-09 10:00:00'),"
            + "('O9','13800000004',10,0,1,999,'2020-05-10 10:00:00','2020-05-10 10:00:00'),"
            + "('O10','13800000004',50,0,1,40,'2020-04-11 10:00:00','2020-04-11 10:00:00')";
    /**
     * Member documents are keyed by phone number, the second column of the order rows.
     */
    private static final String MEMBERS = "crm_memberbase_phoneid_v1";

    @Autowired
    private RestHighLevelClient client;

    /**
     * Cast to DruidDataSource in borrowed() to read its active connection count.
     */
    @Resource(name = "clickhouseDruidDataSourceMaster")
    private DataSource clickhouse;

    @Autowired
    private CalculateLatLng calculateLatLng;

    @Autowired
    private CalculateHousePrice calculateHousePrice;

    @Autowired
    private CalculateHousePriceTags calculateHousePriceTags;

    @Autowired
    private CalculateRFMTags calculateRFMTags;

    @Autowired
    private CalculateRepurchaseUserTags calculateRepurchaseUserTags;

    @Autowired
    private CalculationRepurchaseInfo calculationRepurchaseInfo;

    /**
     * Truncating first keeps rows added by other tests, such as the 130 rows of the RFM test, out
     * of later sums.
     */
    private void orders() throws Exception {
        try (Connection connection = clickhouse.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("TRUNCATE TABLE Orders");
            statement.execute(ORDERS);
        }
    }

    /** Empties the index (mapping from src/main/resources/schema when it has one) and loads id, source pairs. */
    private void index(String index, String... idsAndSources) throws IOException {
        // Deleting the index drops old documents and mappings, so each test starts from exactly
        // the pairs it passes.
        if (client.indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT)) {
            client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
        }
        CreateIndexRequest create = new CreateIndexRequest(index);
        // Without a schema resource the new index is left to Elasticsearch's dynamic mapping.
        InputStream mapping = getClass().getResourceAsStream("/schema/" + index + ".json");
        if (mapping != null) {
            create.source(StreamUtils.copyToString(mapping, StandardCharsets.UTF_8), XContentType.JSON);
        }
        client.indices().create(create, RequestOptions.DEFAULT);
        // IMMEDIATE refresh makes the documents searchable as soon as bulk returns, so a job
        // started next sees them.
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // Arguments alternate id and JSON source and must come in pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndSources.length; i += 2) {
            bulk.add(new IndexRequest(index).id(idsAndSources[i]).source(idsAndSources[i + 1], XContentType.JSON));
        }
        // Skipped when no pairs were given, so index(name) alone just recreates an empty index.
        if (bulk.numberOfActions() > 0) {
            client.bulk(bulk, RequestOptions.DEFAULT);
        }
    }

    private Map<String, Object> doc(String index, String id) throws IOException {
        // A get is realtime, so it reads a job's writes even before a refresh.
        return client.get(new GetRequest(index, id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> tags(String member, String tagTypeId) throws IOException {
        // Matches TagTypeId as a string, so tag types must be stored as strings; a member without
        // Tags fails with NullPointerException.
        return ((List<Map<String, Object>>) doc(MEMBERS, member).get("Tags")).stream()
                .filter(tag -> tagTypeId.equals(tag.get("TagTypeId"))).collect(Collectors.toList());
    }

    private Map<String, Object> tag(String member, String tagTypeId) throws IOException {
        List<Map<String, Object>> tags = tags(member, tagTypeId);
        // Exactly one tag of the type must exist, which catches both a missing tag and a
        // duplicate.
        assertEquals(1, tags.size(), member + " type " + tagTypeId + ": " + tags);
        return tags.get(0);
    }

    /** Borrowed Elasticsearch clients and ClickHouse connections in use. */
    private List<Integer> borrowed() {
        // clientPool is read as a static field, so its count covers clients borrowed anywhere in
        // the application.
        GenericObjectPool<?> pool = (GenericObjectPool<?>) ReflectionTestUtils.getField(ElasticSearchPoolUtil.class, "clientPool");
        return Arrays.asList(pool.getNumActive(), ((DruidDataSource) clickhouse).getActiveCount());
    }

    /** Runs a job on a missing member index: it fails and gives back what it borrowed. */
    private void failsWithoutMembers(Executable job) throws IOException {
        // The member index must exist at this point, and it is gone afterwards, so tests call this
        // last.
        client.indices().delete(new DeleteIndexRequest(MEMBERS), RequestOptions.DEFAULT);
        // Taken after the deletion so only the job's own borrowing is compared.
        List<Integer> before = borrowed();
        assertThrows(Exception.class, job);
        assertEquals(before, borrowed());
    }

    private static double number(Map<String, Object> map, String key) {
        // JSON numbers read back as Integer, Long or Double depending on size and fraction, so all
        // are widened to double.
        return ((Number) map.get(key)).doubleValue();
    }

    @Test
    void calculateLatLngWritesCoordinatesAndMinus120ForUnknownAddresses() throws Exception {
        index("user_lat_lng",
                "u1", "{\"id\":\"u1\",\"ADeliveryAddress\":\"上海市徐汇区徐家汇\",\"Lat\":0.0,\"Lng\":0.0}",
                "u2", "{\"id\":\"u2\",\"ADeliveryAddress\":\"火星基地\",\"Lat\":0.0,\"Lng\":0.0}");
        // u1's address is listed by the local geocoding service and u2's is not, so u2 should get
        // the -120 pair.
        calculateLatLng.runGetLatLngSingleThread(0, 10);
        assertEquals(31.1955, doc("user_lat_lng", "u1").get("Lat"));
        assertEquals(121.4365, doc("user_lat_lng", "u1").get("Lng"));
        assertEquals(-120.0, doc("user_lat_lng", "u2").get("Lat"));
        assertEquals(-120.0, doc("user_lat_lng", "u2").get("Lng"));
    }

    @Test
    void calculateHousePriceTakesTheNearestAndFallsBackTo1000Km() throws Exception {
        index("anjuke_data",
                "a1", "{\"Address\":\"人民广场小区\",\"Location\":\"31.2310,121.4740\",\"HousePrice\":85000}",
                "a2", "{\"Address\":\"徐家汇小区\",\"Location\":\"31.1960,121.4370\",\"HousePrice\":72000}");
        // u1 sits next to a1, u2 carries the -120 marker and should stay unpriced, and u3 lies
        // near Hangzhou, far from both listings.
        index("user_lat_lng",
                "u1", "{\"id\":\"u1\",\"Lat\":31.2304,\"Lng\":121.4737}",
                "u2", "{\"id\":\"u2\",\"Lat\":-120.0,\"Lng\":-120.0}",
                "u3", "{\"id\":\"u3\",\"Lat\":30.259,\"Lng\":120.13}");
        // a record of another index is not priced into user_lat_lng
        index("repurchaseinfo", "u9", "{\"id\":\"u9\",\"Lat\":31.2304,\"Lng\":121.4737}");
        calculateHousePrice.calculateHousePrice();
        Map<String, Object> nearby = doc("user_lat_lng", "u1");
        assertEquals(85000, nearby.get("AnjukeHousePrice"));
        assertEquals("人民广场小区", nearby.get("AnjukeAddress"));
        assertEquals("31.2310", nearby.get("AnjukeLat"));
        // distance is in whole metres: 0.0006° of latitude and 0.0003° of longitude at 31° are
        // about 67 m and 29 m, about 73 m together.
        assertEquals(73, nearby.get("distance"));
        // 杭州: nothing within 10 km, the nearest within 1000 km is 徐家汇
        Map<String, Object> far = doc("user_lat_lng", "u3");
        assertEquals("徐家汇小区", far.get("AnjukeAddress"));
        // 162671 m, about 163 km from a2.
        assertEquals(162671, far.get("distance"));
        assertFalse(doc("user_lat_lng", "u2").containsKey("AnjukeHousePrice"));
        assertFalse(client.exists(new GetRequest("user_lat_lng", "u9"), RequestOptions.DEFAULT));
    }

    @Test
    void calculateHousePriceTagsWritesBandsAndKeepsOtherTags() throws Exception {
        index("anjuke_data",
                "a3", "{\"Address\":\"中关村小区\",\"Location\":\"39.9850,116.3080\",\"HousePrice\":95000}",
                "a4", "{\"Address\":\"回龙观小区\",\"Location\":\"40.0710,116.3360\",\"HousePrice\":45000}");
        // 01 geocodes near a3 and 03 near a4; 02's address is unknown and it already has tags of
        // types 9 and 7; 04 has no address.
        index(MEMBERS,
                "13800000001", "{\"MemUsualAddress\":\"北京市海淀区中关村\"}",
                "13800000002", "{\"MemUsualAddress\":\"火星基地\",\"Tags\":[{\"TagId\":\"901\",\"TagName\":\"重要价值\",\"TagTypeId\":\"9\",\"TagTypeName\":\"RFM用户类型\"},{\"TagTypeId\":\"7\"}]}",
                "13800000003", "{\"MemUsualAddress\":\"北京市昌平区回龙观\",\"Tags\":null}",
                "13800000004", "{}");
        calculateHousePriceTags.runGetHouseTagsMultiThread(2, 10);
        Map<String, Object> expensive = tag("13800000001", "8");
        // a3's 95000 falls in the top band, while a4's 45000 gives 03 the 3万-5万 band.
        assertEquals("8万以上", expensive.get("TagName"));
        // The TagId comes from the type 8 catalogue row of that band.
        assertEquals("806", expensive.get("TagId"));
        assertEquals(39.984, expensive.get("lat"));
        assertEquals("3万-5万", tag("13800000003", "8").get("TagName"));
        Map<String, Object> unknown = tag("13800000002", "8");
        // An address that cannot be located still gets a type 8 tag, with a blank name and the
        // -120 latitude.
        assertEquals("", unknown.get("TagName"));
        assertEquals(-120.0, unknown.get("lat"));
        // Tags of other types survive the rewrite, and the type 7 tag is not duplicated.
        assertEquals("重要价值", tag("13800000002", "9").get("TagName"));
        assertEquals(1, tags("13800000002", "7").size());
        // A member without an address gets no Tags field at all.
        assertNull(doc(MEMBERS, "13800000004").get("Tags"));
        // 17 tasks on a pool of 16: the last starts after others have tagged, and its page stays put
        String[] members = new String[68];
        for (int i = 0; i < 34; i++) {
            members[2 * i] = String.valueOf(13900000000L + i);
            members[2 * i + 1] = "{\"MemUsualAddress\":\"火星基地\"}";
        }
        index(MEMBERS, members);
        calculateHousePriceTags.runGetHouseTagsMultiThread(17, 2);
        for (int i = 0; i < 34; i++) {
            tag(String.valueOf(13900000000L + i), "8");
        }
        // thread 0 takes the empty, refused key: its members stay untagged and the run goes on
        String aks = System.getProperty("baiduMap.ak");
        System.setProperty("baiduMap.ak", ",local-key");
        try {
            // Two fresh members, both with addresses the service knows.
            index(MEMBERS, "13800000001", "{\"MemUsualAddress\":\"北京市海淀区中关村\"}", "13800000002", "{\"MemUsualAddress\":\"北京市昌平区回龙观\"}");
            calculateHousePriceTags.runGetHouseTagsMultiThread(1, 10);
        } finally {
            System.setProperty("baiduMap.ak", aks);
        }
        // 01's lookup was refused, so it keeps no tags, while 02 is still banded.
        assertNull(doc(MEMBERS, "13800000001").get("Tags"));
        assertEquals("3万-5万", tag("13800000002", "8").get("TagName"));
        failsWithoutMembers(() -> calculateHousePriceTags.runGetHouseTagsMultiThread(1, 10));
    }

    @Test
    void calculateRFMTagsWritesTypesAndRepeatBuyerSums() throws Exception {
        orders();
        try (Connection connection = clickhouse.getConnection(); Statement statement = connection.createStatement()) {
            // 05: 130 orders, the latest and largest; 06: one small early order; the medians stay put
            statement.execute("INSERT INTO Orders SELECT concat('E', toString(number)), '13800000005', 50, 0, 1, 10, "
                    + "toDateTime('2020-05-25 10:00:00'), toDateTime('2020-05-25 10:00:00') FROM system.numbers LIMIT 130");
            statement.execute("INSERT INTO Orders VALUES ('F1','13800000006',50,0,1,10,'2020-02-01 10:00:00','2020-02-01 10:00:00')");
        }
        // 01's two monthly repeat-buyer tags: RM 100 and 250, RN 1 and 2, with only 202005 marked
        // as a last-month customer and both marked isBeforeCustomer.
        String repeatTags = "{\"TagName\":\"202004\",\"TagTypeId\":\"10\",\"TagTypeName\":\"复购用户\",\"RM\":100,\"RN\":1,\"isLastMonthCustomer\":\"F\",\"isBeforeCustomer\":\"T\"},"
                + "{\"TagName\":\"202005\",\"TagTypeId\":\"10\",\"TagTypeName\":\"复购用户\",\"RM\":250,\"RN\":2,\"isLastMonthCustomer\":\"T\",\"isBeforeCustomer\":\"T\"}";
        index(MEMBERS,
                "13800000001", "{\"Tags\":[" + repeatTags + "]}",
                "13800000002", "{\"Tags\":[{\"TagName\":\"一般挽留\",\"TagTypeId\":\"9\",\"TagTypeName\":\"RFM用户类型\"},"
                        + "{\"TagName\":\"202005\",\"TagTypeId\":\"10\",\"TagTypeName\":\"复购用户\",\"RM\":80,\"RN\":1,\"isBeforeCustomer\":\"T\"}]}",
                "13800000003", "{}",
                "13800000004", "{\"Tags\":[{\"TagTypeId\":\"7\"}]}",
                "13800000005", "{}",
                "13800000006", "{}");
        // Sets the static nThreads field to 1 by reflection; it keeps that value for later tests
        // in the same JVM.
        ReflectionTestUtils.setField(CalculateRFMTags.class, "nThreads", 1);
        calculateRFMTags.calculateRFMTags();
        // medians: F 1.5, M 365.25; 05, 01 and 02 bought last
        Map<String, Object> rfm = tag("13800000001", "9");
        assertEquals("一般价值", rfm.get("TagName"));
        // F matches 01's three orders in the fixture.
        assertEquals(3.0, rfm.get("F"));
        assertEquals(350.0, rfm.get("M"));
        // The last-month figures come from the one tag with isLastMonthCustomer T (RM 250, RN 2);
        // the before figures sum both tags with isBeforeCustomer T: 100 + 250 = 350 and 1 + 2 = 3.
        assertEquals(250, rfm.get("RM_isLastMonthCustomer"));
        assertEquals(2, rfm.get("RN_isLastMonthCustomer"));
        assertEquals(350, rfm.get("RM_isBeforeCustomer"));
        assertEquals(3, rfm.get("RN_isBeforeCustomer"));
        // The monthly repeat-buyer tags stay in place beside the new type 9 tag.
        assertEquals(2, tags("13800000001", "10").size());
        // 02's old type 9 tag is replaced, not joined, since tag() demands exactly one.
        assertEquals("重要价值", tag("13800000002", "9").get("TagName"));
        assertEquals("重要挽留", tag("13800000003", "9").get("TagName"));
        assertEquals("一般挽留", tag("13800000004", "9").get("TagName"));
        assertEquals(1, tags("13800000004", "7").size());
        // 02 has a single isBeforeCustomer tag, so its sum is that tag's RM, 80.
        assertEquals(80, tag("13800000002", "9").get("RM_isBeforeCustomer"));
        // 05 has 02's type, but neither 02's repeat buyer sums nor a wrapped F
        Map<String, Object> many = tag("13800000005", "9");
        assertEquals("重要价值", many.get("TagName"));
        assertEquals(130.0, many.get("F"));
        assertNull(many.get("RM_isBeforeCustomer"));
        failsWithoutMembers(() -> calculateRFMTags.calculateRFMTags());
    }

    @Test
    @SuppressWarnings("unchecked")
    void getRepurchaseUserByMonthWritesTheMonthsTag() throws Exception {
        orders();
        index(MEMBERS,
                "13800000001", "{\"Tags\":[{\"TagName\":\"202005\",\"TagTypeId\":\"10\",\"TagTypeName\":\"复购用户\",\"RM\":1,\"RN\":1},"
                        + "{\"TagName\":\"重要价值\",\"TagTypeId\":\"9\",\"TagTypeName\":\"RFM用户类型\"},{\"TagTypeId\":\"7\"}]}",
                "13800000002", "{\"Tags\":null}",
                "13800000003", "{\"Tags\":[]}",
                "13800000004", "{}");
        // Runs for May 2020, so the previous month is April.
        calculateRepurchaseUserTags.getRepurchaseUserByMonth("2020-05");
        Map<String, Object> both = tag("13800000001", "10");
        assertEquals("202005", both.get("TagName"));
        // May's counted orders for 01 are O2 200 and O3 50: 250 over 2 orders, replacing the stale
        // tag with RM 1.
        assertEquals(250, both.get("RM"));
        assertEquals(2, both.get("RN"));
        // 01 also bought in April (O1), so it counts both as a last-month and an earlier customer.
        assertEquals("T", both.get("isLastMonthCustomer"));
        assertEquals("T", both.get("isBeforeCustomer"));
        // Split by the fifth order column: O2 has 2 and 200, O3 has 1 and 50, one order each.
        assertEquals(new HashSet<>(Arrays.asList("2/200/1", "1/50/1")), ((List<Map<String, Object>>) both.get("OriginTypeRepur")).stream()
                .map(item -> item.get("OriginType") + "/" + item.get("RM") + "/" + item.get("RN")).collect(Collectors.toSet()));
        assertEquals("重要价值", tag("13800000001", "9").get("TagName"));
        // 02's May order O5 is 80; its only earlier order O4 is from March, not April.
        Map<String, Object> before = tag("13800000002", "10");
        assertEquals(80, before.get("RM"));
        assertEquals("F", before.get("isLastMonthCustomer"));
        assertEquals("T", before.get("isBeforeCustomer"));
        // Only O6's 600 counts for 03, and with no earlier order it is not an earlier customer.
        Map<String, Object> first = tag("13800000003", "10");
        assertEquals(600, first.get("RM"));
        assertEquals("F", first.get("isBeforeCustomer"));
        // 04's only May order is not counted, so it gets no repeat-buyer tag and no Tags field.
        assertNull(doc(MEMBERS, "13800000004").get("Tags"));
        assertEquals(1, tags("13800000001", "7").size());
        failsWithoutMembers(() -> calculateRepurchaseUserTags.getRepurchaseUserByMonth("2020-05"));
    }

    @Test
    void calculationRepurchaseInfoWritesMonthlyAndCumulativeFigures() throws Exception {
        orders();
        // An empty repurchaseinfo index, so only the two calls below can write 202005 and total.
        index("repurchaseinfo");
        List<Integer> before = borrowed();
        calculationRepurchaseInfo.calculationRepurchaseInfoThisMonth("2020-05");
        calculationRepurchaseInfo.calculationRepurchaseInfo();
        // Both calls must give back every pooled Elasticsearch client and ClickHouse connection.
        assertEquals(before, borrowed());
        Map<String, Object> month = doc("repurchaseinfo", "202005");
        // Counted May orders O2 200, O3 50, O5 80 and O6 600 give 930 over 4 orders and 3 members.
        assertEquals(930.0, number(month, "orderMoney"));
        assertEquals(4, number(month, "orderCounts"));
        assertEquals(3, number(month, "orderMember"));
        // Repeat buyers in May are 01 and 02: O2, O3 and O5, 330 in all; of them, only 01 also
        // bought in April (O2 + O3 = 250).
        assertEquals(3, number(month, "repurchaseOrderCounts"));
        assertEquals(330.0, number(month, "repurchaseOrderMoney"));
        assertEquals(2, number(month, "repurchaseOrderMember"));
        assertEquals(2, number(month, "repurchaseOrderCountsLastMonth"));
        assertEquals(250.0, number(month, "repurchaseOrderMoneyLastMonth"));
        assertEquals(1, number(month, "repurchaseOrderMemberLastMonth"));
        // 2 repeat members out of 3 buying members.
        assertEquals(2 / 3.0, number(month, "repurchaseRate"), 1e-9);
        Map<String, Object> total = doc("repurchaseinfo", "total");
        // All counted orders: 100.5 + 200 + 50 + 300 + 80 + 600 + 40 = 1370.5 over 7 orders and
        // members 01 to 04.
        assertEquals(1370.5, number(total, "orderMoney"));
        assertEquals(7, number(total, "orderCounts"));
        assertEquals(4, number(total, "orderMember"));
        assertEquals(5, number(total, "repurchaseOrderCounts"));
        // 01 (350.5 over 3 orders) and 02 (380 over 2) bought more than once: 730.5 over 5 orders,
        // and 2 of 4 members give the 0.5 rate.
        assertEquals(730.5, number(total, "repurchaseOrderMoney"));
        assertEquals(2, number(total, "repurchaseOrderMember"));
        assertEquals(0.5, number(total, "repurchaseRate"), 1e-9);
    }
}
