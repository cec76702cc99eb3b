package kd.eafc.common.constant.store;

/**
 * Combo values of the storage records ({@code fpy_storage_in}, {@code fpy_storage_manage}).
 */
public class FpyStorageInConstant {

    /**
     * Store type; 4 is a borrow (the type of the stock-out a borrow creates, and of its recall and
     * return notices).
     */
    public enum FpyStoreType {
        VAR_4("4");

        private final String value;

        FpyStoreType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
