-- Stand-in for the SQL Server tag catalogue: H2 in MSSQLServer mode runs this script on every new
-- connection (INIT in the JDBC URL), so it must stay safe to run again.
CREATE TABLE IF NOT EXISTS Tags (TagId VARCHAR(20) PRIMARY KEY, TagName VARCHAR(50), TagKey VARCHAR(50), TagTypeId VARCHAR(10), TagTypeName VARCHAR(50));
DELETE FROM Tags;
INSERT INTO Tags VALUES
('801', '1万以下', 'HousePrice_1', '8', '用户住房房价'),
('802', '1万-2万', 'HousePrice_2', '8', '用户住房房价'),
('803', '2万-3万', 'HousePrice_3', '8', '用户住房房价'),
('804', '3万-5万', 'HousePrice_4', '8', '用户住房房价'),
('805', '5万-8万', 'HousePrice_5', '8', '用户住房房价'),
('806', '8万以上', 'HousePrice_6', '8', '用户住房房价'),
('901', '重要价值', 'RFM_7', '9', 'RFM用户类型'),
('902', '一般价值', 'RFM_6', '9', 'RFM用户类型'),
('903', '重要发展', 'RFM_5', '9', 'RFM用户类型'),
('904', '重要保持', 'RFM_3', '9', 'RFM用户类型'),
('905', '一般发展', 'RFM_4', '9', 'RFM用户类型'),
('906', '一般保持', 'RFM_2', '9', 'RFM用户类型'),
('907', '重要挽留', 'RFM_1', '9', 'RFM用户类型'),
('908', '一般挽留', 'RFM_0', '9', 'RFM用户类型');
-- one repeat-buyer tag a month, 2018-01 to 2027-12
INSERT INTO Tags SELECT CAST(10000 + X AS VARCHAR), FORMATDATETIME(DATEADD(MONTH, X, DATE '2018-01-01'), 'yyyyMM'),
    CONCAT('Repurchase_', FORMATDATETIME(DATEADD(MONTH, X, DATE '2018-01-01'), 'yyyyMM')), '10', '复购用户' FROM SYSTEM_RANGE(0, 119);
