-- Profit centers (ProfitCenterServiceTest): an org tree, app parameters, cost accounts with profit centers, settle
-- constants, warehouses, and cost records to reprice
-- org tree (view 15): 101 -> 102 -> 103 (accounting); 201 is accounting itself; 301 has no structure row
insert into t_org_org (fid, fnumber, fname, fisaccounting, fisinventory) values (101, 'D1', '销售一部', '0', '1'), (102, 'B1', '华东事业部', '0', '0'), (103, 'C1', '华东公司', '1', '0'), (201, 'C2', '华南公司', '1', '1'), (301, 'X', '游离组织', '0', '0');
insert into t_org_structure (fid, forgid, fparentid, fviewid) values (1, 101, 102, 15), (2, 102, 103, 15), (3, 103, 0, 15), (4, 201, 0, 15), (5, 101, 201, 16);
-- app parameters: profit centers on for 103, off for 201; profit-center costing on for 103
insert into t_bas_appparam (fappid, fviewtype, forgid, fkey, fvalue) values ('516FBN5F9X3S', '10', 103, 'profitcenter', 'true'), ('516FBN5F9X3S', '10', 201, 'profitcenter', 'false'), ('/KIUHEXROK3D', '10', 103, 'calprofitcenter', 'true'), ('516FBN5F9X3S', '10', 103, 'defprofitcenter', '{"id":501,"number":"PC01","name":{"zh_CN":"华东利润中心","zh_TW":"華東利潤中心"}}');
-- profit centers, their cost accounts (account 13 is not audited), settle constants, warehouses and locations
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fstatus, fenable, faccountcosttype) values (11, 'CA11', '华东账簿', 103, 'C', '1', 'C'), (12, 'CA12', '华南账簿', 201, 'C', '1', 'C'), (13, 'CA13', '研发账簿', 103, 'A', '1', 'C');
insert into t_cal_costaccountpcentry (fentryid, fid, fseq, fprofitcenterid) values (111, 11, 1, 501), (121, 12, 1, 502), (131, 13, 1, 503);
-- direction A = out: pair 501_502 gives storage org and owner; 501 alone gives warehouse and an owner the pair overrides
insert into t_cal_settleconstant (fid, fprofitcenterid, fcprofitcenterid, fdirection, fenable) values (61, 501, 502, 'A', '1'), (62, 501, 0, 'A', '1'), (63, 502, 0, 'B', '1');
insert into t_cal_settleconstantentry (fentryid, fid, fseq, ftargetfieldkey, fconstants) values (611, 61, 1, 'storageorgunit', 201), (612, 61, 2, 'entry.owner', 103), (621, 62, 1, 'entry.warehouse', 901), (622, 62, 2, 'entry.owner', 999), (631, 63, 1, 'entry.owner', 201);
insert into t_bd_warehouse (fid, fnumber, fname, forgid, fisdefault, fislocation) values (901, 'WH01', '华东仓', 103, '1', '0'), (902, 'WH02', '华南仓', 201, '1', '1');
insert into t_bd_location (fid, fnumber, fname, fwarehouseid, fisdefault) values (951, 'L01', '华南一号位', 902, '1'), (952, 'L02', '华南二号位', 902, '0');
-- needs pc-org.sql: calorg 103 has profit centers and profit-center costing on, 201 has profit centers off;
-- here 202 gets profit centers on and profit-center costing off
insert into t_org_org (fid, fnumber, fname, fisaccounting, fisinventory) values (202, 'C3', '西南公司', '1', '0');
insert into t_org_structure (fid, forgid, fparentid, fviewid) values (6, 202, 0, 15);
insert into t_bas_appparam (fappid, fviewtype, forgid, fkey, fvalue) values ('516FBN5F9X3S', '10', 202, 'profitcenter', 'true');
insert into t_bd_profitcenter (fid, fnumber, fname) values (501, 'PC01', '华东利润中心'), (502, 'PC02', '华南利润中心'), (503, 'PC03', '研发利润中心');
insert into t_bd_currency (fid, fnumber, fname, fpriceprecision, famtprecision) values (1, 'CNY', '人民币', 4, 2), (6, 'USD', '美元', 4, 2);
-- USD to CNY in exchange-rate table 1 (the accounts' policy) and in table 2 (cost record 809's own)
insert into t_bd_exrate (fexratetableid, fsourcecurid, ftargetcurid, fexrate, findirectexrate, fisindirect, feffectdate) values (1, 6, 1, 7.1, 0.1408450704, '0', '2026-01-01'), (2, 6, 1, 7.2, 0.1388888889, '0', '2026-01-01');
insert into t_cal_calpolicy (fid, fcurrencyid, fexratetableid) values (71, 1, 1);
-- account 24 has cost type B and is not looked at
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fstatus, fenable, faccountcosttype) values (21, 'CA21', '华东账簿', 103, 71, 'C', '1', 'C'), (22, 'CA22', '华南账簿', 201, 71, 'C', '1', 'A'), (23, 'CA23', '西南账簿', 202, 71, 'C', '1', 'A'), (24, 'CA24', '管理账簿', 103, 71, 'C', '1', 'B');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate) values (4, '202602', '2026年2期', 2026, 2, '2026-02-01', '2026-02-28'), (5, '202603', '2026年3期', 2026, 3, '2026-03-01', '2026-03-31');
insert into t_cal_systemctrl (fid, forgid) values (1, 103);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (11, 1, 1, 21, 4, 5), (12, 1, 2, 22, 4, 5), (13, 1, 3, 23, 4, 5), (14, 1, 4, 24, 4, 5);
-- default material element: sub-element 41 of element 40 (type 1)
insert into t_cal_costelement (fid, fnumber, fname, ftype) values (40, 'CL', '材料', '1');
insert into t_cal_costsubelement (fid, fnumber, fname, felementid, fisdefault) values (41, 'CL01', '直接材料', 40, '1');
insert into t_cad_subelement (fid, fnumber, fname) values (41, 'CL01', '直接材料'), (42, 'RG01', '人工');
-- supplier 1201 is an internal business unit (org 201), 1202 is not
insert into t_bd_supplier (fid, fnumber, fname, finternal_companyid) values (1201, 'S01', '华南公司', 201), (1202, 'S02', '外部供应商', 0);
-- cost records: 801 passes (7001) and is not a profit-center trade (7002); 802 is in a past period; 803 has a voucher;
-- 804 is FIFO; 805 is priced at actual cost; 806 is in org 201 (profit centers off); 807 in org 202 (costing off);
-- 808 is bought from the internal supplier; 809 is priced in USD, with its own exchange-rate table 2
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid, fbookdate, fisvoucher, fisvirtualbill, fdatatype, fcalbilltype, flocalcurrencyid, fexratedate) values
 (801, 'CR801', 'C', 'im_saloutbill', 9001, 103, 21, 5, '2026-03-10', '0', '0', 'A', 'OUT', 1, '2026-03-10'),
 (802, 'CR802', 'C', 'im_saloutbill', 9002, 103, 21, 4, '2026-02-10', '0', '0', 'A', 'OUT', 1, '2026-02-10'),
 (803, 'CR803', 'C', 'im_saloutbill', 9003, 103, 21, 5, '2026-03-11', '1', '0', 'A', 'OUT', 1, '2026-03-11'),
 (804, 'CR804', 'C', 'im_saloutbill', 9004, 103, 21, 5, '2026-03-12', '0', '0', 'A', 'OUT', 1, '2026-03-12'),
 (805, 'CR805', 'C', 'im_saloutbill', 9005, 103, 21, 5, '2026-03-13', '0', '0', 'A', 'OUT', 1, '2026-03-13'),
 (806, 'CR806', 'C', 'im_saloutbill', 9006, 201, 22, 5, '2026-03-14', '0', '0', 'A', 'OUT', 1, '2026-03-14'),
 (807, 'CR807', 'C', 'im_saloutbill', 9007, 202, 23, 5, '2026-03-15', '0', '0', 'A', 'OUT', 1, '2026-03-15'),
 (808, 'CR808', 'C', 'im_purinbill', 9008, 103, 21, 5, '2026-03-16', '0', '0', 'A', 'IN', 1, '2026-03-16'),
 (809, 'CR809', 'C', 'im_saloutbill', 9009, 103, 21, 5, '2026-03-17', '0', '0', 'A', 'OUT', 1, '2026-03-17');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, faccounttype, fprofitcenterid, fcprofitcenterid, fbaseqty, fcalparamstr, fbalancesupplierid, fmaterialcost, factualcost) values
 (8011, 801, 1, 7001, 'A', 501, 502, 3, '0,1,B,SCP,1,,1,,,,,,1,,,', 0, 20, 20),
 (8012, 801, 2, 7002, 'A', 501, 501, 2, '', 0, 10, 10),
 (8021, 802, 1, 7003, 'A', 501, 502, 1, '', 0, 0, 0),
 (8031, 803, 1, 7004, 'A', 501, 502, 1, '', 0, 0, 0),
 (8041, 804, 1, 7005, 'B', 501, 502, 1, '', 0, 0, 0),
 (8051, 805, 1, 7006, 'A', 501, 502, 1, '0,1,B,ACP,1,,1,,,,,,1,,,', 0, 0, 0),
 (8061, 806, 1, 7007, 'A', 501, 502, 1, '', 0, 0, 0),
 (8071, 807, 1, 7008, 'A', 0, 0, 4, '0,1,B,SCP,1,,1,,,,,,1,,,', 0, 8, 8),
 (8081, 808, 1, 7009, 'A', 0, 0, 5, '', 1201, 0, 0),
 (8091, 809, 1, 7010, 'A', 501, 502, 2, '', 0, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, factualcost) values (80111, 8011, 1, 41, 20), (80112, 8011, 2, 42, 5), (80811, 8081, 1, 41, 0);
update t_cal_calcostrecord set fexratetableid = 2 where fid = 809;
