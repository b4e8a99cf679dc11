-- Rows of the CalCostUpdateService tests: two valid orgs of cost type 9001 and their on-hand balances.
delete from t_org_org;
delete from t_cal_costtype;
delete from t_cal_costaccount;
delete from t_cal_costtypeorg;
delete from t_bd_invtype;
delete from t_bd_material;
delete from t_cal_costelement;
delete from t_cal_costsubelement;
delete from t_cal_bal;
delete from t_cal_stdcost;
delete from t_cal_stopsyncsetting;
delete from t_cal_commonsetting;
delete from t_cal_stdcostdiff;
delete from t_cal_stdcostdiffentry;
delete from t_cal_stdcostdiffdetail;
delete from t_cal_costadjustbill;
delete from t_cal_costadjustentry;
delete from t_cal_costadjust_detail;
insert into t_org_org (fid, fnumber, fname) values (1001, 'ORG1', 'Org 1'), (1002, 'ORG2', 'Org 2'), (1003, 'ORG3', 'Org 3');
insert into t_cal_costtype (fid, fnumber, fname) values (9001, 'CT01', 'Standard cost type');
delete from t_bd_currency;
insert into t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) values (1, 'CNY', 'Yuan', 4, 2);
insert into t_cal_costaccount (fid, fnumber, fname, fenablestandardcost, fcalbycostelement, fcurrencyid)
  values (11, 'CA11', 'Book 11', '1', '0', 1), (12, 'CA12', 'Book 12', '0', '0', 1), (13, 'CA13', 'Book 13', '1', '0', 1);
insert into t_cal_costtypeorg (fid, fcosttypeid, fcalorgid, fcostaccountid, fstorageorgunitid, fbizstatus, feffectdate, finvaliddate)
  values (1, 9001, 1001, 11, 0, '1', '2020-01-01', '2099-12-31'), (2, 9001, 1002, 12, 0, '1', '2020-01-01', '2099-12-31'),
         (3, 9001, 1003, 13, 0, '1', '2020-01-01', '2021-01-01');
insert into t_bd_invtype (fid, fnumber, fisforwardamount) values (1, 'normal', '1'), (2, 'consignment', '0');
insert into t_bd_material (fid, fnumber, fname) values (501, 'M501', 'Steel'), (502, 'M502', 'Bolt'), (503, 'M503', 'Nut');
insert into t_cal_costelement (fid, fnumber, fname, ftype) values (601, 'E01', 'Material', '1'), (602, 'E02', 'Labour', '2');
insert into t_cal_costsubelement (fid, fnumber, fname, felementid, fisdefault)
  values (701, 'S01', 'Material', 601, '1'), (702, 'S02', 'Labour', 602, '0');
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fwarehouseid, fmaterialid, flot, finvtypeid, fperiod, fendperiod, faccounttype, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal) values
  (101, 11, 1001, 31, 501, 'L1', 1, 202601, 999999, 'D', 601, 701, 10, 100),
  (102, 11, 1001, 32, 501, 'L2', 1, 202601, 999999, 'D', 601, 701, 5, 50),
  (103, 11, 1001, 31, 502, null, 1, 202601, 999999, 'D', 601, 701, 8, 16),
  (104, 11, 1001, 31, 503, null, 1, 202601, 999999, 'D', 601, 701, 5, 5),
  (105, 11, 1001, 32, 503, null, 1, 202601, 999999, 'D', 601, 701, -5, -5),
  (106, 12, 1002, 33, 501, null, 1, 202601, 999999, 'D', 601, 701, 4, 44),
  (107, 11, 1001, 31, 502, null, 2, 202601, 999999, 'D', 601, 701, 3, 6),
  (108, 11, 1001, 31, 502, null, 1, 202512, 202512, 'D', 601, 701, 7, 14),
  (109, 11, 1001, 31, 502, null, 1, 202601, 999999, 'D', 602, 702, 8, 40),
  (110, 13, 1003, 31, 501, null, 1, 202601, 999999, 'D', 601, 701, 9, 90);
insert into t_cal_stdcost (fid, fcosttypeid, fmaterialid, fprice, feffectivetime) values (801, 9001, 501, 10, '2026-01-01');
delete from t_cal_balance;
delete from t_cal_dbparam where fkey = 'new_balance';
insert into t_cal_dbparam (fkey, fvalue) values ('new_balance', 'true');
