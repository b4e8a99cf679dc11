-- inventory bills for the business and check services (CalBizServiceTest, CalCheckServiceTest)
-- two orgs (owners) with one cost account each, one calorg; periods 2026-11 (closed) and 2026-12 (current)
insert into t_org_org (fid, fnumber, fname) values (1, 'CAL', '核算组织'), (11, 'INV1', '库存组织1'), (12, 'INV2', '库存组织2'), (13, 'INV3', '无账簿组织');
insert into t_bd_material (fid, fnumber, fname) values (501, 'M1', '物料1'), (502, 'M2', '物料2');
insert into t_bd_periodtype (fid, fnumber, fname) values (9, 'PT', '自然月');
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fnumber, fname, fperiodtypeid, fisadjustperiod) values
 (202611, 2026, 11, '2026-11-01', '2026-11-30', '202611', '2026年11期', 9, '0'),
 (202612, 2026, 12, '2026-12-01', '2026-12-31', '202612', '2026年12期', 9, '0');
-- both cost accounts in CNY (2 decimals); the default material sub-element of the cost updater
insert into t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) values (1, 'CNY', '人民币', 4, 2);
insert into t_cal_calpolicy (fid, fcurrencyid) values (51, 1);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fismainaccount, fenable, fstatus) values (101, 'CA1', '账簿1', 1, 51, '1', '1', 'C'), (102, 'CA2', '账簿2', 1, 51, '1', '1', 'C');
insert into t_cal_costelement (fid, fnumber, fname, ftype) values (81, 'E01', '材料', '1');
insert into t_cal_costsubelement (fid, fnumber, fname, felementid, fisdefault) values (773175233367685120, 'M01', '材料', 81, '1');
insert into t_cad_subelement (fid, fnumber, ftype, fsyncflag, fdefaultvalue) values (773175233367685120, 'M01', '001', '1', '1');
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (1, 81, 773175233367685120);
insert into t_cal_accountingsys (fid, fcalorgid) values (301, 1);
insert into t_cal_accountingsysentry (fentryid, fid, fownerid, fcostaccountid) values (3011, 301, 11, 101), (3012, 301, 12, 102);
insert into t_cal_systemctrl (fid, forgid) values (401, 1);
insert into t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (4011, 401, 101, 202611, 202612), (4012, 401, 102, 202611, 202612);
-- purchase-in bills: 1001 (org 11, two entries), 1002 (org 12), 1003 (org 13 has no cost account), 1004 dated in the closed period
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fauditdate) values
 (1001, 'PI-1001', 'C', 11, '2026-12-05', '2026-12-05', '2026-12-05'),
 (1002, 'PI-1002', 'C', 12, '2026-12-06', '2026-12-06', '2026-12-06'),
 (1003, 'PI-1003', 'C', 13, '2026-12-07', '2026-12-07', '2026-12-07'),
 (1004, 'PI-1004', 'C', 11, '2026-11-20', '2026-11-20', '2026-11-20');
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fownertype, fownerid, fqty, fbaseqty, famount) values
 (10011, 1001, 1, 501, 71, 'bos_org', 11, 10, 10, 100),
 (10012, 1001, 2, 502, 71, 'bos_org', 11, 4, 4, 60),
 (10021, 1002, 1, 501, 72, 'bos_org', 12, 5, 5, 55),
 (10031, 1003, 1, 501, 73, 'bos_org', 13, 1, 1, 9),
 (10041, 1004, 1, 502, 71, 'bos_org', 11, 2, 2, 30);
