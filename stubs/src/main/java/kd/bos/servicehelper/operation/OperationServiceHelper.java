// Stand-in for the host platform's OperationServiceHelper: runs an entity operation with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

/**
 * The operation is the metadata's "operations" entry of the key (type save, delete, status or donothing; "save" and
 * "delete" work without an entry). Order: onPreparePropertys, onAddValidators, the validators (any error fails the
 * operation before the transaction), beginOperationTransaction, the action, endOperationTransaction,
 * afterExecuteOperationTransaction. A KDBizException from a plug-in fails the operation with its message.
 */
public class OperationServiceHelper {
    private static final AtomicInteger BILLNO = new AtomicInteger();

    /**
     * The option is not read in this stub; on the platform it carries the operation's variables.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        JSONObject ops = EntityMetadataCache.getMetadata(entityName).getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operationKey);
        String action = op != null ? op.getString("type") : operationKey;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : op == null || op.getJSONArray("plugins") == null ? List.of() : op.getJSONArray("plugins")) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString(), true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                plugin.setBillEntityType(type);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create operation plug-in " + name, e);
            }
        }
        OperationResult result = new OperationResult();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(entityName, operationKey, extended);
            validator.validate();
            validator.getErrors().forEach(result::addErrorInfo);
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage)
                    .collect(Collectors.joining("\n")));
            return result;
        }
        // Nothing is rolled back in this stub: store writes made by act stay when a later plug-in
        // throws KDBizException, while the platform runs these steps in a database transaction and
        // undoes them. Only KDBizException becomes a failed result here; any other exception
        // leaves the method.
        try {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities)));
            act(action, op, type, dataEntities);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities)));
            for (DynamicObject o : dataEntities) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities)));
        } catch (KDBizException e) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setLevel(ErrorLevel.Error);
            info.setMessage(e.getMessage());
            result.addErrorInfo(info);
            result.setMessage(e.getMessage());
            result.getSuccessPkIds().clear();
            return result;
        }
        result.setSuccess(true);
        result.setBillCount(dataEntities.length);
        return result;
    }

    /** Runs the operation on the stored objects with these pks (as a list does). */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject o = DataStore.load(entityName, pk);
            if (o != null) {
                list.add(o);
            }
        }
        return executeOperate(operationKey, entityName, list.toArray(new DynamicObject[0]), option);
    }

    private static void act(String action, JSONObject op, MainEntityType type, DynamicObject[] dataEntities) {
        if ("delete".equals(action)) {
            for (DynamicObject o : dataEntities) {
                DataStore.delete(type.getName(), o.getPkValue());
            }
            return;
        }
        if (!"save".equals(action) && !"status".equals(action)) {
            return;
        }
        for (DynamicObject o : dataEntities) {
            if ("status".equals(action)) {
                o.set(op.getString("field"), op.get("value"));
            }
            // The bill number is given on the first save: date plus a running number.
            if (type.getProperty("billno") != null && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
                o.set("billno", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", BILLNO.incrementAndGet()));
            }
            DataStore.save(o);
        }
    }
}
