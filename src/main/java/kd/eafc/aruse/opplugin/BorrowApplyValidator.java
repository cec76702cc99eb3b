/*
 * Validator that runs only on submit and checks that each bill has at least one row in the entry
 * collection its borrow way needs. VAR_1 needs the file list eafc_entryentity, VAR_2 the case list
 * eafc_eafc_entryentity, and VAR_3 the category list eafc_entry_cb. Each failing bill gets its own
 * error message, and the other bills are still checked.
 */
package kd.eafc.aruse.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;

public class BorrowApplyValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String optKey = this.getOperateKey();
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Any other operation key skips all checks.
        if ("submit".equals(optKey)) {
            for (ExtendedDataEntity entity : dataEntities) {
                final DynamicObject dynamicObject = entity.getDataEntity();
                final String borrowWay = dynamicObject.getString("eafc_borrow_way");
                // The constant's value is on the left of equals, so a null or unmatched borrow way
                // falls through every branch without error and the bill passes unchecked.
                if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue().equals(borrowWay)) {
                    // 文件不能为空
                    final DynamicObjectCollection dyEntitys = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
                    if (dyEntitys.isEmpty()) {
                        this.addErrorMessage(entity, "文件列表不能为空!");
                    }
                } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue().equals(borrowWay)) {
                    // 案卷不能为空
                    final DynamicObjectCollection dyEntitys = dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity");
                    if (dyEntitys.isEmpty()) {
                        this.addErrorMessage(entity, "案卷列表不能为空!");
                    }
                } else if (EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue().equals(borrowWay)) {
                    // 分类不能为空
                    final DynamicObjectCollection dyCbEntitys = dynamicObject.getDynamicObjectCollection("eafc_entry_cb");
                    if (dyCbEntitys.isEmpty()) {
                        this.addErrorMessage(entity, "分类列表不能为空!");
                    }
                }
            }
        }

    }
}
