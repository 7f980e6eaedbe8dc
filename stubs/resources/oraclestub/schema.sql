-- Stand-in for the Oracle database: the tables that the program's SQL names, the ERP packages'
-- functions as H2 aliases (oraclestub.Packages) and a small sample menu. StubDriver loads it once.
CREATE SCHEMA KK_CONST;
CREATE SCHEMA KK_ST_BARCODE;
CREATE SCHEMA KK_PERMIT;
CREATE SCHEMA KK_COMMON;
CREATE SCHEMA DBMS_RANDOM;
CREATE CONSTANT KK_COMMON.GETTD VALUE TIMESTAMP '4000-01-01 00:00:00';
CREATE ALIAS KK_CONST.GETCONSTN FOR "oraclestub.Packages.getConstN";
CREATE ALIAS KK_ST_BARCODE.SESSIONVARGET FOR "oraclestub.Packages.sessionVarGet";
CREATE ALIAS KK_PERMIT.EXISTSPERMITACCESS FOR "oraclestub.Packages.existsPermitAccess";
CREATE ALIAS DBMS_RANDOM.RANDOM_VALUE FOR "oraclestub.Packages.randomValue";
CREATE ALIAS TO_NUMBER FOR "oraclestub.Packages.toNumber";
CREATE ALIAS T_STR_SEP FOR "oraclestub.Packages.strSep";
CREATE AGGREGATE STRAGG_SEP FOR "oraclestub.Packages$StraggSep";
CREATE SEQUENCE SQ_CIS_TERMINAL;
CREATE SEQUENCE SQ_R_OBJ;

-- the packages' own data: constants, terminal session variables, users' permits
CREATE TABLE STUB_CONSTANTS (NAME VARCHAR(100), VAL NUMBER(20, 6), FD DATE, TD DATE);
CREATE TABLE STUB_SESSION_VARS (R_OBJ_N INTEGER, NAME VARCHAR(30), VAL VARCHAR(4000), PRIMARY KEY (R_OBJ_N, NAME));
CREATE TABLE STUB_PERMIT_GRANTS (EMP_N INTEGER, PERMIT VARCHAR(30), FD DATE, TD DATE);

CREATE TABLE MCIS_NODES (ROWID VARCHAR(36) DEFAULT RANDOM_UUID(), N INTEGER PRIMARY KEY, MSG VARCHAR(4000),
    PROC_NAME VARCHAR(100), ON_BARCODE_PROC VARCHAR(100), PERMIT VARCHAR(30), CIS_COPY_N INTEGER, FD DATE, TD DATE);
CREATE TABLE MCIS_NODES_PATH (ROWID VARCHAR(36) DEFAULT RANDOM_UUID(), N INTEGER PRIMARY KEY, ANODE INTEGER, BNODE INTEGER,
    KEY_CODE VARCHAR(10), ORD INTEGER, MSG VARCHAR(4000), IF_PROC_RET INTEGER, IN_KEY INTEGER, RESET_PROC_N INTEGER,
    CIS_COPY_N INTEGER, FD DATE, TD DATE);
CREATE TABLE MCIS_NODES_ACCESS (MCIS_NODES_N INTEGER, PERMIT VARCHAR(30), SUBMIT_ON_BAR INTEGER, FD DATE, TD DATE);
CREATE TABLE PRM_USERS (N INTEGER PRIMARY KEY, NAME VARCHAR(200), FD DATE, TD DATE);
CREATE TABLE CIS_TERMINAL (N INTEGER PRIMARY KEY, FD DATE, TD DATE, DEVICE_ID VARCHAR(200), CLIENT_ID VARCHAR(200),
    CLIENT_HOST VARCHAR(200), SESSION_DATE DATE);
CREATE TABLE USER_SOURCE (NAME VARCHAR(128), TYPE VARCHAR(12), LINE INTEGER, TEXT VARCHAR(4000));

INSERT INTO STUB_CONSTANTS VALUES ('mcis_nodes.cis_copy_n', 2, DATE '2000-01-01', KK_COMMON.GETTD);
INSERT INTO PRM_USERS VALUES (1001, 'Иванов И.И.', DATE '2000-01-01', KK_COMMON.GETTD),
    (1002, 'Петров П.П.', DATE '2000-01-01', KK_COMMON.GETTD);
INSERT INTO STUB_PERMIT_GRANTS VALUES (1001, 'MCIS_ADMIN', DATE '2000-01-01', KK_COMMON.GETTD);

INSERT INTO MCIS_NODES (N, MSG, PROC_NAME, ON_BARCODE_PROC, PERMIT, CIS_COPY_N, FD, TD) VALUES
    (1, 'Главное меню', NULL, NULL, NULL, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (2, 'Приёмка: отсканируйте товар', 'mcis_recv.scan_item', 'mcis_recv.on_barcode', NULL, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (3, 'Инвентаризация', NULL, NULL, NULL, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (4, 'Администрирование', NULL, NULL, 'MCIS_ADMIN', 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (5, 'Вход по бейджу', NULL, NULL, NULL, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (6, 'Отсканируйте ячейку', 'mcis_inv.scan_cell', 'mcis_inv.on_barcode', NULL, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (7, 'Отсканируйте товар', 'mcis_inv.scan_item', 'mcis_inv.on_barcode', NULL, 2, DATE '2000-01-01', KK_COMMON.GETTD);
INSERT INTO MCIS_NODES_ACCESS VALUES (2, NULL, 0, DATE '2000-01-01', KK_COMMON.GETTD);

INSERT INTO MCIS_NODES_PATH (N, ANODE, BNODE, KEY_CODE, ORD, MSG, IF_PROC_RET, IN_KEY, RESET_PROC_N, CIS_COPY_N, FD, TD) VALUES
    (1, 1, 2, '1', 1, 'Приёмка', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (2, 1, 3, '2', 2, 'Инвентаризация', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (3, 1, 4, '3', 3, 'Администрирование', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (4, 1, 5, NULL, 4, 'Бейдж', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (5, 2, 1, '027', 1, 'Назад', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (6, 3, 6, '1', 1, 'По ячейкам', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (7, 3, 1, '027', 2, 'Назад', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (8, 4, 1, '027', 1, 'Назад', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (9, 5, 4, '3', 1, 'Администрирование', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (10, 5, 1, '027', 2, 'Назад', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (11, 6, 7, NULL, 1, 'Ячейка', 1, 1, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (12, 6, 3, '027', 2, 'Назад', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (13, 7, 7, NULL, 1, 'Товар', 1, 1, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD),
    (14, 7, 6, '027', 2, 'Назад', NULL, 3, 0, 2, DATE '2000-01-01', KK_COMMON.GETTD);

INSERT INTO USER_SOURCE VALUES
    ('MCIS_INV', 'PACKAGE BODY', 1, 'package body mcis_inv is'),
    ('MCIS_INV', 'PACKAGE BODY', 2, 'function scan_cell(PKeyCode in varchar2, PStr in Varchar2) return number is'),
    ('MCIS_INV', 'PACKAGE BODY', 3, '  vMax number := kk_const.getConstV(''mcis_inv.max_cells'', sysdate, 100);'),
    ('MCIS_INV', 'PACKAGE BODY', 4, 'begin'),
    ('MCIS_INV', 'PACKAGE BODY', 5, '  return kk_permit.existsPermitAccess(vEmpN, ''MCIS_INV'', sysdate);'),
    ('MCIS_INV', 'PACKAGE BODY', 6, 'end scan_cell;'),
    ('MCIS_INV', 'PACKAGE BODY', 7, 'function scan_item(PKeyCode in varchar2, PStr in Varchar2) return number is'),
    ('MCIS_INV', 'PACKAGE BODY', 8, 'begin'),
    ('MCIS_INV', 'PACKAGE BODY', 9, '  if PStr is null then'),
    ('MCIS_INV', 'PACKAGE BODY', 10, '    return 0;'),
    ('MCIS_INV', 'PACKAGE BODY', 11, '  end if;'),
    ('MCIS_INV', 'PACKAGE BODY', 12, '  return kk_const.getConstV(''mcis_inv.item_mode'', sysdate, 1);'),
    ('MCIS_INV', 'PACKAGE BODY', 13, 'end scan_item;'),
    ('MCIS_INV', 'PACKAGE BODY', 14, 'end mcis_inv;');
