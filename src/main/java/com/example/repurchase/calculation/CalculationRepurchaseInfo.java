/*
 * Computes repurchase figures from the ClickHouse Orders table and stores each result as one
 * document in the Elasticsearch index repurchaseinfo. Both methods count only orders with status
 * 50, 70 or 150, not returned, and whose code does not end in BF; they merge the one-row results
 * of several aggregate queries into a single map, add repurchaseRate and index it under a fixed
 * id, the yyyyMM month for monthly figures and total for cumulative ones, so reruns replace
 * earlier results. Each method borrows a client from ElasticSearchPoolUtil and a JDBC connection
 * from the injected data source and gives both back in finally.
 */
package com.example.repurchase.calculation;

import com.example.repurchase.configuration.ElasticSearchPoolUtil;
import com.example.repurchase.utils.DateUtils;
import com.example.repurchase.utils.SqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.stereotype.Component;

@Component
public class CalculationRepurchaseInfo {

    /**
     * The ClickHouse data source is injected by bean name; each method takes one connection from
     * it.
     */
    @Resource(name = "clickhouseDruidDataSourceMaster")
    private DataSource clickhouseDruidDataSourceMaster;

    /**
     * 计算每个月的复购情况
     * 1、上个月复购率
     * 2、上各月复购订单数
     * 3、上个月复购金额
     * @param yearAndMonth 年月
     */
    public void calculationRepurchaseInfoThisMonth(String yearAndMonth) throws Exception {
        // 1、获取上个月的时间
        String lastYearAndMonth = DateUtils.getOffsetMonth(yearAndMonth, -1);
        // The previous month is derived from the dashed input first; the dashes are then removed
        // so the month compares with toYYYYMM, and this value is concatenated unquoted into the
        // SQL and doubles as the Elasticsearch id.
        yearAndMonth = yearAndMonth.replaceAll("-", "");
        // 2、创建ES, clickhouse 连接
        RestHighLevelClient restHighLevelClient = ElasticSearchPoolUtil.getClient();
        Connection clickhouseClient = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseClient.createStatement();
        try {

            // 3、计算当月订单数据
            ResultSet resultSet = clickhouseStatement.executeQuery(
                    "SELECT " +
                            "sum(Sum) as orderMoney, " +
                            "count(1) as orderCounts, " +  // 用户订单id是唯一的一个人可能下多个单子
                            "COUNT(DISTINCT AConsigneePhone2) as orderMember " +
                    "FROM Orders " + 
                    "where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and toYYYYMM(CreationDate) = "
                            + yearAndMonth
            );
            // An aggregate with no GROUP BY returns exactly one row, so get(0) takes it.
            HashMap<String, Object> resultSetHashMap = SqlUtils.convertSqlResultToHashMap(resultSet).get(0);

            // 4、计算当月复购订单数据
            ResultSet resultSetRepurchaseBefore = clickhouseStatement.executeQuery(
                    "SELECT " +
                            "COUNT(1) as repurchaseOrderCounts, " +
                            "sum(Sum) as repurchaseOrderMoney, " + 
                            "count(DISTINCT AConsigneePhone2) as repurchaseOrderMember " +
                    "from Orders " +
                    "where toYYYYMM(CreationDate) = "
                            + yearAndMonth
                            + " and OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and AConsigneePhone2 GLOBAL in " +
                            "(SELECT " +
                                    "AConsigneePhone2 " +
                            "FROM Orders " +
                            "where toYYYYMM(CreationDate) < "
                            + yearAndMonth
                            + " and OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF');"
            );
            // Repurchase here means this month's qualifying orders from phones that had a
            // qualifying order in any earlier month; GLOBAL IN runs the subquery once and ships
            // its result to every shard.
            HashMap<String, Object> resultSetRepurchaseBeforeHashMap = SqlUtils.convertSqlResultToHashMap(resultSetRepurchaseBefore).get(0);

            // 5、计算当月复购订单数据(上个月的)
            ResultSet resultSetRepurchaseLastMonth = clickhouseStatement.executeQuery(
                    "SELECT " +
                            "COUNT(1) as repurchaseOrderCountsLastMonth, " +
                            "sum(Sum) as repurchaseOrderMoneyLastMonth, "  + 
                            "count(DISTINCT AConsigneePhone2) as repurchaseOrderMemberLastMonth " +
                    "from Orders " +
                    "where toYYYYMM(CreationDate) = "
                            + yearAndMonth
                            + " and OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and AConsigneePhone2 GLOBAL in " +
                                "(SELECT " +
                                    "AConsigneePhone2 " +
                                    "FROM Orders " +
                                    "where toYYYYMM(CreationDate) = "
                                + lastYearAndMonth
                                + " and OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF');"
            );
            // Same as above, but the earlier orders must fall in the previous month only; these
            // LastMonth figures are stored but do not enter the rate.
            HashMap<String, Object> resultSetRepurchaseLastMonthHashMap = SqlUtils.convertSqlResultToHashMap(resultSetRepurchaseLastMonth).get(0);

            // All aliases across the three queries differ, so merging overwrites nothing.
            resultSetRepurchaseBeforeHashMap.forEach((key, value) -> resultSetHashMap.put(key, value));
            // The rate that follows divides repurchaseOrderMember by orderMember, e.g. 30 / 120 =
            // 0.25; adding 0.0 forces floating division, so a month with no members gives NaN
            // instead of an exception.
            resultSetRepurchaseLastMonthHashMap.forEach((key, value) -> resultSetHashMap.put(key, value));

            // 计算复购率
            resultSetHashMap.put("repurchaseRate", (Integer.parseInt(resultSetHashMap.get("repurchaseOrderMember").toString()) + 0.0) / Integer.parseInt(resultSetHashMap.get("orderMember").toString()));

            // 6、写入ES
            // 构建一个IndexRequest
            IndexRequest indexRequest = new IndexRequest("repurchaseinfo").id(yearAndMonth).source(resultSetHashMap);
            // id此处建成yearAndMonth则后续可以做覆盖，无需删除ES数据
            restHighLevelClient.index(indexRequest, RequestOptions.DEFAULT);
        } finally {
            // Connection and statement go to SqlUtils.close and the client back to
            // ElasticSearchPoolUtil even when a query or the index call throws.
            SqlUtils.close(clickhouseClient, clickhouseStatement, null);
            ElasticSearchPoolUtil.returnClient(restHighLevelClient);
        }
    }

    /**
     * 计算累计的复购情况
     */
    public void calculationRepurchaseInfo() throws Exception {
        // 2、创建ES, clickhouse 连接
        RestHighLevelClient restHighLevelClient = ElasticSearchPoolUtil.getClient();
        Connection clickhouseClient = clickhouseDruidDataSourceMaster.getConnection();
        Statement clickhouseStatement = clickhouseClient.createStatement();
        try {
            // 3、计算累计订单数据
            ResultSet resultSet = clickhouseStatement.executeQuery(
                    "SELECT " +
                            "sum(Sum) as orderMoney, " +
                            "count(1) as orderCounts, " +
                            "COUNT(DISTINCT AConsigneePhone2) as orderMember " +
                    "FROM Orders " +
                    "where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF'"
            );
            // Totals over every qualifying order, with no month restriction.
            HashMap<String, Object> resultSetHashMap = SqlUtils.convertSqlResultToHashMap(resultSet).get(0);

            // 4、计算累计复购订单数据(下单超过一次的用户的订单)
            ResultSet resultSetRepurchase = clickhouseStatement.executeQuery(
                    "SELECT " +
                            "COUNT(1) as repurchaseOrderCounts, " +
                            "sum(Sum) as repurchaseOrderMoney, " +
                            "count(DISTINCT AConsigneePhone2) as repurchaseOrderMember " +
                    "from Orders " +
                    "where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' and AConsigneePhone2 GLOBAL in " +
                            "(SELECT " +
                                    "AConsigneePhone2 " +
                            "FROM Orders " +
                            "where OrderStatus in(50,70,150) and IsReturn=0 AND OrdersCode not like '%BF' " +
                            "GROUP BY AConsigneePhone2 HAVING count(1) > 1)"
            );
            // Here repurchase means all orders of phones with more than one qualifying order; e.g.
            // 50 such phones out of 200 members gives a repurchaseRate of 0.25 below.
            SqlUtils.convertSqlResultToHashMap(resultSetRepurchase).get(0).forEach((key, value) -> resultSetHashMap.put(key, value));

            // 计算复购率
            resultSetHashMap.put("repurchaseRate", (Integer.parseInt(resultSetHashMap.get("repurchaseOrderMember").toString()) + 0.0) / Integer.parseInt(resultSetHashMap.get("orderMember").toString()));

            // 5、写入ES, id为total, 重新计算时覆盖
            IndexRequest indexRequest = new IndexRequest("repurchaseinfo").id("total").source(resultSetHashMap);
            // Indexing with an existing id replaces the whole document, so no field from an
            // earlier run survives.
            restHighLevelClient.index(indexRequest, RequestOptions.DEFAULT);
        } finally {
            SqlUtils.close(clickhouseClient, clickhouseStatement, null);
            ElasticSearchPoolUtil.returnClient(restHighLevelClient);
        }
    }
}
