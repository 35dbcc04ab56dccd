// Stand-in for the host platform: runs an operation (its plug-ins, validators, the save or delete) and validators, as the host does.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public class OperationRunner implements Host.Runner {
    /** Operation keys whose operation writes the entities; "delete" removes them; any other key writes nothing. */
    private static final Set<String> SAVING = new HashSet<>(
            Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "enable", "disable"));

    @Override
    public boolean accepts(Object plugin) {
        return plugin instanceof AbstractOperationServicePlugIn || plugin instanceof AbstractValidator
                || plugin instanceof BatchImportPlugin;
    }

    @Override
    public void run(Object plugin, JSONObject s) throws Exception {
        String form = s.getString("form");
        String operation = s.getString("operation");
        OperateOption option = option(s.getJSONObject("params"));
        DynamicObject[] objects = entities(form, s.getJSONArray("entities"));
        try {
            if (plugin instanceof AbstractValidator) {
                List<ExtendedDataEntity> entities = wrap(objects);
                ValidateResult result = validate((AbstractValidator) plugin, form, operation, option, entities);
                List<String> valid = new ArrayList<>();
                for (ExtendedDataEntity entity : entities) {
                    if (result.getValidationErrorInfos().stream().noneMatch(info -> info.getLevel() != ErrorLevel.Warning
                            && info.getDataEntityIndex() == entity.getDataEntityIndex())) {
                        valid.add(label(entity.getDataEntity(), entity.getDataEntityIndex()));
                    }
                }
                Trace.record("valid " + valid);
            } else if (plugin instanceof BatchImportPlugin) {
                ((BatchImportPlugin) plugin).importData(form, s.getJSONArray("entities"));
            } else {
                OperationResult result = execute(form, operation, objects, option, List.of(plugin));
                Trace.record("result " + operation + ": success " + result.isSuccess()
                        + (result.getMessage() == null ? "" : ", message " + result.getMessage()));
            }
        } catch (RuntimeException e) {
            throw new InvocationTargetException(e);
        }
    }

    /** The scenario's params as the operation's option variables. */
    public static OperateOption option(JSONObject params) {
        OperateOption option = OperateOption.create();
        if (params != null) {
            for (String key : params.keySet()) {
                option.setVariableValue(key, params.getString(key));
            }
        }
        return option;
    }

    /** The scenario's entities as objects of the form; one whose id is in the store counts as loaded from the database. */
    public static DynamicObject[] entities(String form, JSONArray rows) {
        List<DynamicObject> objects = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject obj = Store.toObject(Store.type(form), rows.getJSONObject(i));
            typed(obj, Metadata.read(form));
            // Whether an entity counts as loaded from the database is decided here by the
            // in-memory Store, where the host reads its database.
            obj.getDataEntityState().setFromDatabase(obj.getPkValue() != null && Store.byId(form, obj.getPkValue()) != null);
            objects.add(obj);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /**
     * Gives values the Java type their field has in the form's metadata, where JSON cannot tell it: an IntegerProp holds
     * Integers, a DateTimeProp Dates; entries and base data (BasedataProp with baseEntityId) are followed into their rows and objects.
     */
    static void typed(DynamicObject obj, JSONObject metadata) {
        JSONObject properties = metadata == null ? null : metadata.getJSONObject("properties");
        if (obj == null || properties == null) {
            return;
        }
        for (String name : properties.keySet()) {
            JSONObject spec = properties.getJSONObject(name);
            Object value = obj.values().get(name);
            String type = spec == null ? null : spec.getString("type");
            if ("IntegerProp".equals(type) && value instanceof Number) {
                obj.set(name, ((Number) value).intValue());
            } else if ("DateTimeProp".equals(type) && value instanceof String) {
                obj.set(name, com.alibaba.fastjson.util.TypeUtils.castToDate(value));
            } else if ("EntryProp".equals(type) && value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    typed(row, spec);
                }
            } else if ("BasedataProp".equals(type) && value instanceof DynamicObject) {
                typed((DynamicObject) value, Metadata.read(spec.getString("baseEntityId")));
            }
        }
    }

    static List<ExtendedDataEntity> wrap(DynamicObject[] objects) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            list.add(new ExtendedDataEntity(objects[i], i, 0));
        }
        return list;
    }

    /** A validator's run: its configuration, then validate on the entities; each message printed on its entity. */
    static ValidateResult validate(AbstractValidator validator, String form, String operation, OperateOption option,
            List<ExtendedDataEntity> entities) {
        validator.setEntityKey(form);
        validator.setOperateKey(operation);
        validator.setOption(option);
        validator.initializeConfiguration();
        validator.preparePropertys();
        validator.setDataEntities(entities.toArray(new ExtendedDataEntity[0]));
        validator.validate();
        ValidateResult result = validator.getValidateResult();
        for (ValidationErrorInfo info : result.getValidationErrorInfos()) {
            String kind = info.getLevel() == ErrorLevel.Warning ? "validation warning " : "validation error ";
            Trace.record(kind + label(entities, info) + ": " + info.getMessage());
        }
        return result;
    }

    private static String label(List<ExtendedDataEntity> entities, ValidationErrorInfo info) {
        for (ExtendedDataEntity entity : entities) {
            if (entity.getDataEntityIndex() == info.getDataEntityIndex()) {
                return label(entity.getDataEntity(), info.getDataEntityIndex());
            }
        }
        return "#" + (info.getDataEntityIndex() + 1);
    }

    /** An entity as the output names it: its id, else its bill number or number, else its place in the batch. */
    public static String label(DynamicObject obj, int index) {
        Object pk = obj.getPkValue();
        if (pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty()) {
            return pk.toString();
        }
        for (String name : new String[] {"billno", "number"}) {
            if (obj.getString(name) != null && !obj.getString(name).isEmpty()) {
                return obj.getString(name);
            }
        }
        return "#" + (index + 1);
    }

    /**
     * The operation's sequence as the host runs it: prepare fields, add validators and run them (entities with errors drop
     * out), before the transaction, begin, the save or delete the key asks for, end, after the transaction.
     */
    public static OperationResult execute(String form, String operation, DynamicObject[] objects, OperateOption option,
            List<Object> plugins) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> ops = new ArrayList<>();
        for (Object plugin : plugins) {
            AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) plugin;
            op.initialize(form, operation, option, result);
            ops.add(op);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        ops.forEach(op -> op.onPreparePropertys(prepare));
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        ops.forEach(op -> op.onAddValidators(add));
        List<ExtendedDataEntity> valid = wrap(objects);
        boolean failed = false;
        for (AbstractValidator validator : add.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            ValidateResult checked = validate(validator, form, operation, option, valid);
            if (!checked.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getClass().getSimpleName(), checked);
            }
            for (ValidationErrorInfo info : checked.getValidationErrorInfos()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed = true;
                    valid.removeIf(e -> e.getDataEntityIndex() == info.getDataEntityIndex());
                }
            }
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operation, valid);
        ops.forEach(op -> op.beforeExecuteOperationTransaction(before));
        result.getAllErrorInfo().forEach(info -> Trace.record("operation error " + info.getPkValue() + ": " + info.getMessage()));
        if (before.isCancel()) {
            Trace.record("operation " + operation + " cancelled"
                    + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            result.setSuccess(false);
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operation, before.getDataEntities());
        int errorsBeforeBegin = result.getAllErrorInfo().size();
        ops.forEach(op -> op.beginOperationTransaction(begin));
        result.getAllErrorInfo().subList(errorsBeforeBegin, result.getAllErrorInfo().size())
                .forEach(info -> Trace.record("operation error " + info.getPkValue() + ": " + info.getMessage()));
        // The stub opens no database transaction. The begin calls, the save or delete and the end
        // calls run one after another, so a throw from a later step leaves earlier Store writes in
        // place. The host runs these steps inside a transaction that it rolls back on failure.
        DynamicObject[] data = begin.getDataEntities();
        for (DynamicObject obj : data) {
            if ("delete".equals(operation)) {
                Store.delete(form, obj.getPkValue());
            } else if (SAVING.contains(operation)) {
                if ("enable".equals(operation) || "disable".equals(operation)) {
                    obj.set("enable", "enable".equals(operation) ? "1" : "0");
                }
                // Entities go into the in-memory Store as they are, and only enable and disable
                // change a field here, while the host writes to its database.
                Store.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operation, data);
        ops.forEach(op -> op.endOperationTransaction(end));
        result.setSuccess(!failed);
        int checked = result.getValidateResult().getValidateErrors().size();
        AfterOperationArgs after = new AfterOperationArgs(operation, data);
        ops.forEach(op -> op.afterExecuteOperationTransaction(after));
        List<ValidateResult> added = result.getValidateResult().getValidateErrors();
        for (ValidateResult late : added.subList(Math.min(checked, added.size()), added.size())) {
            late.getAllErrorInfo().forEach(info -> Trace.record("operation error " + info.getPkValue() + ": " + info.getMessage()));
        }
        return result;
    }
}
