/*
 * Finds the house price of the listing nearest to a coordinate pair in the anjuke_data
 * Elasticsearch index, within a radius in kilometres. One search combines a geo-distance filter
 * and an ascending geo-distance sort on the Location field, requests one hit and converts its
 * HousePrice to an int.
 */
package com.example.repurchase.utils;

import java.io.IOException;
import java.util.HashMap;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class HouseTagsUtils {

    /**
     * 获取经纬度附近最近的安居客房价
     * @param client es客户端
     * @param latLng 经纬度(lat, lng)
     * @param range 范围, 单位千米
     * @return 最近小区的房价, 范围内没有则为0
     */
    public static Integer getHousePrice(RestHighLevelClient client, HashMap<String, Double> latLng, Double range) throws IOException {
        // Unboxing throws NullPointerException if lat or lng is absent, so a null or empty result
        // from BaiDuMapUnit.getLatLng must not be passed in.
        double lat = latLng.get("lat");
        double lon = latLng.get("lng");
        // 范围内按距离升序, 取最近的一条
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder()
                .postFilter(QueryBuilders.geoDistanceQuery("Location").point(lat, lon).distance(range, DistanceUnit.KILOMETERS))
                .sort(SortBuilders.geoDistanceSort("Location", lat, lon).order(SortOrder.ASC))
                .size(1);
        SearchResponse searchResponse = client.search(new SearchRequest("anjuke_data").source(searchSourceBuilder), RequestOptions.DEFAULT);
        // The loop returns on the first hit, which the ascending sort makes the nearest; with no
        // hit it falls through to 0.
        for (SearchHit hit : searchResponse.getHits()) {
            // Going through toString and Double accepts a number or a numeric string and drops any
            // fraction, so 85000.7 becomes 85000.
            return Double.valueOf(hit.getSourceAsMap().get("HousePrice").toString()).intValue();
        }
        return 0;
    }
}
