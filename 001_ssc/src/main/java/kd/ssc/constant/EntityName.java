/*
 * Collects entity key strings for the task module and nearby modules, grouped by the prefix each
 * value carries: task_, bos_, er_, bas_, som_, sla_, fircm_, ssc_ and wf_. Code passes these
 * values as entity names to data queries, as TaskParamHelper does with ENTITY_PARAMCONTROL. Every
 * field is a public static final String with a literal value, so the compiler copies the text into
 * each class that reads it. After changing a value, recompile every user; otherwise old classes
 * keep the old key.
 */
package kd.ssc.constant;

/**
 * The class holds only static constants, and nothing here checks that a key exists in the
 * metadata.
 */
public class EntityName {
	/**
	 * 任务标准
	 */
	public static final String TaskCreateRule = "task_taskbill_child";

	/**
		 * 单据属性配置
		 */
		public static final String BillAttrConfig = "task_billattributeconfig";
	
	/**
	 * 任务类型表
	 */
	public static final String TASKSUBJECT = "task_tasksubject";
	/**
	 * 用户实体
	 */
	public static final String BOS_USER="bos_user";
	/**
	 * 对应组织
	 */
	public static final String TABLE_BOS_ORG = "bos_org";
	
	/**
	 * 质检任务对应的实体
	 */
	public static final String ENTITY_TASK = "task_task";

	public static final String ENTITY_TASKHISTORY = "task_taskhistory";
	public static final String ENTITY_ATTACHEMENT = "task_qcattachment";
	
	/**
	 *对于具体单据子表 
	 */
	public static final String ENTITY_INVOICE="task_invoice";
	/**
	 * ENTITY_TASKBILLCLASSIFY, ENTITY_TASKBILL and ENTITY_TASKBILL4IMPT are three distinct keys,
	 * and TaskCreateRule at the top of the class holds a fourth, task_taskbill_child, on the same
	 * task_taskbill stem.
	 */
	public static final String ENTITY_TASKBILLCLASSIFY="task_billclassify";
	public static final String ENTITY_TASKBILL="task_taskbill";
	public static final String ENTITY_TASKBILL4IMPT="task_taskbill4impt";
	@Deprecated
	public static final String ENTITY_PAUSERECORD="task_qcpauserecord";
	
	public static final String ENTITY_QUALITYMESSAGERECORD="task_qualitymessagerecord";
	
	/**
	 * ENTITY_BOSFORMMETA and ENTITY_BOSENTITYOBJECT share the bos_ prefix with BOS_USER and
	 * TABLE_BOS_ORG, not the task_ prefix of the keys around them.
	 */
	public static final String ENTITY_BOSFORMMETA="bos_formmeta";
	public static final String ENTITY_BOSENTITYOBJECT="bos_entityobject";
	/**
	 *样本库实体
	 */
	public static final String ENTITY_SAMPLELIBRARY="task_qualitysamplelibrary";
	
	/**
	 * 质检方案
	 */
	public static final String ENTITY_QUALITYCHECKSCHEME="task_qualitycheckscheme";
	
	
	/**
	 * 智算方案
	 */
	public static final String ENTITY_SMARTCHECKSCHEME="task_smartcheckscheme";
	
	/** 记账通 */
	public static final String ENTITY_BASEXTENDERP="bas_extenderp";
	
	/**
	 * ENTITY_CHECKINGPOINT (task_checkingpoint) and ENTITY_CHECKPOINT further down
	 * (task_checkpoint) are different keys, and picking the wrong one queries a different entity
	 * with no compile error.
	 */
	public static final String ENTITY_CHECKINGPOINT="task_checkingpoint";
	
	public static final String ENTITY_RECORDEXCEPT="task_recordexcept";
	
	/**
	 * 应交暂估款  单据
	 */
	public static final String ENTITY_TEMPORARYAMOUNT="task_temporaryamount";
	
	/**
	 * 员工日常借款单
	 */
	public static final String ENTITY_DAILYLOANBILL = "er_dailyloanbill";

    /**
     * 员工日常报销单
     */
    public static final String ENTITY_DAILYREIMBURSEBILL = "er_dailyreimbursebill";
    //出差报销单 
    public static final String ENTITY_TRIPREIMBURSEBILL = "er_tripreimbursebill";
	/**
	 * 判定项目
	 */
	public static final String ENTITY_DECISIONITEM="task_decisionitem";
	/**
	 * 判定项目关联的单据类型
	 */
	public static final String ENTITY_DECISIONITEMRELATION="task_decisionitem_re";
	/**
	 * 作废表
	 */
	public static final String ENTITY_WITHDRAWAL="task_withdrawal";
	
	/**
	 * ENTITY_INVOICEMAINTAIN, ENTITY_INVOICE (task_invoice) and ENTITY_INVOICEVARIETYMAP are three
	 * separate keys.
	 */
	public static final String ENTITY_INVOICEMAINTAIN="task_invoicemaintain";
	
	/**
	 * 单据影像关联表
	 */
	public static final String ENTITY_BILLIMAGEMAP="task_billimagemap";
	
	/**
	 * 影像队列
	 */
	public static final String ENTITY_IMAGEQUEUE="task_imagequeue";
	
	/**
     * 控制参数配置
     */
    public static final String ENTITY_PARAMCONTROL = "task_paramcontrol";

	/**
	 * 账款材料
	 */
	public static final String ENTITY_CREDITFILES = "task_creditfiles";

	/**
	 * 账期调整历史表
	 */
	public static final String ENTITY_CREDITMODIFYLOG = "task_creditmodifylog";

	/**
	 * 账期调整历史表视图
	 */
	public static final String ENTITY_CREDITMODIFYLOGVIEW = "task_creditmodifylogview";

	/**
	 * 账期配置表
	 */
	public static final String ENTITY_CREDITAPPWAIT = "task_creditappwaittime";
	/**
	 * 销账款材料单类型对应表
	 */
	public static final String ENTITY_INVOICEVARIETYMAP = "task_invoicevarietymap";

    /**
     * 检查点配置
     */
    public static final String ENTITY_CHECKPOINT = "task_checkpoint";
    
    /**
	 * 任务类型
	 */
	public static final String ENTITY_TASKTYPE = "task_tasktype";
	
	/**
	 * ENTITY_USERGROUP's value task_usergroup is also held as TeamleaderConstant.TASK_USERGROUP,
	 * so editing one without the other makes the two classes name different entities.
	 */
	public static final String ENTITY_DISRULE = "task_disrule";
	/**
	 * 用户组
	 */
	public static final String ENTITY_USERGROUP = "task_usergroup";
	
	/**
	 * 意见打开判断实体
	 */
	public static final String ENTITY_DEALOPIONSOPEN="task_dealopinionsopen";
	
	/**
	 * 任务额度系数
	 */
	public static final String ENTITY_QUANTCOEFFICIENT = "task_taskquantcoefficient";

	/**
	 *   智能填单-----------------------------
	 */
	/**
	 * 部分任务流程数据
	 */
	public static final String ENTITY_PARTASKFLOWDEF = "task_partaskflowdef";

	/**
	 * 部分任务实例
	 */
	public static final String ENTITY_PARTASKINST = "task_partaskinst";

	/**
	 * 部分任务实例-节点分录
	 */
	public static final String ENTITY_PARTASKINSTNODE = "task_partaskinstnode";

	/**
	 * 部分任务当前节点处理状态
	 */
	public static final String ENTITY_PARTASKCURNODE = "task_partaskcurnode";

	/**
	 *  ---------------------------智能填单 End
	 */
	
	/**
	 *  ---------------------------异常单据提醒 Start
	 */
	
	/**
	 * 异常记录当前表
	 */
	public static final String ENTITY_EXCEPTION_RECORD = "task_exceptionrecord";
	
	/**
	 * 异常记录历史表
	 */
	public static final String ENTITY_EXCEPTION_RECORD_HIS = "task_exceptionhistory";
	
	/**
	 * 异常平台对接记录表
	 */
	public static final String ENTITY_EXCEPTION_PLATFORM = "task_exceptionplatform";
	
	/**
	 * Pending 
	 */
	
	public static final String ENTITY_PENDING = "task_pendingreason";
	
	/**
	 * Rescan
	 */
	public static final String ENTITY_RESCAN = "task_rescanreason";
	
	//ai知识库相关
	public static final String SOM_KNOWLEDGE_AREA = "som_knowledge_area";
	/**
	 * Together with SOM_KNOWLEDGE_AREA above, these two form the som_ group, and all three keep
	 * the SOM_ name prefix instead of ENTITY_.
	 */
	public static final String SOM_KNOWLEDGE_INFO = "som_knowledge_info";
	public static final String SOM_KNOWLEDGE_QA_LOG = "som_knowledge_qa_log";
	
	/**
	 * 服务项目
	 */
	public static final String ENTITY_SERVICEPROJECT = "sla_serviceproject";
	/**
	 * 服务分类
	 */
	public static final String ENTITY_SERVICECLASSIFY = "sla_serviceclassify";
	/**
	 * 服务合同明细
	 */
	public static final String ENTITY_SLA_CONTRACTDETAILS = "sla_contractdetails";
	/**
	 * 服务合同
	 */
	public static final String ENTITY_SLA_SERVICECONTRACT = "sla_servicecontract";
	/**
	 * 服务单据
	 */
	public static final String ENTITY_SLA_SERVICEBILL = "sla_servicebill";
	
	/*智能审批插件注册的实体*/
	/**
	 * 审批分数规则履历
	 */
	public static final String ENTITY_SUBSOCRE_RULE = "fircm_subscorerule";
	
	/**
	 * 审批分数结果查询
	 */
	public static final String ENTITY_SUBSCOREDISQUERY = "fircm_subscoredisquery";
	
	/**
	 * 单据规则比对
	 */
	public static final String ENTITY_CREBREAKRULERECORD = "task_crebreakrulerecord";
	
	/**
	 * 单据操作配置表
	 */
	public static final String ENTITY_BILLOPERATIONCONFIG = "task_billoperationconfig";
	
	/**
	 * 智能拒绝原因
	 */
	public static final String ENTITY_DECISONREJECTION = "task_decisionrejection";
	
	/*场景相关实体*/
	public static final String ENTITY_SCENARIO_DEF = "ssc_scenario_def";
	/**
	 * ENTITY_SCENARIO_DEF and ENTITY_SCENARIO_TYPE use the ssc_ prefix, as do the authorize,
	 * exception and condition keys that follow.
	 */
	public static final String ENTITY_SCENARIO_TYPE = "ssc_scenario_type";

	public static final String ENTITY_MON_AUTHORIZE = "ssc_mon_authorize";
	public static final String ENTITY_AUTHORIZE_FILTER = "ssc_authorize_filter";
	/**
	 * ENTITY_EXCEPTION (ssc_exception) is a different key from ENTITY_EXCEPTION_RECORD
	 * (task_exceptionrecord), even though both names mention exception.
	 */
	public static final String ENTITY_EXCEPTION = "ssc_exception";
	/**
	 * 智能审单结果
	 * */
	public static final String ENTITY_IDI_SCHEMA_RESULT = "task_idischema_result";
	/**
	 * 每个单据关联的待办指标原因
	 */
	public static final String TASK_QCPENDING_REASON=  "task_qcpendingreason";
    /**
     * 任务待办指标原因关系
     */
	public static final String TASK_QCPENDING_RECORD =  "task_qcpendingrecord";
	/**
	 *
	 *添加条件表
	 */
	public static final String CONDITION="ssc_apply_condition" ;
	/**
	 *
	 *分配条件效果表
	 */
	public static final String CONDITION_DIS="ssc_con_distribution" ;
	/**
	 * CON_FIELD and CON_FIELD_MAPPING complete the ssc_ condition keys begun by CONDITION and
	 * CONDITION_DIS, and none of the four uses the ENTITY_ name prefix.
	 */
	public static final String CON_FIELD = "ssc_condition_field";
	public static final String CON_FIELD_MAPPING = "ssc_confield_mapping";


	/*影像检查结果表*/

	public static final String TASK_ARTICHECKPOINT_RECORD = "task_articheckpointrecord";
	/*SSC业务扩展插件配置表*/
	public static final String SSC_BIZEXTSERVICE = "ssc_bizextservice";
	
	/**
	 * From here on, the names drop the ENTITY_ prefix and repeat the value's own module prefix
	 * instead, such as TASK_, SSC_ or WF_.
	 */
	public static final String  TASK_QUERYLISTPOOL = "task_querylistpool";
	
	public static final String  TASK_PREDIS_RESULT = "task_predis_result";

	public static final String  SSC_DUTY_MANAGE = "ssc_dutymanage";

	public static final String  WF_TASK = "wf_task";

	public static final String  TASK_STATECHANGE = "task_statechange";

	/**
	 * TASK_STATECHANGEHIS adds his to the value of TASK_STATECHANGE, while
	 * ENTITY_EXCEPTION_RECORD_HIS uses task_exceptionhistory, so no single rule derives a history
	 * key from a current key.
	 */
	public static final String  TASK_STATECHANGEHIS = "task_statechangehis";

}
