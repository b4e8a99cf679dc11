-- cost account 11 (org 1) is in period 202604; 202603 is closed
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', '组织1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (11, 'CA11', '账簿11', 1);
insert into t_bd_period (fid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202603, 2026, 3, '2026-03-01', '2026-03-31'), (202604, 2026, 4, '2026-04-01', '2026-04-30');
insert into t_cal_systemctrl (fid, forgid) values (1, 1);
insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (11, 1, 1, 11, 202603, 202604);
-- cost records: 101/102 of purchase-in 5001 and sales-out 5002; 301/302 written off by AR write-off 30, 303 by 31;
-- 801-804 linked to the vouchers the delete checks look at
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fwriteoffperiodid, fbizbillid, fbizentityobjectid, fdatatype, fvouchertype, fdischargetype, fisvoucher, fisfivoucher, ffivouchernum, ffivoucherid) values
  (101, 'CR-101', 1, 11, 202603, 0, 5001, 'im_purinbill', 'B', 'A', 'A', '0', '0', ' ', 0),
  (102, 'CR-102', 1, 11, 202603, 0, 5002, 'im_saloutbill', 'B', 'A', ' ', '0', '0', ' ', 0),
  (301, 'CR-301', 1, 11, 202603, 0, 7001, 'im_saloutbill', 'B', 'A', ' ', '0', '0', ' ', 0),
  (302, 'CR-302', 1, 11, 202603, 0, 7002, 'im_saloutbill', 'B', 'A', ' ', '0', '0', ' ', 0),
  (303, 'CR-303', 1, 11, 202603, 0, 7003, 'im_saloutbill', 'B', 'A', ' ', '0', '0', ' ', 0),
  (801, 'CR-801', 1, 11, 202603, 0, 0, ' ', 'B', 'A', ' ', '1', '1', 'GL-0940', 940),
  (802, 'CR-802', 1, 11, 202604, 0, 0, ' ', 'B', 'A', ' ', '1', '1', 'GL-0941', 941),
  (803, 'CR-803', 1, 11, 202603, 202604, 0, ' ', 'B', 'A', ' ', '0', '0', ' ', 0),
  (804, 'CR-804', 1, 11, 202604, 202603, 0, ' ', 'B', 'A', ' ', '0', '0', ' ', 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid) values (3011, 301, 1, 30), (3021, 302, 1, 30), (3031, 303, 1, 31);
insert into t_ar_verifyrecord (fid, fverifyrelation) values (30, 'arsalout'), (31, 'arfinar');
insert into t_cal_costadjustbill (fid, fisvoucher, fvouchernum, fvoucherid) values (401, '0', ' ', 0), (501, '0', ' ', 0), (502, '0', ' ', 0);
insert into t_cal_costadjustentry (fentryid, fid, fseq, finvbillid) values (4011, 401, 1, 301);
insert into t_cal_diffgroupbill (fid, fisvoucher, fvouchernum, fvoucherid) values (601, '0', ' ', 0), (602, '0', ' ', 0);
insert into t_cal_stdcostdiff (fid, fisvoucher, fvouchernum, fvoucherid) values (651, '0', ' ', 0), (652, '0', ' ', 0);
-- GL vouchers; 900 was made by "generatevoucher" for the cost records
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fcreatetime, fperiodid) values
  (900, 'GL-0900', 1, 7, '2026-03-31 10:00:00', 202603), (920, 'GL-0920', 1, 7, '2026-03-31 11:00:00', 202603),
  (930, 'GL-0930', 1, 7, '2026-03-31 12:00:00', 202603), (931, 'GL-0931', 1, 7, '2026-03-31 12:05:00', 202603),
  (940, 'GL-0940', 1, 7, null, 202603), (941, 'GL-0941', 1, 7, null, 202604), (942, 'GL-0942', 1, 7, null, 202604),
  (943, 'GL-0943', 1, 7, null, 202603), (944, 'GL-0944', 1, 7, null, 202604), (945, 'GL-0945', 1, 7, null, 202604);
insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid, fbooktypeid, fopr) values (800, 'cal_costrecord_subentity', 101, 900, 1, 7, 'generatevoucher');
-- links: 940/941 type A, 942 made by the system, 943 a temp voucher, 944 discharge, 945 carry-over
insert into t_cal_voucher (fid, fcostaccountid, fcalorgid, fcostrecordid, fvouchertype, fvoucherid, fvouchersource) values
  (1, 11, 1, 801, 'A', 940, 'A'), (2, 11, 1, 802, 'A', 941, 'A'), (3, 11, 1, 802, 'A', 942, 'B'),
  (4, 11, 1, 802, 'B', 943, 'A'), (5, 11, 1, 803, 'C', 944, 'A'), (6, 11, 1, 804, 'D', 945, 'C');
-- temp voucher 960 of purchase-in record 121 (cleared when the bill comes) with its split child 122
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fwriteoffperiodid, fbizbillid, fbizentityobjectid, fdischargetype, fissplitcreate, fisvoucher) values
  (121, 'CR-121', 1, 11, 202603, 202603, 5201, 'im_purinbill', 'A', '0', '0'),
  (122, 'CR-122', 1, 11, 202604, 202604, 5201, 'im_purinbill', 'A', '1', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fancestorbillid) values (1211, 121, 1, 0), (1221, 122, 1, 121);
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fcreatetime, fperiodid) values (960, 'GL-0960', 1, 7, '2026-03-31 10:00:00', 202603);
insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid, fbooktypeid, fopr) values (801, 'cal_costrecord_subentity', 121, 960, 1, 7, 'generatetempvoucher');
-- sales-out 5002 split into 103; sales-out 5003 of cost account 12 (record 104, voucher 901) split into 105
insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbizbillid, fbizentityobjectid, fissplitcreate, fisfivoucher) values
  (103, 'CR-103', 1, 11, 202604, 5002, 'im_saloutbill', '1', '0'), (104, 'CR-104', 1, 12, 202603, 5003, 'im_saloutbill', '0', '0'),
  (105, 'CR-105', 1, 12, 202604, 5003, 'im_saloutbill', '1', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fancestorbillid) values (1021, 102, 1, 0), (1041, 104, 1, 0);
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fcreatetime, fperiodid) values (901, 'GL-0901', 1, 8, '2026-03-31 10:00:00', 202603);
insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid, fbooktypeid, fopr) values (802, 'cal_costrecord_subentity', 104, 901, 1, 8, 'generatevoucher');
