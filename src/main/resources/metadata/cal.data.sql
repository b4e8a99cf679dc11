-- The app's preset data: the data-check items and check tasks that the services name.
merge into t_cal_datacheck_item (fid, fnumber, fname, fplugin, ftips) key (fid) values
(1700755030392542208, 'CAL_CHECK_ACTCOST', '实际成本一致性', 'kd.fi.cal.business.datacheck.plugin.ActCostIsSameCheckPlugin', '核算成本记录分录的实际成本等于子要素明细实际成本之和。');
merge into t_cal_datacheck_task (fid, fnumber, fname, fpurpose) key (fid) values
(1701567723173311488, 'CAL_TASK_ACTCOST', '实际成本一致性检查', 'E');
merge into t_cal_datacheck_taskentry (fentryid, fid, fseq, fcheckitemid) key (fentryid) values
(1701567723173311489, 1701567723173311488, 1, 1700755030392542208);
