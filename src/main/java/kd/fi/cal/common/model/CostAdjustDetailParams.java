/*
 * Holds the parameters of one cost adjustment detail: entry id, cost element, sub-element and
 * adjustment amount, plus thirteen difference amounts used by standard cost difference bills. It
 * has no setters, so its values are fixed at construction. The short constructor leaves every
 * difference amount null. The long one first delegates to the short one and then assigns the
 * differences in parameter order. Being Serializable, it can be passed where objects are
 * serialized.
 */
package kd.fi.cal.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 成本调整明细参数：分录、核算要素、子要素与调整金额（标准成本差异单另带各差异类型金额 diff_g…diff_y）
 */
public class CostAdjustDetailParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entryid;
    /**
     * Typed as Object, so the element id is kept in whatever form the caller passes, without
     * conversion.
     */
    private Object costElementId;
    private Object costSubElementId;
    /**
     * A null adjustment amount is kept as is; nothing here replaces it with zero.
     */
    private BigDecimal adjustAmt;
    /**
     * Every difference amount stays null when the four-argument constructor is used, so readers
     * must handle null.
     */
    private BigDecimal diffG;
    private BigDecimal diffH;
    private BigDecimal diffK;
    private BigDecimal diffP;
    private BigDecimal diffQ;
    private BigDecimal diffR;
    private BigDecimal diffM;
    private BigDecimal diffS;
    private BigDecimal diffT;
    private BigDecimal diffC;
    private BigDecimal diffX;
    private BigDecimal diffW;
    private BigDecimal diffY;

    public CostAdjustDetailParams(Long entryid, Object costElementId, Object costSubElementId, BigDecimal adjustAmt) {
        this.entryid = entryid;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.adjustAmt = adjustAmt;
    }

    /**
     * The thirteen difference arguments are all BigDecimal and positional, in the order G, H, K,
     * P, Q, R, M, S, T, C, X, W, Y, so swapping two of them still compiles.
     */
    public CostAdjustDetailParams(Long entryid, Object costElementId, Object costSubElementId, BigDecimal adjustAmt,
            BigDecimal diffG, BigDecimal diffH, BigDecimal diffK,
            BigDecimal diffP, BigDecimal diffQ, BigDecimal diffR, BigDecimal diffM, BigDecimal diffS,
            BigDecimal diffT, BigDecimal diffC, BigDecimal diffX, BigDecimal diffW, BigDecimal diffY) {
        // Delegating first sets the four core fields exactly as the short constructor does.
        this(entryid, costElementId, costSubElementId, adjustAmt);
        this.diffG = diffG;
        this.diffH = diffH;
        this.diffK = diffK;
        this.diffP = diffP;
        this.diffQ = diffQ;
        this.diffR = diffR;
        this.diffM = diffM;
        this.diffS = diffS;
        this.diffT = diffT;
        this.diffC = diffC;
        this.diffX = diffX;
        this.diffW = diffW;
        this.diffY = diffY;
    }

    public Long getEntryid() {
        return entryid;
    }

    public Object getCostElementId() {
        return costElementId;
    }

    public Object getCostSubElementId() {
        return costSubElementId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public BigDecimal getDiffC() {
        return diffC;
    }

    public BigDecimal getDiffG() {
        return diffG;
    }

    public BigDecimal getDiffH() {
        return diffH;
    }

    public BigDecimal getDiffK() {
        return diffK;
    }

    public BigDecimal getDiffM() {
        return diffM;
    }

    public BigDecimal getDiffP() {
        return diffP;
    }

    public BigDecimal getDiffQ() {
        return diffQ;
    }

    public BigDecimal getDiffR() {
        return diffR;
    }

    public BigDecimal getDiffS() {
        return diffS;
    }

    public BigDecimal getDiffT() {
        return diffT;
    }

    public BigDecimal getDiffW() {
        return diffW;
    }

    public BigDecimal getDiffX() {
        return diffX;
    }

    public BigDecimal getDiffY() {
        return diffY;
    }
}
