/*
 * Spring Boot tests of the helpers and rules the jobs depend on: month offsets, the geocoding
 * client's outcomes against the local service, the price band thresholds checked against the tag
 * catalogue, the catalogue queries, and the job name check in RepurchaseApplication.job. Only
 * TagsUtils is injected, since the other helpers it calls are static.
 */
package com.example.repurchase;

import com.example.repurchase.utils.BaiDuMapUnit;
import com.example.repurchase.utils.DateUtils;
import com.example.repurchase.utils.TagsUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules and error paths that the jobs rest on.
 */
@SpringBootTest
class RulesTest {

    @Autowired
    private TagsUtils tagsUtils;

    @Test
    void offsetMonthCrossesTheYearEnd() {
        // YearMonth rolls the year over in both directions, and offset 0 still turns yyyy-MM into
        // yyyyMM.
        assertEquals("201912", DateUtils.getOffsetMonth("2020-01", -1));
        assertEquals("202001", DateUtils.getOffsetMonth("2019-12", 1));
        assertEquals("202005", DateUtils.getOffsetMonth("2020-05", 0));
    }

    @Test
    void baiduMapAnswers() {
        // Thread 0 takes the first configured key; the expected coordinates are those the local
        // service returns for this address.
        HashMap<String, Double> found = BaiDuMapUnit.getLatLng("北京市朝阳区国贸", 0);
        assertEquals(39.9087, found.get("lat"));
        assertEquals(116.4605, found.get("lng"));
        // An address the service does not list gives status 1 and the -120 pair.
        HashMap<String, Double> notFound = BaiDuMapUnit.getLatLng("火星基地", 1);
        assertEquals(-120.0, notFound.get("lat"));
        assertEquals(-120.0, notFound.get("lng"));
        // Saved so the finally block restores both properties for later tests.
        String aks = System.getProperty("baiduMap.ak");
        String url = System.getProperty("baiduMap.url");
        try {
            // the key is chosen by threadNum modulo the keys' count: thread 2 takes the empty one
            System.setProperty("baiduMap.ak", ",local-key");
            assertTrue(BaiDuMapUnit.getLatLng("北京市朝阳区国贸", 2).isEmpty());
            // Thread 3 gives 3 % 2 = 1, the second key, and gets a normal answer.
            assertEquals(39.9087, BaiDuMapUnit.getLatLng("北京市朝阳区国贸", 3).get("lat"));
            System.setProperty("baiduMap.url", "http://127.0.0.1:1/geocoding/v3/");
            // Nothing is expected to listen on port 1, so the connection fails inside the try and
            // getLatLng returns null.
            assertNull(BaiDuMapUnit.getLatLng("北京市朝阳区国贸", 1));
        } finally {
            System.setProperty("baiduMap.ak", aks);
            System.setProperty("baiduMap.url", url);
        }
    }

    @Test
    void houseTagBandEdgesNameCatalogueTags() throws Exception {
        // Each threshold is checked at its last value below and at itself, and every band name
        // must also be a key of the type 8 catalogue.
        String[][] edges = {{"0", "1万以下"}, {"9999", "1万以下"}, {"10000", "1万-2万"}, {"19999", "1万-2万"},
                {"20000", "2万-3万"}, {"29999", "2万-3万"}, {"30000", "3万-5万"}, {"49999", "3万-5万"},
                {"50000", "5万-8万"}, {"79999", "5万-8万"}, {"80000", "8万以上"}};
        HashMap<String, Map<String, Object>> housePriceTags = tagsUtils.getHousePriceTags();
        for (String[] edge : edges) {
            String band = tagsUtils.getHouseTag(Integer.valueOf(edge[0]));
            assertEquals(edge[1], band, edge[0]);
            // A band missing from the catalogue makes get return null, so this line fails with
            // NullPointerException rather than an assertion message.
            assertEquals("8", housePriceTags.get(band).get("TagTypeId"));
        }
    }

    @Test
    void tagsCatalogueKeysAndFields() throws Exception {
        // Type 9 must hold exactly these eight RFM names.
        assertEquals(new HashSet<>(Arrays.asList("重要价值", "一般价值", "重要发展", "重要保持", "一般发展", "一般保持", "重要挽留", "一般挽留")),
                tagsUtils.getTagsById("9").keySet());
        Map<String, Object> month = tagsUtils.getTagsById("10").get("202005");
        assertEquals("202005", month.get("TagName"));
        assertEquals("复购用户", month.get("TagTypeName"));
        // Each tag map carries exactly the five TAG_COLUMNS.
        assertEquals(new HashSet<>(Arrays.asList("TagId", "TagName", "TagKey", "TagTypeId", "TagTypeName")), month.keySet());
        assertEquals("806", tagsUtils.getHousePriceTags().get("8万以上").get("TagId"));
    }

    @Test
    void startRefusesAMissingOrUnknownJob() {
        // Null is expected for no arguments, for unknown names, and for calculateLatLng with one
        // extra argument; calculationRepurchaseInfo is accepted with or without a month.
        assertNull(RepurchaseApplication.job(new String[0]));
        assertNull(RepurchaseApplication.job(new String[]{"calculateRFM"}));
        assertNull(RepurchaseApplication.job(new String[]{"calculateRepurchaseUserTags"}));
        assertNull(RepurchaseApplication.job(new String[]{"calculateLatLng", "0"}));
        assertNotNull(RepurchaseApplication.job(new String[]{"calculationRepurchaseInfo"}));
        assertNotNull(RepurchaseApplication.job(new String[]{"calculationRepurchaseInfo", "2020-05"}));
    }
}
