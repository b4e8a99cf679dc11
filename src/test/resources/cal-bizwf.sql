-- write-off records and an estimate adjustment over cal-bizbills.sql (CalBizServiceTest)
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizentityobjectid, fbizbillid, fcalorgid, fcostaccountid, fperiodid) values
 (9001, 'PI-1001', 'C', 'im_purinbill', 1001, 1, 101, 202612), (9002, 'PI-1002', 'C', 'im_purinbill', 1002, 1, 102, 202612);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fbizbillentryid) values
 (90011, 9001, 1, 501, 10, 100, 10011), (90012, 9001, 2, 502, 4, 60, 10012), (90021, 9002, 1, 501, 5, 55, 10021);
insert into t_ap_verifyrecord (fid, forgid, fbilldate, fbillid, fbillno, fbilltype, fbillentryid) values
 (3001, 11, '2026-12-10', 1001, 'AP-VR-3001', 'im_purinbill', 10012),
 (3003, 13, '2026-12-10', 1003, 'AP-VR-3003', 'im_purinbill', 10031);
-- an estimate adjustment of PI-1001 after its amount changed to 120
insert into t_ap_busbill (fid, fbillno, forgid, fisadjust, fbookdate, fbizdate) values (5001, 'AP-BUS-5001', 11, '1', '2026-12-12', '2026-12-12');
insert into t_ap_busbillentry (fentryid, fid, fseq, fe_srcbillid) values (50011, 5001, 1, 1001);
update t_im_purinbillentry set famount = 120 where fentryid = 10011;
