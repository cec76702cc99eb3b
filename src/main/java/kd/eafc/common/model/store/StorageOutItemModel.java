package kd.eafc.common.model.store;

/**
 * One box or archive taken out of the store by a stock-out.
 */
public class StorageOutItemModel {

    private String boxNo;
    private long locationObj;
    private String archiveNum;
    private String fileSign;
    private int billAmount;

    public String getBoxNo() {
        return boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    /** Id of the shelf location ({@code eafc_shelf_location}). */
    public long getLocationObj() {
        return locationObj;
    }

    public void setLocationObj(long locationObj) {
        this.locationObj = locationObj;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }

    /** Number of files in the box or archive. */
    public int getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(int billAmount) {
        this.billAmount = billAmount;
    }
}
