package kd.eafc.common.dto.category;

/**
 * A business category (三级分类) of archived bills, from {@code eafc_business_type}.
 */
public class BusinessTypeDto {

    private String number;
    private String formId;
    private String layoutReport;

    /** Category number, e.g. "FP" for invoices. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Entity id of the category's bills ({@code eafc_billid}). */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** Form id of the report page used to pick bills of the category ({@code eafc_layout_report}). */
    public String getLayoutReport() {
        return layoutReport;
    }

    public void setLayoutReport(String layoutReport) {
        this.layoutReport = layoutReport;
    }
}
