-- orgs: 1001, 1002 accounting orgs; 2001, 2002, 2003 owners
insert into t_org_org (fid, fnumber, fname) values (1001, 'ORG-A', '核算组织A'), (1002, 'ORG-B', '核算组织B'),
  (2001, 'OW-1', '货主一'), (2002, 'OW-2', '货主二'), (2003, 'OW-3', '货主三');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'MONTH', '自然月');
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fnumber, fname, fperiodtypeid, fisadjustperiod) values
  (101, 2026, 1, '2026-01-01', '2026-01-31', '202601', '2026年第1期', 1, '0'),
  (102, 2026, 2, '2026-02-01', '2026-02-28', '202602', '2026年第2期', 1, '0'),
  (103, 2026, 3, '2026-03-01', '2026-03-31', '202603', '2026年第3期', 1, '0'),
  (104, 2026, 4, '2026-04-01', '2026-04-30', '202604', '2026年第4期', 1, '0'),
  (105, 2026, 5, '2026-05-01', '2026-05-31', '202605', '2026年第5期', 1, '0'),
  (106, 2026, 6, '2026-06-01', '2026-06-30', '202606', '2026年第6期', 1, '0');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fbooktypeid, fismainaccount, fenable, fstatus) values
  (11, 'CA-11', '成本账簿11', 1001, 7, '1', '1', 'C'),
  (12, 'CA-12', '成本账簿12', 1002, 7, '1', '1', 'C'),
  (13, 'CA-13', '成本账簿13', 1001, 8, '1', '1', 'C');
insert into t_cal_accountingsys (fid, fcalorgid) values (501, 1001), (502, 1002);
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fownerid, fcostaccountid) values
  (5011, 501, 1, 2001, 11), (5012, 501, 2, 2001, 13), (5013, 501, 3, 2002, 11), (5021, 502, 1, 2002, 12);
insert into t_cal_systemctrl (fid, forgid) values (601, 1001), (602, 1002);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values
  (6011, 601, 1, 11, 101, 103), (6012, 601, 2, 13, 104, 0), (6021, 602, 1, 12, 102, 105);
insert into t_cal_closeaccount (fid, forgid, fownerid, fclosedate, fisleaf) values
  (701, 1001, 2001, '2026-02-28', '1'), (702, 1002, 2002, '2026-04-30', '1'), (703, 1001, 2002, '2026-01-31', '0'),
  (704, 1001, 2003, '2026-03-31', '1');
-- cost records of business bills (needs close.sql first): bill 9001 settled in periods 1 and 2, 9002 in the
-- current period, 9003 on an account without current period, 9005 not audited; 9002 also has a sale-out record
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid) values
  (801, 'CR-801', 'C', 'im_purinbill', 9001, 1001, 11, 101),
  (802, 'CR-802', 'C', 'im_purinbill', 9001, 1001, 11, 102),
  (803, 'CR-803', 'C', 'im_purinbill', 9002, 1001, 11, 103),
  (804, 'CR-804', 'C', 'im_purinbill', 9003, 1001, 13, 102),
  (805, 'CR-805', 'A', 'im_purinbill', 9005, 1001, 11, 101),
  (806, 'CR-806', 'C', 'im_saloutbill', 9002, 1001, 11, 101);
-- settle logs of cost account 11 (needs close.sql first); period 100 comes before the start period 101
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate, fnumber, fname, fperiodtypeid, fisadjustperiod) values
  (100, 2025, 12, '2025-12-01', '2025-12-31', '202512', '2025年第12期', 1, '0'),
  (199, 2025, 13, '2025-12-31', '2025-12-31', '202513', '2025年调整期', 1, '1');
insert into t_cal_task (fid, ftasktype, fstatus, fstarttime, fendtime) values
  (950, 'A', 'C', '2026-04-01 08:00:00', '2026-04-01 08:05:00'),
  (951, 'A', 'B', '2026-04-01 09:00:00', '2026-04-01 09:10:00'),
  (952, 'A', 'A', '2026-05-01 09:00:00', null),
  (953, 'A', 'B', '2026-06-01 09:00:00', '2026-06-01 09:20:00');
insert into t_cal_settlelog (fid, fcostaccountid, fcurrentperiodid, fexpectperiodid, fsettletype, fsuccess, foperationuserid, foperationtime, ftaskid) values
  (900, 11, 102, 103, 'A', '0', 88, '2026-04-01 08:00:00', 950),
  (901, 11, 102, 103, 'A', '1', 88, '2026-04-01 09:00:00', 951),
  (902, 11, 103, 104, 'A', '0', 89, '2026-05-01 09:00:00', 952),
  (903, 11, 104, 105, 'A', '1', 88, '2026-06-01 09:00:00', 953),
  (904, 11, 105, 104, 'B', '1', 88, '2026-06-02 09:00:00', 953);
