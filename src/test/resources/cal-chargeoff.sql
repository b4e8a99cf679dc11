-- write-off records and the cost records they produced (needs close.sql first: cost account 11, current period 103);
-- 3003 wrote off an outsourced completion receipt
insert into t_ap_verifyrecord (fid, forgid, fbilldate, fbillid, fbillno, fbilltype, fbillentryid) values
  (3001, 1001, '2026-03-10', 7001, 'AP-VR-3001', 'im_purinbill', 70011),
  (3002, 1001, '2026-02-10', 7002, 'AP-VR-3002', 'im_purinbill', 70021),
  (3003, 1001, '2026-03-12', 7003, 'AP-VR-3003', 'im_mdc_omcmplinbill', 70031);
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid, fe_billtype, fe_billno) values
  (30011, 3001, 1, 6001, 'ap_finapbill', 'AP-6001'), (30021, 3002, 1, 6002, 'ap_finapbill', 'AP-6002');
insert into t_bd_material (fid, fnumber, fname) values (4001, 'M-1', '物料一'), (4002, 'M-2', '物料二');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fisvoucher, fisfivoucher, ffivouchernum, ffivoucherid, fischargeoff, fischargeoffed) values
  (811, 'CR-811', 'C', 'im_purinbill', 7001, 1001, 11, 103, '2026-03-10', '2026-03-10', '1', '1', 'GL-811', 911, '0', '0'),
  (812, 'CR-812', 'C', 'im_purinbill', 7002, 1001, 11, 102, '2026-02-10', '2026-02-10', '0', '0', ' ', 0, '0', '0'),
  (813, 'CR-813', 'C', 'im_mdc_omcmplinbill', 7003, 1001, 11, 103, '2026-03-12', '2026-03-12', '0', '0', ' ', 0, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid, fmaterialid, fqty, fbaseqty, fmaterialcost, ffee, factualcost, fstandardcost, fmanufacturecost, ftax, flocalamount) values
  (8111, 811, 1, 3001, 4001, 10, 10, 95, 5, 100, 90, 100, 13, 100),
  (8112, 811, 2, 3001, 4002, 2, 4, 38, 2, 40, 0, 0, 0, 0),
  (8121, 812, 1, 3002, 4001, 3, 3, 30, 0, 30, 0, 0, 0, 0),
  (8131, 813, 1, 3003, 4001, 1, 1, 9, 0, 9, 0, 0, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fbaseqty, factualcost) values
  (81111, 8111, 1, 10, 95), (81112, 8111, 2, 10, 5), (81121, 8112, 1, 4, 40), (81211, 8121, 1, 3, 30), (81311, 8131, 1, 1, 9);
