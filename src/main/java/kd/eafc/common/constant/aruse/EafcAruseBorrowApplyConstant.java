package kd.eafc.common.constant.aruse;

/**
 * Combo values of the borrow application {@code eafc_aruse_borrow_apply}.
 */
public class EafcAruseBorrowApplyConstant {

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
     * approval, 3 approved, 4 returned, 5 overdue, 7 due soon.
     */
    public enum Billstatus {
        VAR_1("1"), VAR_2("2"), VAR_3("3"), VAR_4("4"), VAR_5("5"), VAR_7("7");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
