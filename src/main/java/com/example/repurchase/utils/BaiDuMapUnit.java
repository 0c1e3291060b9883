/*
 * Geocodes an address into a latitude and longitude map by calling an HTTP geocoding service whose
 * base URL and comma-separated keys come from system properties. The single static method picks a
 * key by thread number, sends a GET, parses the JSON body with fastjson and turns its status field
 * into coordinates, the -120 marker pair or an empty map; exceptions inside the request path
 * become a null return.
 */
package com.example.repurchase.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiDuMapUnit {
    private static Logger log = LoggerFactory.getLogger(BaiDuMapUnit.class);

    /**
     * 通过百度地图地理编码接口获取地址的经纬度
     * 服务地址和密钥取自系统属性 baiduMap.url 与 baiduMap.ak(多个密钥以逗号分隔, 按线程号轮流使用)
     * @param address 地址
     * @param threadNum 线程号, 用于选择密钥
     * @return 找到: lat, lng; 地址未找到: lat, lng 均为 -120; 密钥或配额被拒: 空map; 请求失败: null
     */
    public static HashMap<String, Double> getLatLng(String address, Integer threadNum) {
        String[] aks = System.getProperty("baiduMap.ak", "").split(",");
        // Threads with consecutive numbers rotate through the keys: with two keys, thread 2 takes
        // 2 % 2 = 0, the first, and thread 3 takes the second. This runs before the try, so an
        // exception here is thrown rather than turned into null.
        String ak = aks[threadNum % aks.length];
        HashMap<String, Double> latLng = new HashMap<>();
        try {
            // Address and key are URL-encoded as UTF-8, so Chinese addresses and reserved
            // characters survive; without the property the public endpoint written here is used.
            URL url = new URL(System.getProperty("baiduMap.url", "http://api.map.baidu.com/geocoding/v3/")
                    + "?address=" + URLEncoder.encode(address, "UTF-8") + "&output=json&ak=" + URLEncoder.encode(ak, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connect and read are each capped at 10 s; a timeout throws and ends in the null
            // return below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            JSONObject result;
            try (InputStream inputStream = connection.getInputStream()) {
                result = JSON.parseObject(inputStream, JSONObject.class);
            }
            int status = result.getIntValue("status");
            if (status == 0) {
                // A status 0 body without result.location throws here and also yields null.
                JSONObject location = result.getJSONObject("result").getJSONObject("location");
                latLng.put("lat", location.getDouble("lat"));
                latLng.put("lng", location.getDouble("lng"));
            } else if (status == 1) {
                // 地址未找到
                latLng.put("lat", -120.0);
                latLng.put("lng", -120.0);
            } else {
                // Any other status falls through with the map still empty, which callers can tell
                // apart from null.
                log.warn("百度地图返回状态" + status + ": " + result.getString("message"));
            }
        } catch (Exception e) {
            log.warn("百度地图请求失败: " + address, e);
            return null;
        }
        return latLng;
    }
}
