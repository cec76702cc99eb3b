/*
 * Holds one stock-out request as plain mutable state: header values set one by one through
 * setters, and the list of boxes or archives taken out. Nothing here checks or derives a value;
 * callers fill the model and read it back as set.
 */
package kd.eafc.common.model.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stock-out request: the physical archives a borrow application takes out of the store.
 */
public class StorageOutModel {

    private String applyNo;
    /**
     * Ids are primitive longs, so an applicant or organisation that was never set reads as 0, not
     * null.
     */
    private long applicant;
    private long applyOrg;
    private Date applyTime;
    private String type;
    private String carrierType;
    private String manuscript;
    private String giveBack;
    /**
     * Stored as the Date object passed in, so changing that object later also changes what the
     * getter returns.
     */
    private Date giveBackDate;
    private String remark;
    /**
     * Set on its own: this class never sums the items' billAmount into it, so it matches the items
     * only if the caller sets both.
     */
    private int totalAmount;
    /**
     * Starts as an empty list, so getItemList returns null only after setItemList(null).
     */
    private List<StorageOutItemModel> itemList = new ArrayList<>();

    /** Borrow number the stock-out belongs to. */
    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    /** User id of the applicant. */
    public long getApplicant() {
        return applicant;
    }

    public void setApplicant(long applicant) {
        this.applicant = applicant;
    }

    /** Org id of the archive organisation. */
    public long getApplyOrg() {
        return applyOrg;
    }

    public void setApplyOrg(long applyOrg) {
        this.applyOrg = applyOrg;
    }

    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    /** Store type, see FpyStorageInConstant.FpyStoreType. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Carrier type: "2" volumes, "3" files and bills. */
    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getManuscript() {
        return manuscript;
    }

    public void setManuscript(String manuscript) {
        this.manuscript = manuscript;
    }

    public String getGiveBack() {
        return giveBack;
    }

    public void setGiveBack(String giveBack) {
        this.giveBack = giveBack;
    }

    public Date getGiveBackDate() {
        return giveBackDate;
    }

    public void setGiveBackDate(Date giveBackDate) {
        this.giveBackDate = giveBackDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<StorageOutItemModel> getItemList() {
        return itemList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getItemList.
     */
    public void setItemList(List<StorageOutItemModel> itemList) {
        this.itemList = itemList;
    }
}
