CREATE TABLE IF NOT EXISTS bos_org (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE IF NOT EXISTS bd_accountbookstype (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE IF NOT EXISTS bd_currency (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100));
CREATE TABLE IF NOT EXISTS bd_period (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100),
    periodtype BIGINT, begindate DATE, enddate DATE);
CREATE TABLE IF NOT EXISTS bd_accountview (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100),
    accounttable BIGINT);
CREATE TABLE IF NOT EXISTS gl_accountbook (id BIGINT PRIMARY KEY, org BIGINT, booktype BIGINT, periodtype BIGINT,
    accounttable BIGINT);
CREATE TABLE IF NOT EXISTS gl_accounttablechange (id BIGINT PRIMARY KEY, org BIGINT, booktype BIGINT,
    startperiod BIGINT, accounttable BIGINT);
CREATE TABLE IF NOT EXISTS gl_balance (id BIGINT PRIMARY KEY, org BIGINT, booktype BIGINT, period BIGINT,
    account BIGINT, oporg BIGINT, endlocal DECIMAL(19,2));
CREATE TABLE IF NOT EXISTS gl_voucherentry (id BIGINT PRIMARY KEY, org BIGINT, booktype BIGINT, bizdate DATE,
    account BIGINT, oporg BIGINT, currency BIGINT, amount DECIMAL(19,2), description VARCHAR(255));
CREATE TABLE IF NOT EXISTS ict_verifyscheme (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(100),
    accounts VARCHAR(255));
CREATE TABLE IF NOT EXISTS ict_record (id BIGINT AUTO_INCREMENT PRIMARY KEY, scheme BIGINT, org BIGINT, oporg BIGINT,
    period BIGINT, currency BIGINT, bizdate DATE, amount DECIMAL(19,2), description VARCHAR(255), sourceentry BIGINT,
    groupno BIGINT);
CREATE TABLE IF NOT EXISTS bd_attachment (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), content VARCHAR);
