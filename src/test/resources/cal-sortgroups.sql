-- group records of the transfers (type 0 out, 1 in); 2005 lies before the current period
insert into t_cal_grouprecord (fid) values (6001), (6002), (6003), (6004), (6005);
insert into t_cal_grouprecordentry (fentryid, fid, ftype, fbizbillid, fcostrecordentryid, fcostaccountid, fperiodid, fmaterialid, fisbeforeperiod) values
 (60011, 6001, 0, 2001, 70111, 101, 202612, 501, '0'), (60012, 6001, 1, 2001, 70121, 102, 202612, 501, '0'),
 (60021, 6002, 0, 2002, 70211, 102, 202612, 501, '0'), (60022, 6002, 1, 2002, 70221, 103, 202612, 501, '0'),
 (60031, 6003, 0, 2003, 70311, 103, 202612, 501, '0'), (60032, 6003, 1, 2003, 70321, 104, 202612, 501, '0'),
 (60041, 6004, 0, 2004, 70411, 104, 202612, 501, '0'), (60042, 6004, 1, 2004, 70421, 103, 202612, 501, '0'),
 (60051, 6005, 0, 2005, 70511, 104, 202611, 501, '1'), (60052, 6005, 1, 2005, 70521, 101, 202611, 501, '1');
