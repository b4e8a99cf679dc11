-- The app's preset data: the data-check items and check tasks that the services name.
merge into t_cal_datacheck_item (fid, fnumber, fname, fplugin, ftips) key (fid) values
(1700755030392542208, 'CAL_CHECK_ACTCOST', '实际成本一致性', 'kd.fi.cal.business.datacheck.plugin.ActCostIsSameCheckPlugin', '核算成本记录分录的实际成本等于子要素明细实际成本之和。'),
(1700758642074163200, 'CAL_CHECK_GROUP_01', '成本域分组检查一', '', '成本域分组检查一'),
(1700759221307544576, 'CAL_CHECK_GROUP_02', '成本域分组检查二', '', '成本域分组检查二');
merge into t_cal_datacheck_task (fid, fnumber, fname, fpurpose) key (fid) values
(1701567723173311488, 'CAL_TASK_ACTCOST', '实际成本一致性检查', 'E'),
(1700776738197444608, 'CAL_TASK_GROUP', '成本域分组检查', 'E');
merge into t_cal_datacheck_taskentry (fentryid, fid, fseq, fcheckitemid) key (fentryid) values
(1701567723173311489, 1701567723173311488, 1, 1700755030392542208),
(1700776738197444609, 1700776738197444608, 1, 1700758642074163200),
(1700776738197444610, 1700776738197444608, 2, 1700759221307544576);
