-- cost records of transfers for the smart sort (SortServiceTest, SortMsgConsumerTest)
-- smart sort: four cost accounts of calorg 1, current period 2026-12; transfers of material 501
-- chain A(101) -> B(102) -> C(103), loop C(103) -> D(104) -> C(103); one old transfer 2005 (D -> A) before the period
insert into t_org_org (fid, fnumber, fname) values (1, 'CAL', '核算组织');
insert into t_bd_material (fid, fnumber, fname) values (501, 'M1', '物料1');
insert into t_bd_periodtype (fid, fnumber, fname) values (9, 'PT', '自然月');
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fnumber, fname, fperiodtypeid, fisadjustperiod) values
 (202611, 2026, 11, '2026-11-01', '2026-11-30', '202611', '2026年11期', 9, '0'),
 (202612, 2026, 12, '2026-12-01', '2026-12-31', '202612', '2026年12期', 9, '0');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fstatus) values
 (101, 'A', '账簿A', 1, '1', '1', 'C'), (102, 'B', '账簿B', 1, '1', '1', 'C'), (103, 'C', '账簿C', 1, '1', '1', 'C'), (104, 'D', '账簿D', 1, '1', '1', 'C');
insert into t_cal_accountingsys (fid, fcalorgid) values (301, 1);
insert into t_cal_accountingsysentry (fentryid, fid, fownerid, fcostaccountid) values (3011, 301, 11, 101), (3012, 301, 12, 102), (3013, 301, 13, 103), (3014, 301, 14, 104);
insert into t_cal_systemctrl (fid, forgid) values (401, 1);
insert into t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values
 (4011, 401, 101, 202611, 202612), (4012, 401, 102, 202611, 202612), (4013, 401, 103, 202611, 202612), (4014, 401, 104, 202611, 202612);
-- audited cost records of the transfers: an OUT and an IN record per bill
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype) values
 (7011, 'TR-2001', 'C', 'im_transbill', 2001, 1, 101, 202612, '2026-12-02', 'OUT'),
 (7012, 'TR-2001', 'C', 'im_transbill', 2001, 1, 102, 202612, '2026-12-02', 'IN'),
 (7021, 'TR-2002', 'C', 'im_transbill', 2002, 1, 102, 202612, '2026-12-03', 'OUT'),
 (7022, 'TR-2002', 'C', 'im_transbill', 2002, 1, 103, 202612, '2026-12-03', 'IN'),
 (7031, 'TR-2003', 'C', 'im_transbill', 2003, 1, 103, 202612, '2026-12-04', 'OUT'),
 (7032, 'TR-2003', 'C', 'im_transbill', 2003, 1, 104, 202612, '2026-12-04', 'IN'),
 (7041, 'TR-2004', 'C', 'im_transbill', 2004, 1, 104, 202612, '2026-12-05', 'OUT'),
 (7042, 'TR-2004', 'C', 'im_transbill', 2004, 1, 103, 202612, '2026-12-05', 'IN'),
 (7051, 'TR-2005', 'C', 'im_transbill', 2005, 1, 104, 202611, '2026-11-05', 'OUT'),
 (7052, 'TR-2005', 'C', 'im_transbill', 2005, 1, 101, 202611, '2026-11-05', 'IN');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fwarehouseid) values
 (70111, 7011, 1, 501, 5, 50, 10, 71), (70121, 7012, 1, 501, 5, 50, 10, 72),
 (70211, 7021, 1, 501, 3, 30, 10, 72), (70221, 7022, 1, 501, 3, 30, 10, 73),
 (70311, 7031, 1, 501, 2, 20, 10, 73), (70321, 7032, 1, 501, 2, 20, 10, 74),
 (70411, 7041, 1, 501, 1, 10, 10, 74), (70421, 7042, 1, 501, 1, 10, 10, 73),
 (70511, 7051, 1, 501, 1, 10, 10, 74), (70521, 7052, 1, 501, 1, 10, 10, 71);
