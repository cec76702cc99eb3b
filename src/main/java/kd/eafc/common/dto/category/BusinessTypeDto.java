package kd.eafc.common.dto.category;

/**
 * A business category (三级分类) of archived bills, from {@code eafc_business_type}.
 */
public class BusinessTypeDto {

    private Long id;
    private String number;
    private String name;
    private String formId;
    private String layoutReport;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Category number, e.g. "FP" for invoices. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
