/*
 * Compiles a formula once and evaluates it against source rows. The constructor parses the formula
 * and turns each variable name into an IVariableMode: SourceFieldVariable when the first dotted
 * segment names a property of the bill entity, UnKnowVariable otherwise. It also records the names
 * of the user functions the formula calls. getValue puts the row and field properties into the
 * shared TaskExpressionContext, resolves the variables through it, creates bound instances of the
 * known functions, and runs the parsed expression. Each getValue call overwrites the context's
 * active row and properties.
 */
package kd.ssc.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;
import kd.ssc.formula.context.TaskExpressionContext;
import kd.ssc.formula.var.IVariableMode;
import kd.ssc.formula.var.SourceFieldVariable;
import kd.ssc.formula.var.UnKnowVariable;
import kd.ssc.function.SscFunctionTypes;

/**
 * 业务映射关系规则的处理
 *
 */
public class TaskFormulaHandler {
	private String formula;

	private TaskExpressionContext expressionContext;
	private Expr expr;
	private FunctionManage funcLib;

	/**
	 * Filled by compileFormula; the setters replace these collections outright.
	 */
	private List<IVariableMode> vars = new ArrayList<>();
	private Set<String> funcs = new HashSet<>();

	/**
	 * The context and the function library must exist before compileFormula, which reads the
	 * context's source bill.
	 */
	public TaskFormulaHandler(String formula, BillEntityType billEntityType) {
		this.expressionContext = new TaskExpressionContext(billEntityType);
		this.funcLib = getFuncLib();
		this.compileFormula(formula);
	}

	public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		expressionContext.setActiveRow(sourceRow);
		expressionContext.setProperties(fldProperties);
		Map<String, Object> ctx = getVarValues(expressionContext);
		BOSUDFunction[] funcInstances = createUDFunctions(expressionContext);
		return FormulaEngine.execExcelFormula(expr, ctx, (UDFunction[]) (Object) funcInstances);
	}

	/**
	 * Variables the context cannot resolve are mapped to null rather than left out, so every
	 * extracted name is present. Strings are trimmed (e.g. "  abc " becomes "abc"), and
	 * multi-language values are reduced to their default item.
	 */
	private Map<String, Object> getVarValues(TaskExpressionContext expContext) {
		Map<String, Object> ctx = new HashMap<>();
		for (IVariableMode var : getVars()) {
			OutValue<Object> value = new OutValue();
			if (!expContext.tryGetValue(var.getVar(), value)) {
				ctx.put(var.getVar(), null);
				continue;
			}

			Object item = value.get();

			if (item instanceof String) {
				item = ((String) item).trim();
			} else if (item instanceof OrmLocaleValue) {
				item = ((OrmLocaleValue) item).getDefaultItem();
			}

			ctx.put(var.getVar(), item);
		}
		return ctx;
	}

	/**
	 * Returns null, not an empty array, when the formula calls no functions. Names missing from
	 * the library are skipped, and each found name gets a new instance bound to the context.
	 */
	private BOSUDFunction[] createUDFunctions(TaskExpressionContext expContext) {
		if (getFuncs().isEmpty()) {
			return null;
		}
		List<BOSUDFunction> instances = new ArrayList<>();
		for (String funcName : getFuncs()) {
			if (funcLib.getFuncMap().containsKey(funcName)) {
				BOSUDFunction instance = ((BOSUDFunction) funcLib.getFuncMap()
						.get(funcName)).getInstance(expContext);
				instances.add(instance);
			}
		}
		return instances.toArray(new BOSUDFunction[0]);
	}

	/**
	 * A blank formula is stored, and the method returns with expr null and no variables or
	 * functions. Extraction or parse failures are rethrown as KDBizException carrying the formula
	 * text and the parser's message.
	 */
	private void compileFormula(String formula) {
		this.formula = formula;
		if (StringUtils.isBlank(formula)) {
			return;
		}

		String[] varStrings = new String[0];
		try {
			varStrings = FormulaEngine.extractVariables(this.formula);

			this.expr = FormulaEngine.parseFormula(this.formula);

			UDFunctionVisitor funVisitor = new UDFunctionVisitor();
			expr.accept(funVisitor);
			this.funcs.addAll(funVisitor.getFuncNames());
		} catch (Exception exp) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.formula);
			sb.append("  \r\n");
			sb.append(ResManager.loadKDString("表达式解析出错：%s", "TaskFormulaHandler_0",
                    "ssc-task-common", new Object[] { exp.getMessage() }));
			throw new KDBizException(exp, BosErrorCode.expressionParseFailed, new Object[] { sb.toString() });
		}

		BillEntityType mainEntityType = this.expressionContext.getSourceBill();
		for (String varString : varStrings) {
			// Example: "org.name" splits into ["org", "name"].
			String[] keyItems = StringUtils.split(varString, ".");

			IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);

			this.vars.add(var);
		}
	}

	private IVariableMode buildVarMode(BillEntityType mainEntityType, String varString, String[] keyItems) {
		// Only the first segment is looked up, with the entity's direct property map as a fallback
		// when findProperty returns null.
		IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
		if (property == null && mainEntityType.getProperties().containsKey(keyItems[0])) {
			property = (IDataEntityProperty) mainEntityType.getProperties().get(keyItems[0]);
		}

		if (property != null) {
			IVariableMode var = new SourceFieldVariable(varString, keyItems, property);

			return var;
		}

		return new UnKnowVariable(varString, keyItems);
	}

	public List<IVariableMode> getVars() {
		return this.vars;
	}

	public void setVars(List<IVariableMode> vars) {
		this.vars = vars;
	}

	public Set<String> getFuncs() {
		return this.funcs;
	}

	public void setFuncs(Set<String> funcs) {
		this.funcs = funcs;
	}

	/**
	 * Called from the constructor while funcLib is still null, so each handler loads the library
	 * built from SscFunctionTypes.
	 */
	private FunctionManage getFuncLib() {
		if (this.funcLib == null) {
			FunctionTypes functionTypes = SscFunctionTypes.get();
			this.funcLib = FunctionManage.get(functionTypes);
		}
		return this.funcLib;
	}

	public String getFormula() {
		return this.formula;
	}
}
