/*
 * Attaches a nearby house price to user location documents: calculateHousePrice reads up to 4000
 * documents from user_lat_lng that have coordinates but no AnjukeHousePrice, and for each asks
 * getAnjukeData for anjuke_data points around it, first within 10 km and then within 1000 km.
 * getAnjukeData returns points nearest first, so the caller takes index 0 and writes its address,
 * price, coordinates and rounded distance back onto the user document. Writes are gathered into
 * bulk update-or-insert requests sent every 2000 hits, with one last request for the remainder.
 */
package com.example.repurchase.calculation;

import com.example.repurchase.utils.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.GeoDistanceSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CalculateHousePrice {

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    /**
     * 根据Lat, Lon获取对于的房价，并写入es
     * @throws Exception
     */
    public void calculateHousePrice() throws Exception {
        // es根据Lat Lng查询数据
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

        // Selects user documents with a Lat above -120 that lack AnjukeHousePrice, so documents
        // priced by an earlier run drop out; only the first 4000 matches are read, with no
        // scrolling, so a larger backlog needs repeated runs, and a document with no price point
        // within 1000 km stays selected.
        sourceBuilder.query(
                QueryBuilders.boolQuery()
                        .must(QueryBuilders.existsQuery("Lat"))
                        .must(QueryBuilders.rangeQuery("Lat").gt(-120))
                        .mustNot(QueryBuilders.existsQuery("AnjukeHousePrice"))
        ).size(4000);

        SearchRequest searchRequest = new SearchRequest("user_lat_lng").source(sourceBuilder);
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        // 步长
        Integer step = 2000;
        // 计数
        Integer num = 0;
        // 写入es
        BulkRequest bulkRequest = new BulkRequest();
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (SearchHit hit : hits) {
            // num counts the hits handled.
            num++;
            // es返回结果
            Map<String, Object> resultSet = hit.getSourceAsMap();
            // 查询安居客10km附近的房价
            List<Map<String, Object>> anjukeData = getAnjukeData(
                    resultSet.get("Lat").toString() + "," +
                            resultSet.get("Lng").toString(),
                    10f,
                    "km"
            );

            // 10km内没有数据则未1000km查询
            if (anjukeData.size() == 0) {
                // The wider search runs only when nothing lies within 10 km; if it is still empty
                // the document gets no update, but num still counts it.
                anjukeData = getAnjukeData(
                        resultSet.get("Lat").toString() + "," +
                                resultSet.get("Lng").toString(),
                        1000f,
                        "km"
                );
            }

            // 将查询后的数据写入es的经纬度索引
            if (anjukeData.size() > 0) {
                // 拿到最小的数据
                Map<String, Object> anjukeDataMin = anjukeData.get(0);
                anjukeDataMin.put("LatLngTime", DateUtils.getCurrentTime());

                // 构造XContentBuilder对象
                XContentBuilder xContentBuilder = XContentFactory.jsonBuilder()
                        .startObject()
                        .field("AnjukeAddress", anjukeDataMin.get("AnjukeAddress"))
                        .field("AnjukeHousePrice", anjukeDataMin.get("AnjukeHousePrice"))
                        .field("AnjukeLat", anjukeDataMin.get("AnjukeLat"))
                        .field("AnjukeLng", anjukeDataMin.get("AnjukeLng"))
                        .field("distance", anjukeDataMin.get("range"))
                        .field("LatLngTime", DateUtils.getCurrentTime())
                        .endObject();
                // 拼上ID
                IndexRequest indexRequest = new IndexRequest("user_lat_lng", resultSet.get("id").toString()).source(
                        xContentBuilder
                );

                // 构造UpdateRequest对象
                UpdateRequest updateRequest = new UpdateRequest("user_lat_lng", resultSet.get("id").toString())
                        .doc(xContentBuilder)
                        .upsert(indexRequest);
                // The update merges the fields into the existing user document, and the upsert
                // supplies the same fields as a new document if the id is absent.
                bulkRequest.add(updateRequest);
            }

            // 每step行BulkInsert一次
            if (num % step == 0) {
                // 判断bulkRequest是否有记录
                if (bulkRequest.numberOfActions() > 0) {
                    // Flushes every step hits.
                    restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
                }
                // Example: 4500 hits flush at num 2000 and 4000, and the final block sends the
                // last 500; with exactly 4000 hits the remainder check fails and nothing is left
                // to send.
                System.out.println("插入了： " + num + " 条数据");
                // 重置bulkRequest
                bulkRequest = new BulkRequest();
            }
        }
        if (num % step != 0){
            // 判断bulkRequest是否有记录
            if (bulkRequest.numberOfActions() > 0){
                restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            }
            System.out.println("总共插入了： " + num + " 条数据");
        }
    }

    /**
     * 获取安居客房价数据
     * @param location 纬度,经度
     * @param range 距离
     * @param unit 单位（米|m|千米|km）
     * @return List[Map[房价坐标，房价地址，安居客多少公里内附近的房价列表]]
     * @throws Exception
     */
    private List<Map<String, Object>> getAnjukeData(String location, Float range, String unit) throws Exception {
        // 安居客小区信息
        List<Map<String, Object>> arrayList = new ArrayList<>();
        // 拆分经纬度
        String[] slocation = location.split(",");
        // The coordinates round-trip through a "lat,lng" string, so they must be plain decimals
        // without commas.
        Double lat = Double.parseDouble(slocation[0]);
        Double lon = Double.parseDouble(slocation[1]);

        // 创建SearchSourceBuilder, 并返回
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Up to 1000 nearby points are fetched, though the caller uses only the first one.
        searchSourceBuilder.from(0).size(1000);

        // Only the units "km" and "m" build a filter; every caller in this class passes "km".
        GeoDistanceQueryBuilder distanceQuery = null;

        if (unit.equals("km")) {
            distanceQuery = QueryBuilders.geoDistanceQuery("Location")
                    //中心点
                    .point(lat, lon)
                    //半径
                    .distance(range, DistanceUnit.KILOMETERS);
        } else if (unit.equals("m")) {
            distanceQuery = QueryBuilders.geoDistanceQuery("Location")
                    //中心点
                    .point(lat, lon)
                    //半径
                    .distance(range, DistanceUnit.METERS);
        }

        // No main query is set, so the distance post filter alone decides which anjuke_data
        // documents match.
        searchSourceBuilder.postFilter(distanceQuery);

        // Sorting ascending by distance from the same point puts the nearest point at index 0 and
        // makes the first sort value its distance.
        GeoDistanceSortBuilder sort = SortBuilders.geoDistanceSort("Location", lat, lon);
        sort.order(SortOrder.ASC);
        sort.point(lat, lon);
        searchSourceBuilder.sort(sort);

        SearchRequest searchRequest = new SearchRequest("anjuke_data").source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);

        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHit = hits.getHits();

        // The took time is converted from milliseconds to seconds for the log line only.
        float userTime = (float) searchResponse.getTook().getMillis() / 1000;
        System.out.println("搜索附近的地址(" + hits.getTotalHits() + "个)," + "耗时(" + userTime + "秒);");

        for (SearchHit hit : searchHit) {
            Map<String, Object> map = new HashMap<>();
            map.put("AnjukeAddress", hit.getSourceAsMap().get("Address"));
            map.put("AnjukeHousePrice", hit.getSourceAsMap().get("HousePrice"));
            // Location is read as a "lat,lng" string, split into latitude at index 0 and longitude
            // at index 1.
            map.put("AnjukeLat", hit.getSourceAsMap().get("Location").toString().split(",")[0]);
            map.put("AnjukeLng", hit.getSourceAsMap().get("Location").toString().split(",")[1]);
            // The geo distance sort value defaults to meters; HALF_DOWN to scale 0 turns 1234.5
            // into 1234 and 1234.6 into 1235, and that whole-meter number becomes the distance
            // field.
            BigDecimal geoDis = new BigDecimal(((Double) hit.getSortValues()[0]).doubleValue());

            map.put("range", geoDis.setScale(0, BigDecimal.ROUND_HALF_DOWN));

            arrayList.add(map);

        }
        return arrayList;
    }
}
