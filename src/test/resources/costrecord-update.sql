-- Cost-record cost update and inter-org repricing (CostRecordCostUpdateServiceTest).
-- Cost account 3000000001 in CNY (currency 1, rate table 77, cost by element), current period 2024-03; 3000000002 alike.
insert into t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) values (1, 'CNY', '人民币', 4, 2), (6, 'USD', '美元', 4, 2);
insert into t_cal_calpolicy (fid, fcurrencyid, fexratetableid, fcalbycostelement, fsupporttaxamt) values (501, 1, 77, '1', '0');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, faccountcosttype, fismainaccount) values (3000000001, 'CA01', '主账簿', 100, 501, 'A', '1'), (3000000002, 'CA02', '副账簿', 100, 501, 'A', '0');
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202402, 2024, 2, '2024-02-01', '2024-02-29'), (202403, 2024, 3, '2024-03-01', '2024-03-31');
insert into t_cal_systemctrl (fid, forgid) values (1, 100);
insert into t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (11, 1, 3000000001, 202402, 202403), (12, 1, 3000000002, 202402, 202403);
insert into t_bd_exrate (fexratetableid, fsourcecurid, ftargetcurid, fexrate, findirectexrate, fisindirect, feffectdate) values (77, 6, 1, 7.1, 0.1408, '0', '2024-01-01');
-- Synced sub-elements: material 7000000001 (001, the default) under element 81, fee 7000000002 (002) under 82.
insert into t_cad_costelement (fid, fnumber, fname) values (81, 'E01', '材料'), (82, 'E02', '费用');
insert into t_cad_subelement (fid, fnumber, ftype, fsyncflag, fdefaultvalue) values (7000000001, 'M01', '001', '1', '1'), (7000000002, 'F01', '002', '1', '0');
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (1, 81, 7000000001), (2, 82, 7000000002);
insert into t_cal_costelement (fid, fnumber, ftype) values (81, 'E01', '1');
insert into t_cal_costsubelement (fid, fnumber, felementid, fisdefault) values (7000000001, 'M01', 81, '1');
-- Rule 61: im_purinbill's curamount goes to the cost record's material cost.
insert into t_meta_entityobject (fid, fnumber, fname) values (201, 'im_purinbill', '采购入库单'), (202, 'cal_costrecord', '核算成本记录');
insert into t_cal_calbillrule (fid, fnumber, fenable, fsourcebillid, fcalbillid, fcalbilltype) values (61, 'R01', '1', 201, 202, 'IN');
insert into t_cal_calbillrulefieldmap (fentryid, fid, fsourcefield, fcalfield) values (611, 61, 'curamount', 'materialcost');
insert into t_cal_commonsetting (fid, fpurbiztype) values (1, 'im_purinbill');
insert into t_im_purinbill (fid, fbillno) values (5000000001, 'PI-001'), (5000000002, 'PI-002');
-- Audited inbound purchase records: 41 in USD; 44 in CNY (calculated); 42 with a voucher; 43 of February;
-- 45 real-time FIFO, not calculated; 47 split and written off; 48 a split child of 44's entry.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fperiodid, fbookdate, fdatatype, fisvoucher, fissplit, fissplitcreate, fwriteoffstatus, fwriteofftype, flocalcurrencyid, fcalbilltype, fbizbillid, fbizentityobjectid) values
  (41, 'IN-001', 'C', 3000000001, 100, 202403, '2024-03-05', '', '0', '0', '0', null, null, 6, 'IN', 5000000001, 'im_purinbill'),
  (44, 'IN-004', 'C', 3000000001, 100, 202403, '2024-03-07', '', '0', '0', '0', null, null, 1, 'IN', 5000000001, 'im_purinbill'),
  (42, 'IN-002', 'C', 3000000001, 100, 202403, '2024-03-06', '', '1', '0', '0', null, null, 1, 'IN', 5000000002, 'im_purinbill'),
  (43, 'IN-003', 'C', 3000000001, 100, 202402, '2024-02-10', '', '0', '0', '0', null, null, 1, 'IN', 5000000003, 'im_purinbill'),
  (45, 'IN-005', 'C', 3000000001, 100, 202403, '2024-03-08', '', '0', '0', '0', null, null, 1, 'IN', 5000000005, 'im_purinbill'),
  (47, 'IN-007', 'C', 3000000001, 100, 202403, '2024-03-09', '', '0', '1', '0', 'A', 'B', 1, 'IN', 5000000007, 'im_purinbill'),
  (48, 'IN-004S', 'C', 3000000001, 100, 202403, '2024-03-07', '', '0', '0', '1', null, null, 1, 'IN', 5000000001, 'im_purinbill'),
  (50, 'IN-010', 'C', 3000000002, 100, 202403, '2024-03-05', '', '0', '0', '0', null, null, 1, 'IN', 5000000010, 'im_purinbill');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fbaseqty, fbizbillentryid, faccounttype, fiscalculated, factualcost, funitactualcost, fmaterialcost, ffee, funitfee, fancestorentryid) values
  (411, 41, 1, 900, 3, 4, 5000000011, 'A', '0', 0, 0, 0, 0, 0, 0),
  (441, 44, 1, 901, 3, 2, 5000000014, 'A', '1', 56, 28, 50, 6, 3, 0),
  (421, 42, 1, 900, 3, 2, 5000000021, 'A', '0', 0, 0, 0, 0, 0, 0),
  (431, 43, 1, 900, 3, 5, 5000000031, 'A', '0', 50, 10, 50, 0, 0, 0),
  (451, 45, 1, 902, 3, 1, 5000000051, 'B', '0', 0, 0, 0, 0, 0, 0),
  (471, 47, 1, 902, 3, 1, 5000000071, 'A', '0', 0, 0, 0, 0, 0, 0),
  (481, 48, 1, 901, 3, 1, 5000000014, 'A', '0', 0, 0, 0, 0, 0, 441),
  (501, 50, 1, 910, 3, 1, 5000000101, 'A', '0', 0, 0, 0, 0, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fcostelementid, fcostsubelementid, fmaterialid, fbaseqty, factualcost) values
  (4111, 411, 81, 7000000001, 900, 4, 0), (4411, 441, 81, 7000000001, 901, 2, 50), (4311, 431, 81, 7000000001, 900, 5, 50),
  (4811, 481, 81, 7000000001, 901, 1, 0), (4812, 481, 82, 7000000002, 901, 1, 0), (5011, 501, 81, 7000000001, 910, 1, 0);
