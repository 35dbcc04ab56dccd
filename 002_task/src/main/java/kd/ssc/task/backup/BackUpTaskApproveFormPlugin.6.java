package kd.ssc.task.backup;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.business.helper.TaskCreditHelper;
import kd.ssc.task.business.helper.WorkFlowCreditHelper;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.face.TaskFacade;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.BillAttributeControlUtil;
import kd.ssc.task.image.SscImageServiceUtil;

public class BackUpTaskApproveFormPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {

    /** 日志 . */
    private static final Log log = LogFactory.getLog(BackUpTaskApproveFormPlugin.class);

    /**
     * 加载历史决策驳回节点参数
     *
     * @param taskDynObj 任务
     */
    private void loadHisDecisionRejection(DynamicObject taskDynObj) {
        Long workFlowId = taskDynObj.getLong("assignid");
        Long decisionId = taskDynObj.getLong("decisionitemnew.id");
        // A decision item id of 0 means the task has no decision item, so there is nothing to
        // reject to.
        if (decisionId.longValue() == 0) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(decisionId, "task_decisionitem", "id,decisionvalue");
        String decisionValue = dynamicObject.getString("decisionvalue");
        String billId = taskDynObj.getString("billid");
        String itemId = taskDynObj.getString("itemid");
        // [1].调用工作流接口查找自由跳转的驳回节点
        List<WFRejectNodesModel> rejectNodeList = WorkflowServiceHelper.getRejectNodes(workFlowId, decisionValue);
        // When the workflow returns free-jump reject nodes, only the node whose item id equals the
        // task's item id is initialised. If none matches, nothing is initialised and the
        // previous-node fallback below is not used.
        if (!CollectionUtils.isEmpty(rejectNodeList)) {
            // [2].初始化自由跳转的操作节点
            for (WFRejectNodesModel wfRejectNodesModel : rejectNodeList) {
                if (itemId == null || !itemId.equals(wfRejectNodesModel.getItemId())) {
                    continue;
                }
                initDecisionRejection(itemId, billId, wfRejectNodesModel);
                return;
            }
            return;
        }
        // [2].初始化流程驳回上一个节点
        initDecisionRejection(itemId, billId, null);
    }

    /**
     * 根据审批页面所在任务状态在审批页面的不同状态下进行状态信息展示
     *
     * @param state
     *            审批任务的状态
     * @param pooltype
     *            查询属于什么类型的任务
     */
    private void setApproveInfoVisible(String state, String pooltype,IFormView view,IDataModel model,boolean isFromMytask) {
    	 // Passes no relation ids, so the rejection branch looks up the decision items itself when
    	 // it needs them.
    	 setApproveInfoVisible(view,model,isFromMytask, null);

    }
    /**
     * 批准状态信息展示
     *
     * @param view
     *            视图
     * @param model
     *            模型
     * @param isFromMytask
     *            是否事项推送过来
     * @param relationIds
     *            决策项id
     */
    private void setApproveInfoVisible(IFormView view,IDataModel model,boolean isFromMytask, List<Long> relationIds) {
    	
    	String state = (String) view.getPageCache().get("state");
    	String poolType = (String) view.getPageCache().get("pooltype");
		//点击事项推送过来的不展示已审的按钮
		if(!isFromMytask || TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)){
			//当前页面如果是已审那么点击工具栏就不展示页面上的按钮
			view.setVisible(Boolean.FALSE, new String[] { "buttongroup" });
			view.setEnable(Boolean.FALSE, new String[] { "operation","flexpanelap20","nexttask" });
		}

        String operation = (String) model.getValue("operationgroupfield");

        // Rescan and pause states are checked before the chosen operation, so in those states the
        // operation group value has no effect.
        if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE,
					new String[] { "operation", "opinion", "decisionitem", "withdrawal",
							"innermsg", "pendingopinion",
							"pendingopinions", "rescanopinion",
							"selectbreakrule", "selectsubscorerule", "save",
							"submit", "submitandnext", "cancelpending", "checkpointpanelap","curdecisionitem", "decisionrejection" });
            view.setEnable(Boolean.FALSE, new String[] { "rescanopinion" });
			view.setEnable(Boolean.FALSE, -1, new String[] {"checkboxfield" });
            view.setVisible(Boolean.TRUE, new String[] { "rescanopinion" });
            view.setVisible(isFromMytask, new String[] { "cancelrescan" });

        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE,
					new String[] { "operation", "opinion", "decisionitem", "withdrawal",
							"innermsg", "rescanopinion",
							"selectbreakrule", "selectsubscorerule", "save",
							"submit", "submitandnext", "cancelrescan", "checkpointpanelap","curdecisionitem", "decisionrejection" });
            view.setEnable(Boolean.FALSE, new String[] { "pendingopinion", "pendingopinions" });
			view.setEnable(Boolean.FALSE, -1, new String[] {"checkboxfield" });

			view.setVisible(Boolean.TRUE, new String[] { "pendingopinion", "cancelpending",
					"pendingopinions" });
        } else if ("1".equals(operation)) {
            // 带入审批通过意见
            model.setValue("opinion", getPageCache().get("apprevalmessage_success"));
			view.setVisible(Boolean.FALSE, new String[] { "decisionitem","withdrawal","pendingopinion",
					"pendingopinions","rescanopinion","cancelpending","cancelrescan",
					"curdecisionitem", "decisionrejection" });
			view.setVisible(Boolean.TRUE, new String[] { "opinion", "innermsg", "save",
					"submit", "submitandnext","operation","checkpointpanelap" });
			view.setEnable(Boolean.TRUE, -1, new String[] {"checkboxfield" });
            // This flag is set when neither checkpoint records nor a checkpoint configuration
            // exist. It hides the panel again after the line above made it visible.
            if(getPageCache().get("hide-checkpointpanelap")!=null){
                view.setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
            }

            view.setEnable(Boolean.TRUE, new String[] { "rescanopinion", "pendingopinion",
					"pendingopinions" });
            // 检查是否启用了信用积分体系
            setSubScoreRuleVisiable(view);
            FormShowParameter showParam = getView().getFormShowParameter();
            String poolType_Mytask = (String) showParam.getCustomParam("pooltype-mytask");
            boolean isQualityTask ="task_quality_docheck".equals(showParam.getFormId())||"task_quality_dorectify".equals(showParam.getFormId())||"task_quality_doreview".equals(showParam.getFormId());
			boolean isCompletMyTask = StringUtils.isNotEmpty(poolType_Mytask) && "2".equals(poolType_Mytask);
            //非质检任务且非已办事项，或DHC问询单时，隐藏违规规则选择
			if (!isQualityTask && !isCompletMyTask || isDhcInquirybill()) {
				view.setVisible(Boolean.FALSE, new String[] { "selectbreakrule" });
			}
            // 设置默认值
            setDefaultOpinion(true);

        } else if ("2".equals(operation)) {
            // 带入驳回意见
			model.setValue("opinion", getPageCache().get("apprevalmessage_fail"));

			view.setVisible(Boolean.FALSE, new String[] { "pendingopinion", "pendingopinions", "rescanopinion",
					"selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan"});
			view.setVisible(Boolean.TRUE,
					new String[] { "opinion", "decisionitem", "withdrawal", "innermsg", "save",
							"submit", "submitandnext","checkpointpanelap" });
            if(getPageCache().get("hide-checkpointpanelap")!=null){
                view.setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
            }

            // 设置默认值
            setDefaultOpinion(false);

            String taskId = getPageCache().get("taskid");
            boolean isShowDecisionItem = false;
			// decisionitem must have a value here, since toString is called on it directly.
			String decisionItem = model.getValue("decisionitem").toString();
			// Only decision items "2" and "4" can bring up the current decision item field.
			boolean con1 = StringUtils.equals("2",decisionItem) || StringUtils.equals("4", decisionItem);
			// In the completed pool the field is shown only when a decision item was already
			// saved. Otherwise the task's bd_nopass decision items are loaded, and the field is
			// shown when any exist.
			if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
				isShowDecisionItem = con1 && (model.getValue("curdecisionitem") != null);
            } else {
            	if(con1) {
                    if (CollectionUtils.isEmpty(relationIds)) {
                        // taskid must be in the page cache as a numeric string, or parseLong
                        // throws.
                        relationIds = TaskApprevalPluginUtil.getDecisionItemId("bd_nopass", Collections.singletonList(Long.parseLong(taskId)));
                    }
                    isShowDecisionItem = !CollectionUtils.isEmpty(relationIds);
            	}
            }
			getView().setVisible(isShowDecisionItem, new String[] { "curdecisionitem" });
			getView().setVisible(Boolean.FALSE, new String[] {"decisionrejection" });
            // The rejection panel depends only on curdecisionitem having a value, not on whether
            // that field is shown.
            if (model.getValue("curdecisionitem") != null) {
				getView().setVisible(Boolean.TRUE, new String[] {"decisionrejection" });
            }
            // The cache holds "0" when the decision item field is shown and required, and "1" when
            // it is not.
            getPageCache().put("isMustInput", isShowDecisionItem ? "0" : "1");
			if (isShowDecisionItem) {
				FieldEdit edit = (FieldEdit) this.getControl("curdecisionitem");
				edit.setMustInput(true);
			}
        } else if ("3".equals(operation)) {
            view.setVisible(Boolean.FALSE, new String[] { "opinion", "decisionitem", "withdrawal", "innermsg",
					"rescanopinion", "selectbreakrule", "selectsubscorerule", "cancelpending",
					"cancelrescan","curdecisionitem", "decisionrejection" });
            view.setVisible(Boolean.TRUE, new String[] { "pendingopinion", "pendingopinions", "save", "submit", "submitandnext" });

        } else if ("4".equals(operation)) {
            view.setVisible(Boolean.FALSE, new String[] { "opinion", "decisionitem", "withdrawal", "innermsg",
					"pendingopinion", "pendingopinions", "selectbreakrule", "selectsubscorerule", "cancelpending", "cancelrescan","curdecisionitem", "decisionrejection" });
            view.setVisible(Boolean.TRUE, new String[] { "rescanopinion", "save", "submit", "submitandnext" });
        }

    }

    /**
     * 检查是否启用了信用积分体系
     *
     * @param view  视图
     */
	private void setSubScoreRuleVisiable(IFormView view) {
		boolean isHisTask = isHisTask();
		long taskId = getCacheTaskIDLong();
		Boolean openCreditControl;
		if (isHisTask) {
			openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByHisTask(taskId);
		} else {
			DynamicObject taskInfo = TaskCreditHelper.getTaskInfo(taskId);
			openCreditControl = WorkFlowCreditHelper.isOpenCreditControlByTaskId(taskInfo);
		}
		// A null answer from the credit helpers counts as credit control being enabled.
		if (openCreditControl == null || openCreditControl) {
			boolean relatedSubScoreRule = billRelatedSubScoreRule();
			view.setVisible(relatedSubScoreRule, new String[] { "selectsubscorerule" });
		} else {
			view.setVisible(Boolean.FALSE, new String[] { "selectsubscorerule" });
		}
	}

    /**
     * 根据不同操作隐藏不同选项
     *
     * @param operation
     *            决策的操作
     * @param state
     *            审批任务的状态
     * @param pooltype
     *            查询属于什么类型的任务
     */
    private void setOpVisible(String operation, String state, String pooltype,IFormView view,IDataModel model) {

        // An audit-passed or audit-not-passed state sets the operation group regardless of the
        // operation argument. Rescan and pause only hide the operation control when no operation
        // "1" to "4" was given.
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "1");
        } else if (TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            model.setValue("operationgroupfield", "2");
        } else if ("1".equals(operation)) {
            model.setValue("operationgroupfield", "1");
        } else if ("2".equals(operation)) {
            model.setValue("operationgroupfield", "2");
        } else if ("3".equals(operation)) {
            model.setValue("operationgroupfield", "3");
        } else if ("4".equals(operation)) {
            model.setValue("operationgroupfield", "4");
        } else if (TaskStateEnum.RESCAN.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE, new String[] { "operation" });
        } else if (TaskStateEnum.PAUSE.getValue().equals(state)) {
            view.setVisible(Boolean.FALSE, new String[] { "operation" });
        }
    }

    /**
     * 加载工具栏
     *
     * @param billTypeId
     *            任务所在的业务流程id
     * @param tasktypeId
     *            任务的类型id
     */
    private void setBillToolbar(Long billTypeId, Long tasktypeId) {
        Map<String, Map<String, Object>> needShowButtonAps = BillAttributeControlUtil
                .getNeedShowButtonAps(billTypeId, tasktypeId);
        int needShowButtonSize = needShowButtonAps.size();
        // 工具栏最多10个按钮，隐藏多余的按钮
        for (int i = needShowButtonSize + 1; i <= 10; i++) {
            getView().setVisible(Boolean.FALSE, new String[] { "billbar" + i });
        }
        // 如果没有开启影像显示 直接隐藏影像按钮
		boolean displayImage = SscImageServiceUtil.imageDisplayCtrlById(billTypeId);
        if (!displayImage) {
            getView().setVisible(Boolean.FALSE, new String[] { "bar_image" });
        }

        int index = 1;
        for (Map.Entry<String, Map<String, Object>> entry : needShowButtonAps.entrySet()) {
			String key = entry.getKey();
			// For DHC inquiry bills a skipped knowledge button still uses up its slot: that slot
			// is hidden and the next entry goes in the following slot.
			if (isDhcInquirybill()) {
				if (isHisTask()) {
					if ("addknowledge".equals(key)) {
						getView().setVisible(Boolean.FALSE, new String[] { "billbar" + index });
						index++;
						continue;
					}
				} else {
					if ("viewknowledge".equals(key)) {
						getView().setVisible(Boolean.FALSE, new String[] { "billbar" + index });
						index++;
						continue;
					}
					if (isFromAdmin() && "addknowledge".equals(key)) {
						getView().setEnable(Boolean.FALSE, new String[] { "billbar" + index });
					}
				}
			}

            Map<String, Object> value = entry.getValue();
			String[] ctrlapnames = value.get("ctrlapname").toString().split("\\.");
			String[] ctrlapnumbers = value.get("ctrlapnumber").toString().split("\\.");

            HashMap<String, Object> map = new HashMap<String, Object>();
            IPageCache pageCache = getPageCache();

            LocaleString localeString = new LocaleString();
            // The label is the last dot-separated part of ctrlapname, so "a.b.c" shows as "c". The
            // toolbar key stored below is the first part of ctrlapnumber.
            localeString.setLocaleValue(ctrlapnames[ctrlapnames.length - 1]);
			map.put("text", localeString);
			getView().updateControlMetadata("billbar" + index, map);
			pageCache.put("billbar" + index + "_key", key);
			pageCache.put("billbar" + index + "_number",
					value.get("opkey") == null ? "" : value.get("opkey").toString());
			pageCache.put("billbar" + index + "_toolbar", ctrlapnumbers[0]);
            index++;
            // Stops at ten entries, because there is no billbar11 slot.
            if (index > 10) {
                break;
            }
        }

        // 流转按钮：首先去到任务表获取assignId
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(getPageCache().get("taskid")));
        String entityName = null;
        DynamicObject dynamicObject;
        // A historical task keeps its assignid in the history table, and a live task in the task
        // table. The entity name is kept for the fallback lookup below.
        if (isHisTask()) {
			dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid", new QFilter[] { qFilter });
            entityName = "task_taskhistory";
        } else {
			dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid", new QFilter[] { qFilter });
            entityName = "task_task";
        }
		// assignid is read as a string. An empty value means there is no workflow assignment, so
		// circulation is not offered.
		if (StringUtils.isEmpty((String)dynamicObject.get("assignid"))) {
			getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});

		} else {
			Long assignId = Long.valueOf((String) dynamicObject.get("assignid"));
			// The assignment id is cached for use after the toolbar is built.
			getPageCache().put("assignId",assignId.toString());
			TaskInfo task = WorkflowServiceHelper.findTaskById(assignId);

			// The circulation button stays only when the control JSON has circulate set to "true".
			// A missing key parses as false and hides it.
			if (task != null && StringUtils.isNotBlank(task.getControl())) {
				Map<String, Object> map = SerializationUtils.fromJsonString(task.getControl(), Map.class);

				String circulate = (String) map.get("circulate");
				if (!Boolean.parseBoolean(circulate)) {
					getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
				}
			}
			//如果是已办事项就要走这个方法
			if (task == null && entityName.equals("task_taskhistory")) {
				DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control", new QFilter[]{new QFilter("id", "=", assignId)});
				String circulate = null;
				// If several rows come back, only the last row's control value is used.
				for (DynamicObject controlValue : control) {
					circulate = (String) controlValue.get("control");
				}
				if (!StringUtils.isEmpty(circulate)) {
					String circulateResult = "false";
					// Only a quoted value such as "circulate":"true" matches. When nothing
					// matches, the default "false" hides the button, and any matched value other
					// than "false" keeps it visible.
					String regex = "\"circulate\":\"(.*?)\"";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(circulate);
					if (matcher.find()) {
						circulateResult = matcher.group(1);
					}
					if (circulateResult.equals("false")) {
						getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
					}
				} else {
					getView().setVisible(Boolean.FALSE, new String[]{"btncirculation"});
				}
			}
		}

    }

    /**
     * 加载人工检查点
     *
     * @param taskid
     *            获取任务的id
     * @param billTypeId
     *            业务流程的id
     */
    private void setArtiCheckPoint(Long taskid, Long billTypeId, String pooltype, Long tasktypeId, Object billId) {

		QFilter filter = new QFilter("taskid", "=", String.valueOf(taskid));
		DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query(
				"task_articheckpointrecord",
				"articheckpoint as articheckpointid,articheckpoint.name as articheckpointname,iscontented as articheckpointselected",
				new QFilter[] { filter });
        // With no saved checkpoint records, a completed task shows no panel. Other tasks fall back
        // to the checkpoint configuration of the bill type and task type.
        if (articheckpointrecords == null || articheckpointrecords.size() == 0) {
            // 已审任务没有检查点记录时直接隐藏检查点面板
			if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
				getView().setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
                return;
            }

            articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(tasktypeId), billId);
            if(articheckpointrecords == null){
				getView().setVisible(Boolean.FALSE, new String[] { "checkpointpanelap" });
                // Records the missing configuration so that later operation switches keep the
                // panel hidden.
                getPageCache().put("hide-checkpointpanelap","true");
                return;
            }
        }
		// 封装成页面需要的格式
		TableValueSetter vs = new TableValueSetter();
		// Row i of the entry gets the i-th record's checkpoint id, checked state and name.
		for (int i = 0; i < articheckpointrecords.size(); i++) {
			DynamicObject articheckpointrecord = (DynamicObject) articheckpointrecords.get(i);
			vs.set("articheckpointid", articheckpointrecord.getString("articheckpointid"), i);
			vs.set("checkboxfield", articheckpointrecord.getString("articheckpointselected"), i);

			vs.set("articheckpointname", articheckpointrecord.getString("articheckpointname"), i);

		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
		// Called only after the entry rows have been created from the records.
		checkBoxFieldChanged(true);

    }

    /**
     * 嵌入显示单据页面
     */
    private void setEmbedViewVisible() {
        if (!isEmbedBill()) {
			getView().setVisible(Boolean.FALSE, new String[] { "iframeap" });
        }
    }

	private boolean openBillView(String billID, String bindform, Long taskid, String bizdata, String state,
			String pooltype, String pooltype_mytask, boolean isembed, String billNumber) {
    	// An embedded bill is loaded into the page's iframe, and this path always reports success.
    	if(isembed){
    		openEmbedView(billID);
        	return true;
    	}
		return openNextBillView(billID, bindform, taskid, bizdata, state, pooltype, pooltype_mytask, billNumber);
	}

	private void openEmbedView(String billID) {
		// The load flag is reset to "false" before the iframe gets its new source.
		getPageCache().put("SSC_FORM_ISLOAD", "false");
		String taskID = this.getPageCache().get("taskid");
		boolean isHis = isHisTask();
		String extUrl = getExtUrl(billID, taskID, isHis);
		IFrame frame = (IFrame) getControl("iframeap");
		frame.setSrc(extUrl);
	}

	private String getExtUrl(String billID, String taskID, boolean isHis) {
		TaskFacade taskFacade = ErpFactory.getTaskFacade(getErpNumberAndCacheBindNum());
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl billID : " + billID + "; taskID: " + taskID + "; isHis:" + isHis);
		String extUrl = taskFacade.getEmbedViewUrl(billID, taskID, isHis);
		log.info("kd.ssc.task.formplugin.TaskApprevalPlugin.getExtUrl getEmbedViewUrl end");
		return extUrl;
	}

	private DynamicObject getExtparam() {
        String taskID = this.getPageCache().get("taskid");
        boolean isHis = isHisTask();
        return getExtParamByTKID(taskID, isHis);
    }

}
