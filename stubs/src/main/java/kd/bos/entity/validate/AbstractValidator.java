// Stand-in for the host platform's AbstractValidator: an operation validator whose errors fail the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private String entityKey;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Internal: called by the operation before validate(). */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setMessage(message);
        info.setPkValue(dataEntity.getBillPkId());
        errors.add(info);
    }

    /** Internal: the errors added by validate(). */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
