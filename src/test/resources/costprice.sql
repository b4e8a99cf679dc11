-- Rows of the CalCostPriceService tests: balances, price schemes, cost records, calc bill rules.
delete from t_org_org;
delete from t_bd_material;
delete from t_cal_costaccount;
delete from t_cal_costelement;
delete from t_cal_costsubelement;
delete from t_bd_period;
delete from t_cal_bal;
delete from t_cal_balance;
delete from t_cal_balance_detail;
delete from t_cal_costpricescheme;
delete from t_cal_costpriceschemeentry;
delete from t_cal_calcostrecord;
delete from t_cal_calcostrecordentry;
delete from t_cal_costrecord_detail;
delete from t_bd_currency;
delete from t_cal_systemctrl;
delete from t_cal_systemctrlentry;
delete from t_meta_entityobject;
delete from t_cal_calbillrule;
delete from t_cal_calbillrulefieldmap;
delete from t_cal_dbparam where fkey = 'new_balance';
insert into t_cal_dbparam (fkey, fvalue) values ('new_balance', 'true');
insert into t_org_org (fid, fnumber, fname) values (1001, 'ORG1', 'Org 1'), (1002, 'ORG2', 'Org 2');
insert into t_bd_material (fid, fnumber, fname) values (501, 'M501', 'Steel'), (502, 'M502', 'Bolt');
insert into t_cal_costaccount (fid, fnumber, fname) values (11, 'CA11', 'Book 11');
insert into t_cal_costelement (fid, fnumber, fname, ftype) values (601, 'E01', 'Material', '1'), (602, 'E02', 'Labour', '2');
insert into t_cal_costsubelement (fid, fnumber, fname, felementid, fisdefault)
  values (701, 'S01', 'Material', 601, '1'), (702, 'S02', 'Labour', 602, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate)
  values (202601, '2026-01', '2026-01', 2026, 1, '2026-01-01', '2026-01-31'), (202602, '2026-02', '2026-02', 2026, 2, '2026-02-01', '2026-02-28'),
         (202603, '2026-03', '2026-03', 2026, 3, '2026-03-01', '2026-03-31');
-- balances: 501 in org 1001 (10 pcs, material 100 + labour 20), 502 in org 1001 (4 pcs, cost -8), 501 in org 1002
-- (2 pcs, 30); the 2026-01 row of 501 closed before 2026-02 (endperiod 202601).
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fperiod, fendperiod, faccounttype, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal) values
  (101, 11, 1001, 2001, 31, 501, 202601, 999999, 'D', 601, 701, 10, 100),
  (102, 11, 1001, 2001, 31, 501, 202601, 999999, 'D', 602, 702, 10, 20),
  (103, 11, 1001, 2001, 31, 502, 202601, 999999, 'D', 601, 701, 4, -8),
  (104, 11, 1002, 2002, 32, 501, 202601, 999999, 'D', 601, 701, 2, 30),
  (105, 11, 1001, 2001, 33, 501, 202512, 202601, 'D', 601, 701, 3, 33),
  (106, 11, 1001, 2001, 34, 502, 202602, 999999, 'D', 601, 701, 1, 5);
-- price schemes: inter-org (G) balance price, then day average; external (W) day average only; a disabled one
insert into t_cal_costpricescheme (fid, fnumber, fname, fpriceobject, fenable) values (1, 'PS01', 'Inter-org', 'G', '1'), (2, 'PS02', 'External', 'W', '1'), (3, 'PS03', 'Old', 'G', '0');
insert into t_cal_costpriceschemeentry (fentryid, fid, fseq, fpricesource) values (11, 1, 1, '1'), (12, 1, 2, '2'), (21, 2, 1, '2'), (31, 3, 1, '2');
-- audited inbound cost records of 2026-03-10 (and one of another day, one outbound); 901 and 902 in yen (0 decimals)
insert into t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) values (2, 'JPY', '日元', 2, 0);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fisvoucher, flocalcurrencyid) values
  (901, 'CR901', 'C', 'im_purinbill', 7001, 1001, 11, 202603, '2026-03-10 09:00:00', 'IN', '0', 2),
  (902, 'CR902', 'C', 'im_purinbill', 7002, 1001, 11, 202603, '2026-03-10 15:00:00', 'IN', '0', 2);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fisvoucher) values
  (903, 'CR903', 'C', 'im_purinbill', 7003, 1001, 11, 202603, '2026-03-11 09:00:00', 'IN', '0'),
  (904, 'CR904', 'C', 'im_saloutbill', 7004, 1001, 11, 202603, '2026-03-10 10:00:00', 'OUT', '0'),
  (905, 'CR905', 'C', 'im_purinbill', 7005, 1001, 11, 202602, '2026-02-10 10:00:00', 'IN', '0'),
  (906, 'CR906', 'C', 'im_purinbill', 7006, 1001, 11, 202603, '2026-03-12 10:00:00', 'IN', '1');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fbizbillentryid) values
  (9011, 901, 1, 501, 10, 110, 70011), (9012, 901, 2, 502, 5, 10, 70012), (9021, 902, 1, 501, 30, 390, 70021),
  (9031, 903, 1, 501, 1, 99, 70031), (9041, 904, 1, 501, 5, 50, 70041), (9051, 905, 1, 501, 2, 20, 70051),
  (9061, 906, 1, 501, 4, 40, 70061);
-- cost account 11 is in period 2026-03
insert into t_cal_systemctrl (fid, forgid) values (1, 1001);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1, 1, 1, 11, 202601, 202603);
-- calc bill rules: purchase inbound -> cost record, sales outbound -> cost record (disabled one left out)
insert into t_meta_entityobject (fid, fnumber, fname) values (1, 'im_purinbill', 'Purchase in'), (2, 'im_saloutbill', 'Sales out'), (3, 'cal_costrecord', 'Cost record');
insert into t_cal_calbillrule (fid, fnumber, fenable, fsourcebillid, fcalbillid) values (1, 'R1', '1', 1, 3), (2, 'R2', '1', 2, 3), (3, 'R3', '0', 2, 3);
insert into t_cal_calbillrulefieldmap (fentryid, fid, fseq, fsourcefield, fcalfield) values
  (11, 1, 1, 'billentry.price', 'entry.unitmaterialcost'), (12, 1, 2, 'billentry.amount', 'entry.materialcost'),
  (21, 2, 1, 'billentry.price', 'entry.unitactualcost'), (22, 2, 2, 'billentry.price', 'entry.unitmaterialcost'),
  (31, 3, 1, 'billentry.cost', 'entry.fee');
