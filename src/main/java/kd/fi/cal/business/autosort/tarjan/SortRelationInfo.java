/*
 * Holds one sorting relation between an outgoing source side (s fields) and an incoming target
 * side (t fields). Each side carries its dimensions, dates, bill references, quantity, cost and
 * component id. It is a plain mutable bean filled through setters. equals and hashCode look only
 * at the two dimension key strings. As a result, relations that differ in sortlistid, groupno,
 * bills or amounts still collapse into one inside a HashSet or HashMap.
 */
package kd.fi.cal.business.autosort.tarjan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * 排序关系：出账侧（s）成本域到入账侧（t）成本域的一条边，带两侧成本记录的维度与金额。
 * 同一对维度键（sdimensionkey、tdimensionkey）只算一条关系
 */
public class SortRelationInfo {

    /**
     * One of only two fields used by equals and hashCode. Changing it after the object is stored
     * in a HashSet or used as a HashMap key leaves the object under the wrong hash.
     */
    private String sdimensionkey;

    /**
     * Same rule as sdimensionkey: it takes part in equality and hashing, so it should not change
     * while the object sits in a hashed collection.
     */
    private String tdimensionkey;

    /**
     * Plain data; it takes no part in equality, so two relations differing only here count as the
     * same relation.
     */
    private long sortlistid;

    /**
     * Like sortlistid, it is ignored by equals and hashCode and defaults to 0 when never set.
     */
    private long groupno;
    /** 出账侧成本账簿 */
    private long sCostaccount;
    /** 出账侧核算组织 */
    private long sCalorg;
    /** 出账侧核算范围 */
    private long sCalrange;
    /** 出账侧物料 */
    private long sMaterial;
    /** 出账侧期间 */
    private long sPeriod;
    /** 出账侧计价方法 */
    private String sAccounttype;
    /** 出账侧分摊依据字段 */
    private String sDividebasis;
    /** 出账侧核算维度字段 */
    private String sCaldimension;
    /** 出账侧分摊依据值 */
    private String sDividebasisval;
    /** 出账侧核算维度值 */
    private String sCaldimensionval;
    /** 出账侧记账日期 */
    private Date sBookdate;
    /** 出账侧审核日期 */
    private Date sAuditdate;
    /** 出账侧业务单据 */
    private long sBizbillid;
    /** 出账侧单据编号 */
    private String sBillno;
    /** 出账侧业务对象 */
    private String sBizentity;
    /** 出账侧库存组织 */
    private long sStorageorgunit;
    /** 出账侧仓库 */
    private long sWarehouse;
    /** 出账侧基本数量 */
    private BigDecimal sBaseqty;
    /** 出账侧实际单位成本 */
    private BigDecimal sUnitactualcost;
    /** 出账侧实际成本 */
    private BigDecimal sActualcost;
    /** 出账侧基本单位 */
    private long sBaseunit;
    /** 出账侧本位币 */
    private long sLocalcurrency;
    /** 出账侧分摊依据 */
    private long sDividebasisid;
    /** 出账侧核算维度 */
    private long sCaldimensionid;
    /** 出账侧强连通分量 */
    private int sSccId;
    /** 入账侧成本账簿 */
    private long tCostaccount;
    /** 入账侧核算组织 */
    private long tCalorg;
    /** 入账侧核算范围 */
    private long tCalrange;
    /** 入账侧物料 */
    private long tMaterial;
    /** 入账侧期间 */
    private long tPeriod;
    /** 入账侧计价方法 */
    private String tAccounttype;
    /** 入账侧分摊依据字段 */
    private String tDividebasis;
    /** 入账侧核算维度字段 */
    private String tCaldimension;
    /** 入账侧分摊依据值 */
    private String tDividebasisval;
    /** 入账侧核算维度值 */
    private String tCaldimensionval;
    /** 入账侧记账日期 */
    private Date tBookdate;
    /** 入账侧审核日期 */
    private Date tAuditdate;
    /** 入账侧业务单据 */
    private long tBizbillid;
    /** 入账侧单据编号 */
    private String tBillno;
    /** 入账侧业务对象 */
    private String tBizentity;
    /** 入账侧库存组织 */
    private long tStorageorgunit;
    /** 入账侧仓库 */
    private long tWarehouse;
    /** 入账侧基本数量 */
    private BigDecimal tBaseqty;
    /** 入账侧实际单位成本 */
    private BigDecimal tUnitactualcost;
    /** 入账侧实际成本 */
    private BigDecimal tActualcost;
    /** 入账侧基本单位 */
    private long tBaseunit;
    /** 入账侧本位币 */
    private long tLocalcurrency;
    /** 入账侧分摊依据 */
    private long tDividebasisid;
    /** 入账侧核算维度 */
    private long tCaldimensionid;
    /** 入账侧强连通分量 */
    private int tSccId;

    /**
     * Returns null until the setter is called. Because equals uses Objects.equals, two relations
     * whose keys are both null on both sides are equal.
     */
    public String getSdimensionkey() {
        return sdimensionkey;
    }

    /**
     * Changes the hash of this object; see the field comment for the rule on hashed collections.
     */
    public void setSdimensionkey(String sdimensionkey) {
        this.sdimensionkey = sdimensionkey;
    }

    /**
     * Returns null until set; null keys compare equal to each other in equals.
     */
    public String getTdimensionkey() {
        return tdimensionkey;
    }

    public void setTdimensionkey(String tdimensionkey) {
        this.tdimensionkey = tdimensionkey;
    }

    /**
     * A long field, so an unset value reads as 0 rather than null.
     */
    public long getSortlistid() {
        return sortlistid;
    }

    public void setSortlistid(long sortlistid) {
        this.sortlistid = sortlistid;
    }

    public long getGroupno() {
        return groupno;
    }

    public void setGroupno(long groupno) {
        this.groupno = groupno;
    }

    /**
     * Every long id on both sides starts at 0, so a never-filled id reads as 0 and cannot be told
     * apart from a stored 0.
     */
    public long getsCostaccount() {
        return sCostaccount;
    }

    public void setsCostaccount(long sCostaccount) {
        this.sCostaccount = sCostaccount;
    }

    public long getsCalorg() {
        return sCalorg;
    }

    public void setsCalorg(long sCalorg) {
        this.sCalorg = sCalorg;
    }

    public long getsCalrange() {
        return sCalrange;
    }

    public void setsCalrange(long sCalrange) {
        this.sCalrange = sCalrange;
    }

    public long getsMaterial() {
        return sMaterial;
    }

    public void setsMaterial(long sMaterial) {
        this.sMaterial = sMaterial;
    }

    /**
     * Holds the value exactly as given; this class does not check it against any period table.
     */
    public long getsPeriod() {
        return sPeriod;
    }

    public void setsPeriod(long sPeriod) {
        this.sPeriod = sPeriod;
    }

    /**
     * String fields such as this one start as null, unlike the long ids, which start at 0.
     */
    public String getsAccounttype() {
        return sAccounttype;
    }

    public void setsAccounttype(String sAccounttype) {
        this.sAccounttype = sAccounttype;
    }

    public String getsDividebasis() {
        return sDividebasis;
    }

    public void setsDividebasis(String sDividebasis) {
        this.sDividebasis = sDividebasis;
    }

    public String getsCaldimension() {
        return sCaldimension;
    }

    public void setsCaldimension(String sCaldimension) {
        this.sCaldimension = sCaldimension;
    }

    public String getsDividebasisval() {
        return sDividebasisval;
    }

    public void setsDividebasisval(String sDividebasisval) {
        this.sDividebasisval = sDividebasisval;
    }

    public String getsCaldimensionval() {
        return sCaldimensionval;
    }

    public void setsCaldimensionval(String sCaldimensionval) {
        this.sCaldimensionval = sCaldimensionval;
    }

    /**
     * Returns the stored Date object itself, so a caller that modifies it also modifies this
     * relation.
     */
    public Date getsBookdate() {
        return sBookdate;
    }

    /**
     * Stores the caller's Date object without copying it; later changes to that object show
     * through the getter.
     */
    public void setsBookdate(Date sBookdate) {
        this.sBookdate = sBookdate;
    }

    public Date getsAuditdate() {
        return sAuditdate;
    }

    public void setsAuditdate(Date sAuditdate) {
        this.sAuditdate = sAuditdate;
    }

    public void setsBizbillid(long sBizbillid) {
        this.sBizbillid = sBizbillid;
    }

    public String getsBillno() {
        return sBillno;
    }

    public void setsBillno(String sBillno) {
        this.sBillno = sBillno;
    }

    public String getsBizentity() {
        return sBizentity;
    }

    public void setsBizentity(String sBizentity) {
        this.sBizentity = sBizentity;
    }

    public long getsStorageorgunit() {
        return sStorageorgunit;
    }

    public void setsStorageorgunit(long sStorageorgunit) {
        this.sStorageorgunit = sStorageorgunit;
    }

    public long getsWarehouse() {
        return sWarehouse;
    }

    public void setsWarehouse(long sWarehouse) {
        this.sWarehouse = sWarehouse;
    }

    /**
     * BigDecimal fields start as null, not zero, so arithmetic on an unset quantity throws
     * NullPointerException.
     */
    public BigDecimal getsBaseqty() {
        return sBaseqty;
    }

    public void setsBaseqty(BigDecimal sBaseqty) {
        this.sBaseqty = sBaseqty;
    }

    /**
     * Returned as stored; this class never derives it from actual cost and base quantity.
     */
    public BigDecimal getsUnitactualcost() {
        return sUnitactualcost;
    }

    public void setsUnitactualcost(BigDecimal sUnitactualcost) {
        this.sUnitactualcost = sUnitactualcost;
    }

    /**
     * May be null if never set; no default of zero is applied.
     */
    public BigDecimal getsActualcost() {
        return sActualcost;
    }

    public void setsActualcost(BigDecimal sActualcost) {
        this.sActualcost = sActualcost;
    }

    public long getsBaseunit() {
        return sBaseunit;
    }

    public void setsBaseunit(long sBaseunit) {
        this.sBaseunit = sBaseunit;
    }

    public long getsLocalcurrency() {
        return sLocalcurrency;
    }

    public void setsLocalcurrency(long sLocalcurrency) {
        this.sLocalcurrency = sLocalcurrency;
    }

    public long getsDividebasisid() {
        return sDividebasisid;
    }

    public void setsDividebasisid(long sDividebasisid) {
        this.sDividebasisid = sDividebasisid;
    }

    public long getsCaldimensionid() {
        return sCaldimensionid;
    }

    public void setsCaldimensionid(long sCaldimensionid) {
        this.sCaldimensionid = sCaldimensionid;
    }

    /**
     * An int that defaults to 0. TarjanSortEngine.getSccOf also returns 0 for a node before solve,
     * and its component ids start at 1, so 0 reads as not yet assigned.
     */
    public int getsSccId() {
        return sSccId;
    }

    /**
     * Nothing here links this value to sSccId on the other side or to any engine state; it is
     * whatever the caller stores.
     */
    public void setsSccId(int sSccId) {
        this.sSccId = sSccId;
    }

    /**
     * The target-side accessors mirror the source side one for one, with the same defaults: 0 for
     * ids, null for strings, dates and amounts.
     */
    public long gettCostaccount() {
        return tCostaccount;
    }

    public void settCostaccount(long tCostaccount) {
        this.tCostaccount = tCostaccount;
    }

    public long gettCalorg() {
        return tCalorg;
    }

    public void settCalorg(long tCalorg) {
        this.tCalorg = tCalorg;
    }

    public long gettCalrange() {
        return tCalrange;
    }

    public void settCalrange(long tCalrange) {
        this.tCalrange = tCalrange;
    }

    public long gettMaterial() {
        return tMaterial;
    }

    public void settMaterial(long tMaterial) {
        this.tMaterial = tMaterial;
    }

    public long gettPeriod() {
        return tPeriod;
    }

    public void settPeriod(long tPeriod) {
        this.tPeriod = tPeriod;
    }

    public String gettAccounttype() {
        return tAccounttype;
    }

    public void settAccounttype(String tAccounttype) {
        this.tAccounttype = tAccounttype;
    }

    public String gettDividebasis() {
        return tDividebasis;
    }

    public void settDividebasis(String tDividebasis) {
        this.tDividebasis = tDividebasis;
    }

    public String gettCaldimension() {
        return tCaldimension;
    }

    public void settCaldimension(String tCaldimension) {
        this.tCaldimension = tCaldimension;
    }

    public String gettDividebasisval() {
        return tDividebasisval;
    }

    public void settDividebasisval(String tDividebasisval) {
        this.tDividebasisval = tDividebasisval;
    }

    public String gettCaldimensionval() {
        return tCaldimensionval;
    }

    public void settCaldimensionval(String tCaldimensionval) {
        this.tCaldimensionval = tCaldimensionval;
    }

    /**
     * Returns the stored Date object itself, not a copy.
     */
    public Date gettBookdate() {
        return tBookdate;
    }

    /**
     * Stores the given Date object without copying it.
     */
    public void settBookdate(Date tBookdate) {
        this.tBookdate = tBookdate;
    }

    public Date gettAuditdate() {
        return tAuditdate;
    }

    public void settAuditdate(Date tAuditdate) {
        this.tAuditdate = tAuditdate;
    }

    public void settBizbillid(long tBizbillid) {
        this.tBizbillid = tBizbillid;
    }

    public String gettBillno() {
        return tBillno;
    }

    public void settBillno(String tBillno) {
        this.tBillno = tBillno;
    }

    public String gettBizentity() {
        return tBizentity;
    }

    public void settBizentity(String tBizentity) {
        this.tBizentity = tBizentity;
    }

    public long gettStorageorgunit() {
        return tStorageorgunit;
    }

    public void settStorageorgunit(long tStorageorgunit) {
        this.tStorageorgunit = tStorageorgunit;
    }

    public long gettWarehouse() {
        return tWarehouse;
    }

    public void settWarehouse(long tWarehouse) {
        this.tWarehouse = tWarehouse;
    }

    /**
     * Starts as null, like sBaseqty; a caller must check before doing arithmetic.
     */
    public BigDecimal gettBaseqty() {
        return tBaseqty;
    }

    public void settBaseqty(BigDecimal tBaseqty) {
        this.tBaseqty = tBaseqty;
    }

    public BigDecimal gettUnitactualcost() {
        return tUnitactualcost;
    }

    public void settUnitactualcost(BigDecimal tUnitactualcost) {
        this.tUnitactualcost = tUnitactualcost;
    }

    /**
     * May be null if never set.
     */
    public BigDecimal gettActualcost() {
        return tActualcost;
    }

    public void settActualcost(BigDecimal tActualcost) {
        this.tActualcost = tActualcost;
    }

    public long gettBaseunit() {
        return tBaseunit;
    }

    public void settBaseunit(long tBaseunit) {
        this.tBaseunit = tBaseunit;
    }

    public long gettLocalcurrency() {
        return tLocalcurrency;
    }

    public void settLocalcurrency(long tLocalcurrency) {
        this.tLocalcurrency = tLocalcurrency;
    }

    public long gettDividebasisid() {
        return tDividebasisid;
    }

    public void settDividebasisid(long tDividebasisid) {
        this.tDividebasisid = tDividebasisid;
    }

    public long gettCaldimensionid() {
        return tCaldimensionid;
    }

    public void settCaldimensionid(long tCaldimensionid) {
        this.tCaldimensionid = tCaldimensionid;
    }

    /**
     * 0 until set, matching the engine's value for an unsolved node.
     */
    public int gettSccId() {
        return tSccId;
    }

    public void settSccId(int tSccId) {
        this.tSccId = tSccId;
    }

    @Override
    public boolean equals(Object o) {
        // A fast path for comparing an object with itself.
        if (this == o) {
            return true;
        }
        // The instanceof check lets a subclass instance with the same two keys equal this one. A
        // null argument fails the check and gives false.
        if (!(o instanceof SortRelationInfo)) {
            return false;
        }
        SortRelationInfo other = (SortRelationInfo) o;
        // Only the two dimension keys are compared. All amounts, dates and component ids are
        // ignored.
        return Objects.equals(sdimensionkey, other.sdimensionkey) && Objects.equals(tdimensionkey, other.tdimensionkey);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, which keeps hashing consistent with equality.
        // Null keys are allowed.
        return Objects.hash(sdimensionkey, tdimensionkey);
    }
}
