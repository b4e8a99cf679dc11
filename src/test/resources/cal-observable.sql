insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fstatus) values (11, 'CA11', '账簿11', 101, '1', '1', 'C'), (12, 'CA12', '账簿12', 102, '1', '1', 'C');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202401, '202401', 1, 2024, 1, '2024-01-01', '2024-01-31 23:59:59');
insert into t_cal_task (fid, ftasktype, fstatus, fstarttime, fendtime) values
 (1, 'A', 'A', dateadd('DAY', -2, current_timestamp), dateadd('SECOND', 90, dateadd('DAY', -2, current_timestamp))),
 (2, 'A', 'A', dateadd('DAY', -3, current_timestamp), dateadd('SECOND', 30, dateadd('DAY', -3, current_timestamp))),
 (3, 'A', 'D', dateadd('DAY', -4, current_timestamp), dateadd('SECOND', 60, dateadd('DAY', -4, current_timestamp))),
 (4, 'A', 'B', dateadd('DAY', -1, current_timestamp), null),
 (5, 'A', 'A', dateadd('DAY', -40, current_timestamp), dateadd('DAY', -39, current_timestamp)),
 (6, 'B', 'A', dateadd('DAY', -1, current_timestamp), dateadd('SECOND', 500, dateadd('DAY', -1, current_timestamp)));
insert into t_cal_businesslog (fid, fsuccess, fexetime) values (1, '0', dateadd('DAY', -1, current_timestamp)), (2, '3', dateadd('DAY', -1, current_timestamp)),
 (3, '4', dateadd('DAY', -2, current_timestamp)), (4, '4', dateadd('DAY', -3, current_timestamp)), (5, '1', dateadd('DAY', -1, current_timestamp)), (6, '0', dateadd('DAY', -9, current_timestamp));
insert into t_cal_stdcostdiff (fid, fcostaccountid, fperiodid, fcreatetime) values (31, 11, 202401, dateadd('DAY', -1, current_timestamp)),
 (32, 11, 202401, dateadd('DAY', -2, current_timestamp)), (33, 12, 202401, dateadd('DAY', -5, current_timestamp));
insert into t_cal_stdcostdiffentry (fentryid, fid, fmaterialid) values (311, 31, 501), (312, 31, 502), (321, 32, 501), (331, 33, 502);
insert into t_sca_restore_calcreport (fid, fcostaccountid, fcalcdate, fbilltype, ftype, fusetime) values
 (41, 11, dateadd('DAY', -1, current_timestamp), '2', '4', 10), (42, 11, dateadd('DAY', -2, current_timestamp), '2', '4', 30),
 (43, 12, dateadd('DAY', -3, current_timestamp), '2', '3', 20), (44, 12, dateadd('DAY', -3, current_timestamp), '2', '2', 0),
 (45, 12, dateadd('DAY', -3, current_timestamp), '1', '9', 99);
insert into t_msmod_wf_nlog (fid, fcreatedate, fwftype, ferrortype, fwfmode) values
 (51, dateadd('DAY', -1, current_timestamp), 1001, 'N', 'F'), (52, dateadd('DAY', -1, current_timestamp), 1002, 'N', 'F'),
 (53, dateadd('DAY', -2, current_timestamp), 1001, 'N', 'M'), (54, dateadd('DAY', -2, current_timestamp), 1002, 'E', 'A'),
 (55, dateadd('DAY', -2, current_timestamp), 9999, 'E', 'F');
