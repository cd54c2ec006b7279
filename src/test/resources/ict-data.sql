INSERT INTO bos_org VALUES (1, 'A001', '甲公司'), (2, 'B001', '乙公司'), (3, 'C001', '丙公司'), (4, 'D001', '丁公司');
INSERT INTO bd_accountbookstype VALUES (1, '01', '主账簿');
INSERT INTO bd_currency VALUES (1, 'CNY', '人民币');
INSERT INTO bd_period VALUES (11, '202401', '2024年1月', 1, '2024-01-01', '2024-01-31'),
    (12, '202402', '2024年2月', 1, '2024-02-01', '2024-02-29');
INSERT INTO bd_accountview VALUES (1001, '1122', '应收账款', 100), (1002, '2202', '应付账款', 100),
    (2001, '1122', '应收账款', 200);
INSERT INTO gl_accountbook VALUES (1, 1, 1, 1, 100), (2, 2, 1, 1, 100), (3, 3, 1, 1, 100);
INSERT INTO gl_accounttablechange VALUES (1, 1, 1, 12, 200);
INSERT INTO gl_balance VALUES (1, 1, 1, 11, 1001, 2, 1000), (2, 2, 1, 11, 1002, 1, -900),
    (3, 1, 1, 11, 1001, 3, 500), (4, 3, 1, 11, 1002, 1, -500), (5, 1, 1, 12, 2001, 2, 300);
INSERT INTO gl_voucherentry VALUES (1, 1, 1, '2024-01-10', 1001, 2, 1, 1000, '销售'),
    (2, 2, 1, '2024-01-12', 1002, 1, 1, -1000, '采购'), (3, 1, 1, '2024-01-15', 1001, NULL, 1, 80, '无往来');
INSERT INTO ict_verifyscheme VALUES (1, 'S01', '往来对账', '1122,2202');
INSERT INTO ict_record (id, scheme, org, oporg, period, currency, bizdate, amount, description, groupno) VALUES
    (101, 1, 1, 2, 11, 1, '2024-01-10', 1000, '销售', NULL), (102, 1, 2, 1, 11, 1, '2024-01-12', -1000, '采购', NULL),
    (103, 1, 1, 3, 11, 1, '2024-01-20', 300, '服务', NULL), (104, 1, 3, 1, 11, 1, '2024-01-21', -200, '服务', NULL),
    (105, 1, 1, 2, 11, 1, '2024-01-25', 70, '已勾稽', 105);
