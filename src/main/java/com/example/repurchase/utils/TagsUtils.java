/*
 * Spring component that reads tag definitions from the Tags table over an injected shared JDBC
 * connection and maps a per-square-metre house price to a band name. getTagsById returns all tags
 * of one type keyed by TagName, getHousePriceTags is that lookup for type 8, and getHouseTag
 * yields the band name that callers use as a key into the type 8 map.
 */
package com.example.repurchase.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class TagsUtils {

    /**
     * 共享的SqlServer连接, 只关闭语句和结果集, 不关闭连接
     */
    @Resource(name = "sqlServerConnection")
    private Connection sqlServerConnection;

    /**
     * Columns copied into each tag map; they must match the SELECT list below, since each is read
     * by name.
     */
    private static final String[] TAG_COLUMNS = {"TagId", "TagName", "TagKey", "TagTypeId", "TagTypeName"};

    /**
     * 获取某一类型的全部标签
     * @param tagTypeId 标签类型ID
     * @return 以TagName为键, 值为该标签各字段
     */
    public HashMap<String, Map<String, Object>> getTagsById(String tagTypeId) throws SQLException {
        HashMap<String, Map<String, Object>> tags = new HashMap<>();
        // The type id is bound as a parameter rather than concatenated into the SQL.
        PreparedStatement statement = sqlServerConnection.prepareStatement(
                "SELECT TagId, TagName, TagKey, TagTypeId, TagTypeName FROM Tags WHERE TagTypeId = ?");
        statement.setString(1, tagTypeId);
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            Map<String, Object> tag = new HashMap<>();
            for (String column : TAG_COLUMNS) {
                tag.put(column, resultSet.getString(column));
            }
            // Rows sharing a TagName overwrite each other, so the last one read is kept.
            tags.put(resultSet.getString("TagName"), tag);
        }
        // A null connection makes SqlUtils.close leave the shared connection open for later calls.
        SqlUtils.close(null, statement, resultSet);
        return tags;
    }

    /**
     * 获取用户住房房价标签(类型8)
     */
    public HashMap<String, Map<String, Object>> getHousePriceTags() throws SQLException {
        return getTagsById("8");
    }

    /**
     * 根据每平米房价获取房价档位的标签名
     */
    public String getHouseTag(Integer housePrice) {
        // Bands are half-open with each bound belonging to the higher band: 9999 gives 1万以下, 10000
        // gives 1万-2万, 80000 gives 8万以上. A null price throws on unboxing.
        if (housePrice < 10000) {
            return "1万以下";
        } else if (housePrice < 20000) {
            return "1万-2万";
        } else if (housePrice < 30000) {
            return "2万-3万";
        } else if (housePrice < 50000) {
            return "3万-5万";
        } else if (housePrice < 80000) {
            return "5万-8万";
        }
        return "8万以上";
    }
}
