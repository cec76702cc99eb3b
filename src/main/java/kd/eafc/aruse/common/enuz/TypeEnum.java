package kd.eafc.aruse.common.enuz;

/**
 * Value types a {@code @JsonDataProperty} field is parsed as.
 */
public enum TypeEnum {
    String_Type,
    BigDecimal_Type,
    Date_Type,
    Boolean_Type
}
