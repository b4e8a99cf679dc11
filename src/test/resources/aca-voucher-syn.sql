-- cost account 11: records of bills 6001/6002 without voucher, 6003 with an outside voucher (link source E),
-- 6005 with a voucher the module made (source A), 6004 of data type A (never matched); GL vouchers 910, 911
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202603, 2026, 3, '2026-03-01', '2026-03-31');
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbizbillid, fdatatype, fvouchertype, fdischargetype, fisvoucher, fisfivoucher, ffivouchernum, ffivoucherid) values
  (201, 'CR-201', 1, 11, 202603, 6001, 'B', 'A', ' ', '0', '0', ' ', 0),
  (202, 'CR-202', 1, 11, 202603, 6002, 'B', 'A', ' ', '0', '0', ' ', 0),
  (203, 'CR-203', 1, 11, 202603, 6003, 'B', 'A', ' ', '1', '1', 'EX-7', 907),
  (204, 'CR-204', 1, 11, 202603, 6004, 'A', 'A', ' ', '0', '0', ' ', 0),
  (205, 'CR-205', 1, 11, 202603, 6005, 'B', 'A', ' ', '1', '1', 'GL-5', 905);
insert into t_cal_voucher (fid, fcostaccountid, fcalorgid, fcostrecordid, fvouchertype, fyear, fperiod, fperiodid, fvoucherid, fvouchernum, fcreatemode, fvouchersource) values
  (700, 11, 1, 203, 'A', 2026, 3, 202603, 907, 'EX-7', 0, 'E'), (701, 11, 1, 205, 'A', 2026, 3, 202603, 905, 'GL-5', 0, 'A');
insert into t_gl_voucher (fid, fbillno, forgid, fcreatetime, fperiodid) values
  (910, 'EX-10', 1, '2026-03-30 09:00:00', 202603), (911, 'EX-11', 1, '2026-03-30 09:05:00', 202603);
