insert into t_org_org (fid, fnumber, fname) values (101, 'ORG1', '组织1'), (102, 'ORG2', '组织2');
insert into t_bd_periodtype (fid, fnumber) values (1, 'M');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
 (202401, '202401', 1, 2024, 1, '2024-01-01', '2024-01-31 23:59:59'), (202402, '202402', 1, 2024, 2, '2024-02-01', '2024-02-29 23:59:59');
insert into t_cal_calpolicy (fid, fperiodtypeid, fstatus, fenable) values (1, 1, 'C', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fstatus, fcalpolicyid) values
 (11, 'CA11', '账簿11', 101, '1', '1', 'C', 1), (12, 'CA12', '账簿12', 102, '1', '1', 'C', 1), (13, 'CA13', '账簿13', 102, '0', '1', 'C', 1);
insert into t_cal_systemctrl (fid, forgid) values (1, 101), (2, 102);
insert into t_cal_systemctrlentry (fentryid, fid, fcostaccountid, fstartperiodid) values (21, 1, 11, 202401), (22, 2, 12, 202402);
insert into t_cal_settlelog (fid, fcostaccountid, fcurrentperiodid, fsettletype, fsuccess) values
 (61, 11, 202401, 'B', '1'), (62, 11, 202401, 'B', '1'), (63, 12, 202402, 'B', '1'), (64, 12, 202401, 'B', '0'), (65, 13, 202401, 'B', '1'), (66, 12, 202401, 'A', '1');
insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid) values
 (71, 101, 11, 202401, '2024-01-10', 'im_saloutbill'), (72, 102, 12, 202401, '2024-01-12', 'im_saloutbill'), (73, 101, 11, 202401, '2024-01-12', 'im_purinbill');
insert into t_cal_calcostrecordentry (fentryid, fid, factualcost) values (711, 71, 500), (712, 71, 230), (721, 72, 100), (731, 73, 999);
insert into t_cal_bal (fid, fcostaccountid, fperiodid, fperiod, factualcost, factualcost_bal) values (81, 11, 202401, 202401, 300, 430), (82, 12, 202401, 202401, 100, 100);
insert into t_gbs_indicatrange (fmetric, fperiod) values ('cal_reverseclosing_m', '2024-01'), ('cal_reverseclosing_y', '2024'),
 ('im_dio_m', '2024-01'), ('cal_periodInformation', '2024-02'), ('cal_reverseclosing_m', '2023-12');
