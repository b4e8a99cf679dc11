/*
 * Holds one row of a sort result. It carries the head dimensions (cost account, org, range,
 * material, account type and period), a dimension key, the divide-basis and calculation-dimension
 * names and their values, the group number and the position within that group, the sort list id, a
 * sequence, a loop flag and a map of dimension field values. Apart from getHeadKey and toString,
 * the class is plain state that callers set and read through accessors, and no value is checked.
 */
package kd.fi.cal.mservice.sort;

import java.util.Map;

public class SortResultEntry {

	private long costaccount;
	private long calorg;
	private long calrange;
	private long material;
	private String accounttype;
	private long period;
	private String dimensionKey;

	private String dividebasis;
	private String caldimension;
	private String dividebasisvalue;
	private String caldimensionvalue;
	private long groupno;
	private int groupseq;
	private long sortlistid;
	private int seq;
	private boolean isLoop;
	private Map<String, Object> dimFieldValues;

	// 由账簿、组织、核算范围、物料、账户类型、期间组成的key
	public String getHeadKey() {
		// Example: costaccount 10, calorg 20, calrange 30, material 40, accounttype "A" and period
		// 202101 give "10_20_30_40_A_202101". A null accounttype appears as the text "null", and
		// dimensionKey and the divide-basis and dimension fields play no part in this key.
		return costaccount + "_" + calorg + "_" + calrange + "_" + material + "_" + accounttype + "_" + period;
	}

	public long getCostaccount() {
		return costaccount;
	}

	public void setCostaccount(long costaccount) {
		this.costaccount = costaccount;
	}

	public long getCalorg() {
		return calorg;
	}

	public void setCalorg(long calorg) {
		this.calorg = calorg;
	}

	public long getCalrange() {
		return calrange;
	}

	public void setCalrange(long calrange) {
		this.calrange = calrange;
	}

	public long getMaterial() {
		return material;
	}

	public void setMaterial(long material) {
		this.material = material;
	}

	public String getAccounttype() {
		return accounttype;
	}

	public void setAccounttype(String accounttype) {
		this.accounttype = accounttype;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public String getDimensionKey() {
		return dimensionKey;
	}

	public void setDimensionKey(String dimensionKey) {
		this.dimensionKey = dimensionKey;
	}

	public String getDividebasis() {
		return dividebasis;
	}

	public void setDividebasis(String dividebasis) {
		this.dividebasis = dividebasis;
	}

	public String getCaldimension() {
		return caldimension;
	}

	public void setCaldimension(String caldimension) {
		this.caldimension = caldimension;
	}

	public String getDividebasisvalue() {
		return dividebasisvalue;
	}

	public void setDividebasisvalue(String dividebasisvalue) {
		this.dividebasisvalue = dividebasisvalue;
	}

	public String getCaldimensionvalue() {
		return caldimensionvalue;
	}

	public void setCaldimensionvalue(String caldimensionvalue) {
		this.caldimensionvalue = caldimensionvalue;
	}

	public long getGroupno() {
		return groupno;
	}

	public void setGroupno(long groupno) {
		this.groupno = groupno;
	}

	public int getGroupseq() {
		return groupseq;
	}

	public void setGroupseq(int groupseq) {
		this.groupseq = groupseq;
	}

	public long getSortlistid() {
		return sortlistid;
	}

	public void setSortlistid(long sortlistid) {
		this.sortlistid = sortlistid;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public boolean isLoop() {
		return isLoop;
	}

	public void setLoop(boolean loop) {
		isLoop = loop;
	}

	public Map<String, Object> getDimFieldValues() {
		return dimFieldValues;
	}

	/**
	 * Stores the caller's map reference itself, so later changes made by the caller show through
	 * this entry.
	 */
	public void setDimFieldValues(Map<String, Object> dimFieldValues) {
		this.dimFieldValues = dimFieldValues;
	}

	@Override
	public String toString() {
		// Prints the dimension key, the derived head key and the grouping and sequence fields. The
		// divide-basis, calculation-dimension and dimFieldValues fields are left out.
		return "SortResultEntry{" +
				"dimensionKey='" + dimensionKey + '\'' +
				", headKey='" + getHeadKey() + '\'' +
				", groupno=" + groupno +
				", groupseq=" + groupseq +
				", sortlistid=" + sortlistid +
				", seq=" + seq +
				", isLoop=" + isLoop +
				'}';
	}
}
