insert into t_bd_periodtype (fid, fnumber) values (1, 'M');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
 (202401, '202401', 1, 2024, 1, '2024-01-01', '2024-01-31 23:59:59'),
 (202402, '202402', 1, 2024, 2, '2024-02-01', '2024-02-29 23:59:59'),
 (202403, '202403', 1, 2024, 3, '2024-03-01', '2024-03-31 23:59:59');
insert into t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) values (1, 'CNY', '人民币', 4, 2);
insert into t_cal_calpolicy (fid, fcurrencyid) values (1, 1);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid) values (11, 'CA11', '账簿11', 101, 1), (12, 'CA12', '账簿12', 102, 1), (13, 'CA13', '账簿13', 102, 1);
insert into t_cal_systemctrl (fid, forgid) values (1, 101), (2, 102);
insert into t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fstartperiodid) values (21, 1, 11, 202402), (22, 2, 12, 202402);
insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fstocktypeid, fperiod, fendperiod, fbaseqty_bal, factualcost_bal) values
 (1, 101, 11, 501, 1, 202401, 999999, 10, 100), (2, 102, 12, 502, 1, 202401, 999999, 5, 50);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterialid, fstocktypeid, fperiod, fendperiod, fperiodendqty) values (3, 101, 11, 501, 1, 202401, 999999, 10);
insert into t_cal_eas_imbill (fid, fentryid, fbillno, fcostaccountid, fbizdate, fmaterialid, fbaseqty, factualcost) values
 (9001, 1, 'EAS-IN-001', 11, '2024-01-10', 501, 4, 40), (9001, 2, 'EAS-IN-001', 11, '2024-01-10', 503, 6, 90),
 (9002, 1, 'EAS-IN-002', 12, '2024-01-20', 502, 3, 30), (9003, 1, 'EAS-IN-003', 11, '2024-02-05', 501, 1, 10),
 (9004, 1, 'EAS-IN-004', 13, '2024-01-05', 502, 2, 20);
insert into t_org_org (fid, fnumber, fname) values (101, 'ORG1', '组织1'), (102, 'ORG2', '组织2');
insert into t_bd_material (fid, fnumber, fname) values (501, 'M501', '物料501'), (502, 'M502', '物料502'), (503, 'M503', '物料503');
insert into t_bd_materialcategory (fid, fnumber, fname) values (1, 'C1', '原材料'), (2, 'C2', '半成品');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizbillid, flocalcurrencyid) values
 (801, 'IN-7001', 'C', 101, 11, 202401, '2024-01-15', 7001, 1), (802, 'IN-7002', 'C', 102, 12, 202401, '2024-01-18', 7002, 1);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values
 (811, 801, 1, 501, 10, 100), (812, 801, 2, 503, 30, 300), (821, 802, 1, 502, 5, 50);
insert into t_cal_eas_writeoffrecord (fid, fcostaccountid, fbizbillid, fwriteoffperiodid) values
 (6001, 11, 7001, 202402), (6002, 12, 7002, 202403), (6003, 11, 7999, 202402);
insert into t_cad_costelement (fid, fnumber, fname) values (2001, 'E01', '材料'), (2002, 'E02', '费用');
insert into t_cad_subelement (fid, fnumber, fname) values (3001, 'S01', '运费'), (3002, 'S02', '包装费'), (3003, 'S03', '主材');
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (1, 2001, 3003);
-- the default material sub-element 3003 of element 2001
insert into t_cal_costelement (fid, fnumber, fname, ftype) values (2001, 'E01', '材料', '1');
insert into t_cal_costsubelement (fid, fnumber, fname, felementid, fisdefault) values (3003, 'S03', '主材', 2001, '1');
insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, factualcost) values
 (911, 811, 0, 3001, 5), (912, 812, 0, 3002, 7), (913, 821, 2001, 3003, 50);
insert into t_bd_materialcalinfo (fid, fmaterialid, fcreateorgid, fgroupid) values (401, 501, 101, 2), (402, 502, 102, 2), (403, 503, 101, 2);
