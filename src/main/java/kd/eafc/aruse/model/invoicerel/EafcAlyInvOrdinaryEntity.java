/*
 * Describes one eafc_aly_inv_ordinary bill as public fields, each tied by DataEntityProperty to a
 * bill property so that BaseInvEntity.getDynamicObject can copy it into a new DynamicObject of
 * that entity. Most fields also carry JsonDataProperty, which pairs them with a JSON key, a
 * TypeEnum value type and, for dates and flags, a format such as yyyy-MM-dd, yyyy-MM or Y/N;
 * nothing in this class reads that annotation. org, bookType, contractnumber, matchingstate,
 * billid, directvoucherid, hasbeenfsos and seq have no JSON mapping.
 */
package kd.eafc.aruse.model.invoicerel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.eafc.aruse.common.enuz.TypeEnum;
import kd.eafc.aruse.model.annotation.DataEntity;
import kd.eafc.aruse.model.annotation.DataEntityProperty;
import kd.eafc.aruse.model.annotation.JsonDataProperty;

/**
 * 表:tk_eafc_aly_inv_ordinary
 * 单据eafc_aly_inv_ordinary
 */
@DataEntity("eafc_aly_inv_ordinary")
public class EafcAlyInvOrdinaryEntity extends BaseInvEntity {
    //单据编码eafc_aly_inv_ordinary
    public static final String FORMBILLID = "eafc_aly_inv_ordinary";
    /**
     * DT is resolved from the metadata cache once, during class initialization, so the entity
     * metadata for FORMBILLID has to be available the first time this class is used. The static
     * constants are not instance fields, so getDynamicObject never copies them. The boolean flags
     * below are primitives that default to false, so a flag never assigned is still written to its
     * property as false. beginperiod, endperiod and period are Strings while their
     * JsonDataProperty says Date_Type with yyyy-MM; getDynamicObject copies whatever text they
     * hold and does no date parsing or formatting.
     */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType(FORMBILLID);
    // 主键
    public static final String ID = "id";
    // 表名
    public static final String TABLE_NAME = "tk_eafc_aly_inv_ordinary";

    // 公司
    @DataEntityProperty("eafc_org")
    public DynamicObject org;

    // 账套
    @DataEntityProperty("eafc_book_type")
    public DynamicObject bookType;

    // 增值税发票唯一代码
    @DataEntityProperty("eafc_uniquecode")
    @JsonDataProperty(value = "UniqueCodeOfInvoice", type = TypeEnum.String_Type)
    public String uniquecode;

    // 销售方名称
    @DataEntityProperty("eafc_nameofseller")
    @JsonDataProperty(value = "NameOfSeller", type = TypeEnum.String_Type)
    public String nameofseller;

    // 不含税金额合计
    @DataEntityProperty("eafc_totalamountexcluding")
    @JsonDataProperty(value = "TotalAmountExcludingTax", type = TypeEnum.BigDecimal_Type)
    public BigDecimal totalamountexcluding;

    // 税额合计
    @DataEntityProperty("eafc_totaltaxamount")
    @JsonDataProperty(value = "TotalTaxAmount", type = TypeEnum.BigDecimal_Type)
    public BigDecimal totaltaxamount;

    // 小写金额合计
    @DataEntityProperty("eafc_taxincludedamountinf")
    @JsonDataProperty(value = "TaxIncludedAmountInFigures", type = TypeEnum.BigDecimal_Type)
    public BigDecimal taxincludedamountinf;

    // 开票日期
    @DataEntityProperty("eafc_dateofissue")
    @JsonDataProperty(value = "DateOfIssue", type = TypeEnum.Date_Type, format = "yyyy-MM-dd")
    public Date dateofissue;

    // 合同编号
    @DataEntityProperty("eafc_contractnumber")
    public String contractnumber;

    // 匹配状态
    @DataEntityProperty("eafc_matchingstate")
    public String matchingstate;

    // 资产摊销方式
    @DataEntityProperty("eafc_amortizationmethod")
    @JsonDataProperty(value = "DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets", type = TypeEnum.String_Type)
    public String amortizationmethod;

    // 银行电子回单号码
    @DataEntityProperty("eafc_electronicnumber")
    @JsonDataProperty(value = "NumberOfBankElectronicReceipt", type = TypeEnum.String_Type)
    public String electronicnumber;

    // 会计主体统一社会信用代码
    @DataEntityProperty("eafc_socialcreditcode")
    @JsonDataProperty(value = "UnifiedSocialCreditCodeOfAccountingEntity", type = TypeEnum.String_Type)
    public String socialcreditcode;

    // 会计主体名称
    @DataEntityProperty("eafc_accountingentityname")
    @JsonDataProperty(value = "NameOfAccountingEntity", type = TypeEnum.String_Type)
    public String accountingentityname;

    // 权责发生制支出费用期间开始年月
    @DataEntityProperty("eafc_beginperiod")
    @JsonDataProperty(value = "BeginningOfExpenditurePeriodUnderAccrualBasis", type = TypeEnum.Date_Type, format = "yyyy-MM")
    public String beginperiod;

    // 权责发生制支出费用期间结束年月
    @DataEntityProperty("eafc_endperiod")
    @JsonDataProperty(value = "EndOfExpenditurePeriodUnderAccrualBasis", type = TypeEnum.Date_Type, format = "yyyy-MM")
    public String endperiod;

    // 所得税预缴扣缴年度开始
    @DataEntityProperty("eafc_beginyear")
    @JsonDataProperty(value = "BeginningOfPreTaxDeductionYearOfIncomeTax", type = TypeEnum.String_Type)
    public String beginyear;

    // 所得税预缴扣缴年度结束
    @DataEntityProperty("eafc_endyear")
    @JsonDataProperty(value = "EndOfPreTaxDeductionYearOfIncomeTax", type = TypeEnum.String_Type)
    public String endyear;

    // 来源单据ID
    @DataEntityProperty("eafc_billid")
    public Long billid;

    // 交易流水ID
    @DataEntityProperty("eafc_directvoucherid")
    public Long directvoucherid;

    // 发票是否是红字发票
    @DataEntityProperty("eafc_isredinvoice")
    @JsonDataProperty(value = "WhetherInvoiceIsRedInvoice", type = TypeEnum.Boolean_Type, format = "Y/N")
    public boolean isredinvoice;

    // 发票是否做过发票查验
    @DataEntityProperty("eafc_hasbeenchecked")
    @JsonDataProperty(value = "WhetherInvoiceHasBeenChecked", type = TypeEnum.Boolean_Type, format = "Y/N")
    public boolean hasbeenchecked;

    // 发票是否做过账务处理
    @DataEntityProperty("eafc_hasbeenbooked")
    @JsonDataProperty(value = "WhetherInvoiceHasBeenBooked", type = TypeEnum.Boolean_Type, format = "Y/N")
    public boolean hasbeenbooked;

    // 发票是否在财务共享做过数据纠偏
    @DataEntityProperty("eafc_hasbeenfsos")
    public boolean hasbeenfsos;

    // 发票是否有做过付款处理
    @DataEntityProperty("eafc_hasbeenpaid")
    @JsonDataProperty(value = "WhetherInvoiceHasBeenPaid", type = TypeEnum.Boolean_Type, format = "Y/N")
    public boolean hasbeenpaid;

    // 所得税预缴扣除是否已完成
    @DataEntityProperty("eafc_hasbeencompleted")
    @JsonDataProperty(value = "WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted", type = TypeEnum.Boolean_Type, format = "Y/N")
    public boolean hasbeencompleted;


    /**
     * Names the bill's entry collection. The fields after it (seq, vouchernumber, bookdate,
     * period, vdescription) are declared on this same class, and getDynamicObject sets them on the
     * header object it creates, using their keys as given; nothing here writes them into rows of
     * this collection. For example, seq is set under the key "seq" on the header object, not on an
     * entry row.
     */
    public static final String ENTRYENTITYID_EAFC_ENTRYENTITY = "eafc_entryentity";
    // 序号
    @DataEntityProperty("seq")
    public Integer seq;

    // 财务凭证编码
    @DataEntityProperty("eafc_vouchernumber")
    @JsonDataProperty(value = "NumberOfAccountingDocuments", type = TypeEnum.String_Type)
    public String vouchernumber;

    // 入账日期
    @DataEntityProperty("eafc_bookdate")
    @JsonDataProperty(value = "PostingDate", type = TypeEnum.Date_Type, format = "yyyy-MM-dd")
    public Date bookdate;

    // 会计期间
    @DataEntityProperty("eafc_period")
    @JsonDataProperty(value = "AccountingPeriod", type = TypeEnum.Date_Type, format = "yyyy-MM")
    public String period;

    // 财务凭证摘要
    @DataEntityProperty("eafc_vdescription")
    @JsonDataProperty(value = "SummaryOfAccountingDocuments", type = TypeEnum.String_Type)
    public String vdescription;


}
