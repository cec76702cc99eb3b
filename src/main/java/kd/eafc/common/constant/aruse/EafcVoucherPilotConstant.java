package kd.eafc.common.constant.aruse;

/**
 * Combo values of the voucher pilot record {@code eafc_voucher_pilot}.
 */
public class EafcVoucherPilotConstant {

    /**
     * Download status {@code eafc_status}: 1 downloaded.
     */
    public enum Status {
        VAR_1("1");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
