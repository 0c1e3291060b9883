CREATE TABLE IF NOT EXISTS default.Orders
(
    `OrdersCode` String,
    `AConsigneePhone2` String,
    `OrderStatus` Int32,
    `IsReturn` UInt8,
    `OriginType` Int8,
    `Sum` Float64,
    `OrderTime` DateTime,
    `CreationDate` DateTime
) ENGINE = MergeTree() PARTITION BY toYYYYMM(CreationDate) ORDER BY (CreationDate, OrdersCode)
