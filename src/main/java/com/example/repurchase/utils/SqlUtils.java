/*
 * Two JDBC helpers: one copies every row of a result set into a list of maps keyed by column
 * label, the other closes a result set, statement and connection, skipping whichever are null.
 */
package com.example.repurchase.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqlUtils {

    /**
     * 将查询结果转换为列表, 每行一个HashMap, 键为列名
     */
    public static List<HashMap<String, Object>> convertSqlResultToHashMap(ResultSet resultSet) throws SQLException {
        List<HashMap<String, Object>> resultList = new ArrayList<>();
        ResultSetMetaData metaData = resultSet.getMetaData();
        // Reads from the cursor's current position to its end; an empty result gives an empty
        // list.
        while (resultSet.next()) {
            HashMap<String, Object> row = new HashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // Labels follow SQL aliases; when two columns share a label, the later column's
                // value wins.
                row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
            }
            resultList.add(row);
        }
        return resultList;
    }

    /**
     * 关闭连接, 为空的跳过
     */
    public static void close(Connection connection, Statement statement, ResultSet resultSet) throws SQLException {
        // Closes in reverse order of creation; if one close throws, the ones after it do not run.
        if (resultSet != null) {
            resultSet.close();
        }
        if (statement != null) {
            statement.close();
        }
        if (connection != null) {
            connection.close();
        }
    }
}
