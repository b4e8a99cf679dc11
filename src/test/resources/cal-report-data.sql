insert into t_org_org (fid, fnumber, fname) values (100, 'ORG100', '华东核算组织'), (101, 'ORG101', '华南核算组织');
insert into t_bd_material (fid, fnumber, fname) values (501, 'MAT501', '钢板'), (502, 'MAT502', '螺栓');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fbooktypeid) values (11, 'CA11', '华东成本账簿', 100, 1), (13, 'CA13', '华南成本账簿', 101, 1);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202610, '202610', 2026, 10, '2026-10-01', '2026-10-31'), (202611, '202611', 2026, 11, '2026-11-01', '2026-11-30'), (202612, '202612', 2026, 12, '2026-12-01', '2026-12-31');
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodendqty) values (901, 100, 11, 501, 202609, 202611, 100), (902, 100, 11, 501, 202611, 999999, 80), (903, 100, 11, 502, 202610, 202611, 50), (904, 101, 13, 501, 202611, 999999, 30), (905, 100, 11, 502, 202611, 999999, 55);
insert into t_cal_balance_detail (fentryid, fid, fseq, fsub_periodendactualcost) values (9011, 901, 1, 1000), (9021, 902, 1, 700), (9022, 902, 2, 100), (9031, 903, 1, 250), (9041, 904, 1, 330), (9051, 905, 1, 275);
insert into t_cal_calcostrecord (fid, fbillno, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fbizbillid) values
 (401, 'CR-401', 'IN', 100, 11, 202611, '2026-11-05', 'im_purinbill', 7001),
 (402, 'CR-402', 'OUT', 100, 11, 202611, '2026-11-20', 'im_saloutbill', 7002),
 (403, 'CR-403', 'IN', 100, 11, 202610, '2026-10-10', 'im_purinbill', 7003),
 (404, 'CR-404', 'IN', 101, 13, 202611, '2026-11-25', 'im_purinbill', 7004);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (4011, 401, 1, 501, 40, 400), (4012, 401, 2, 502, 5, 25), (4021, 402, 1, 501, 60, 600), (4031, 403, 1, 502, 50, 250), (4041, 404, 1, 501, 30, 330);
insert into t_cal_costadjustbill (fid, fbillno, fcalorgid, fperiodid) values (601, 'ADJ-601', 100, 202611), (602, 'ADJ-602', 101, 202611);
insert into t_cal_costadjustentry (fentryid, fid, fseq, fadjustamt) values (6011, 601, 1, 12.5), (6012, 601, 2, -2.5), (6021, 602, 1, 7);
