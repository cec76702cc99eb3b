package kd.eafc.common.constant.aruse;

/**
 * Combo values of the borrow application {@code eafc_aruse_borrow_apply}.
 */
public class EafcAruseBorrowApplyConstant {

    /** Form id of the borrow application. */
    public static final String FORMBILLID = "eafc_aruse_borrow_apply";

    /**
     * Borrow way {@code eafc_borrow_way}: 1 archive files ({@code eafc_entryentity}), 2 volumes
     * ({@code eafc_eafc_entryentity}), 3 bills of a category ({@code eafc_entry_cb}).
     */
    public enum BorrowWay {
        VAR_1("1"), VAR_2("2"), VAR_3("3");

        private final String value;

        BorrowWay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Bill status {@code billstatus}, the same codes as BorrowStatusEnum: 1 unsubmitted, 2 pending
     * approval, 3 approved, 4 returned, 5 overdue, 6 rejected, 7 due soon, 8 terminated.
     */
    public enum Billstatus {
        VAR_1("1"), VAR_2("2"), VAR_3("3"), VAR_4("4"), VAR_5("5"), VAR_6("6"), VAR_7("7"), VAR_8("8");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
