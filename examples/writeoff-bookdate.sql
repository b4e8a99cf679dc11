-- Book dates of purchase write-offs: two cost accounts (11, 12), two write-off periods (201, 202).
insert into t_cal_purwriteoff_bookdate (fid, fcostaccountid, fwriteoffperiodid, fbookdate) values
  (1, 11, 201, '2026-03-15 00:00:00'),
  (2, 11, 201, '2026-03-02 00:00:00'),
  (3, 11, 202, '2026-04-20 00:00:00'),
  (4, 12, 201, '2026-03-09 00:00:00'),
  (5, 12, 202, '2026-04-11 00:00:00'),
  (6, 12, 202, '2026-04-03 00:00:00'),
  (7, 13, 201, '2026-03-01 00:00:00');
