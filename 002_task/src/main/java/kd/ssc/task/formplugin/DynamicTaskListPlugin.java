/*
 * Drives the dynamic task-pool list and the way it is opened. initialize reads showsscid, showtype
 * and showpooltype from the view's custom parameters, then registers the task object that Factory
 * builds as an extra plugin on the list view. openBillList is the opening side: it puts those same
 * parameters on a ListShowParameter, along with bill class, task type, image and organization
 * hints. It picks the list form, which defaults to "task_dypool" and is replaced by a task pool's
 * query list when the bill type or bill class names one. It then shows the list in a container tab
 * and returns the page id.
 */
package kd.ssc.task.formplugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.formplugin.taskpool.AllTask;
import kd.ssc.task.formplugin.taskpool.Factory;
import kd.ssc.task.formplugin.taskpool.helper.TaskPoolKDStringHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DynamicTaskListPlugin extends AbstractListPlugin
{
  private static final Log log = LogFactory.getLog(DynamicTaskListPlugin.class);

  /**
   * openBillList writes the literal "PAMAM_ISUSEIMAGE", so that literal must stay equal to this
   * constant.
   */
  public static final String KEY_ISUSEIMAGE = "PAMAM_ISUSEIMAGE";

  public void initialize()
  {
    super.initialize();
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    Map<String, Object> customParams = formShowParameter.getCustomParams();
    long sscId = 0L;
    String showtype = "";
    String showpooltype = "";
    try {
      // A missing or non-numeric showsscid makes toString or parseLong throw, and any such
      // exception is rethrown as a business exception telling the caller the parameters are
      // required. A missing showtype or showpooltype is only null and does not throw here.
      sscId = Long.parseLong(customParams.get("showsscid").toString());
      showtype = (String)customParams.get("showtype");
      showpooltype = (String)customParams.get("showpooltype");
    }
    catch (Exception e) {
      throw new KDBizException(
        ResManager.loadKDString("该查询配置是系统预置，需要传递必录参数：共享任务中心，处理环节，任务类型。不传递参数不能使用。", 
        "DynamicTaskListPlugin_0", "ssc-task-formplugin", 
        new Object[0]));
    }
    // The task is chosen from the show type and from the action derived from the pool type.
    // Registering it on the plugin proxy makes its list events run together with this plugin's.
    AllTask task = Factory.getTask(
      Factory.TaskShowType.getTaskShowType(showtype), 
      getView(), sscId, Factory.getAction(showpooltype));
    ListViewPluginProxy listViewPluginProxy = 
      (ListViewPluginProxy)getView().getService(FormViewPluginProxy.class);
    listViewPluginProxy.registerPlugin(task);
  }

  /**
   * Returns the page id of the list it shows. showpooltype and showtype feed the parameters that
   * initialize requires, and nullable arguments are simply left out of the parameters.
   */
  public static String openBillList(AbstractFormPlugin plugin, String title, String tabKey, long showsscid, String nodeId, @NotNull String showpooltype, @NotNull String showtype, Long billTypeClass, Long showbilltype, Long taskType, String qfilter)
  {
    ListShowParameter listShowParameter = new ListShowParameter();
    // Embeds the list in the container named by tabKey at full height, without the list's own
    // title.
    listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
    StyleCss styleCss = new StyleCss();
    styleCss.setHeight("100%");
    listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
    listShowParameter.setShowTitle(false);
    if (StringUtils.isNotBlank(title)) {
      listShowParameter.setCaption(title);
    }
    listShowParameter.getOpenStyle().setTargetKey(tabKey);
    listShowParameter.setCustomParam("shownodeid", nodeId);
    listShowParameter.setCustomParam("showsscid", Long.valueOf(showsscid));
    listShowParameter.setCustomParam("showbilltype", showbilltype);

    listShowParameter.setCustomParam("showpooltype", showpooltype);
    listShowParameter.setCustomParam("showtype", showtype);

    String sscType = DutyManageDataHelper.getSSCType(Long.valueOf(showsscid));
    listShowParameter.setCustomParam("sscType", sscType);
    List<Object> billclassifys = null;
    // A non-leaf class expands to every class whose longnumber starts with its own longnumber plus
    // a dot. For example, "01" matches "01.02" and "01.02.03" but neither "01" itself nor "010". A
    // leaf class stands for itself only. If the class is not found, no class list is set and
    // billclassifys stays null.
    if (billTypeClass != null) {
      DynamicObject dynamicObject = 
        QueryServiceHelper.queryOne("task_billclassify", 
        "longnumber,isleaf", new QFilter[] { new QFilter("id", "=", 
        billTypeClass) });
      if (dynamicObject != null) {
        boolean isleaf = dynamicObject.getBoolean("isleaf");
        if (!isleaf) {
          String longnumber = dynamicObject.getString("longnumber");
          billclassifys = QueryServiceHelper.queryPrimaryKeys(
            "task_billclassify", 
            new QFilter[] { new QFilter("longnumber", "like", longnumber + ".%") }, 
            null, -1);
        }
        else {
          billclassifys = Collections.singletonList(billTypeClass);
        }
        listShowParameter.setCustomParam("showbillclassid", billclassifys);
      }
    }

    if (taskType != null) {
      listShowParameter.setCustomParam("showtasktypeid", taskType);
    }

    // The image flag is decided in one of three ways. With a bill type, it is that bill's
    // isuseimage, read from at most one row. Otherwise, with classes, it is whether any task bill
    // in those classes uses images. Otherwise it is whether any task bill of the shared center
    // does.
    if (showbilltype != null) {
      boolean useImage = false;
      DataSet dataSet = 
        QueryServiceHelper.queryDataSet(
        "querytaskTypeByBilltype", "task_taskbill", "isuseimage", 
        new QFilter[] { new QFilter("id", "=", showbilltype) }, null, 1);
      // Closes the DataSet on every path. If reading already failed, an exception from close is
      // attached as suppressed instead of replacing the read failure.
      Throwable failure = null;
      try { for (Row row : dataSet)
          if ((!useImage) && (row
            .getBoolean("isuseimage").booleanValue())) {
            useImage = true;
          }
      } catch (Throwable readFailure)
      {
        failure = readFailure;

        throw readFailure; } finally { if (dataSet != null) if (failure != null) try { dataSet.close(); } catch (Throwable closeFailure) { failure.addSuppressed(closeFailure); } else dataSet.close(); } 
      listShowParameter.setCustomParam("PAMAM_ISUSEIMAGE", Boolean.valueOf(useImage));
    } else if (billclassifys != null)
    {
      QFilter[] qFilters = new QFilter[2];
      qFilters[0] = new QFilter("group", "in", billclassifys);
      qFilters[1] = new QFilter("isuseimage", "=", Boolean.valueOf(true));
      boolean useImage = QueryServiceHelper.exists(
        "task_taskbill", qFilters);
      listShowParameter.setCustomParam("PAMAM_ISUSEIMAGE", Boolean.valueOf(useImage));
    } else {
      QFilter[] qFilters = new QFilter[2];
      qFilters[0] = new QFilter("ssccenter", "=", Long.valueOf(showsscid));
      qFilters[1] = new QFilter("isuseimage", "=", "1");
      boolean useImage = QueryServiceHelper.exists(
        "task_taskbill", qFilters);
      listShowParameter.setCustomParam("PAMAM_ISUSEIMAGE", Boolean.valueOf(useImage));
    }
    listShowParameter.setBillFormId("task_dypool");

    listShowParameter.setCustomParam("qfilter", qfilter);

    // A positive bill type only counts if its task bill has a task pool (taskpool.id > 0). The
    // "completed" pool type takes the pool's querylisth list and other types take querylist. A
    // blank number keeps the default form.
    if ((showbilltype != null) && (showbilltype.longValue() > 0L)) {
      String query = "taskpool.querylist.number,taskpool.querylisth.number,entryentity.tasktype";
      QFilter qFilter = new QFilter("id", "=", showbilltype);
      QFilter qFilter2 = new QFilter("taskpool.id", ">", Integer.valueOf(0));
      DynamicObject dynamicObject = 
        BusinessDataServiceHelper.loadSingle(
        "task_taskbill", query, new QFilter[] { qFilter, qFilter2 });
      if (dynamicObject != null) {
        String biiFormId;
        if ("completed".equals(showpooltype))
          biiFormId = 
            dynamicObject.getString("taskpool.querylisth.number");
        else {
          biiFormId = dynamicObject.getString("taskpool.querylist.number");
        }
        if (StringUtils.isNotBlank(biiFormId)) {
          listShowParameter.setBillFormId(biiFormId);
          listShowParameter.setCaption(TaskPoolKDStringHelper.myTask());
        }
        DynamicObjectCollection taskTypeColl = 
          dynamicObject.getDynamicObjectCollection("entryentity");
        if ((taskTypeColl != null) && (!taskTypeColl.isEmpty())) {
          // Passes the task type ids from the bill's entry rows, and the organizations related to
          // the shared center, on to the list.
          List taskTypeList = 
            (List)taskTypeColl.stream()
            .map(dd -> Long.valueOf(dd.getLong("tasktype.id")))
            .collect(Collectors.toList());
          listShowParameter.setCustomParam("showtasktypes", taskTypeList);
        }
        List orgList = 
          OrgRelationQueryHelper.getFromOrgList(Long.valueOf(showsscid));
        if ((orgList != null) && (!orgList.isEmpty())) {
          listShowParameter.setCustomParam("showorg", orgList);
        }
      }
    } else if (billTypeClass != null) {
      QFilter qFilter1 = new QFilter("id", "=", 
        billTypeClass);
      QFilter qFilter2 = new QFilter("enabletaskpool", 
        "=", "1");
      DynamicObject classifyDo = 
        BusinessDataServiceHelper.loadSingle("task_billclassify", 
        "id,number,taskpool.querylist.number,taskpool.querylisth.number", 
        new QFilter[] { qFilter1, qFilter2 });

      if (classifyDo != null) {
        String biiFormId;
        if ("completed".equals(showpooltype))
          biiFormId = classifyDo.getString("taskpool.querylisth.number");
        else {
          biiFormId = classifyDo.getString("taskpool.querylist.number");
        }
        if (StringUtils.isNotBlank(biiFormId)) {
          listShowParameter.setBillFormId(biiFormId);
          listShowParameter.setCaption(TaskPoolKDStringHelper.myTask());
        }
      }
    }

    // If a view is already known under this parameter's page id, it gets sendFormAction before the
    // new list is shown.
    IFormView listView = plugin.getView().getView(listShowParameter.getPageId());

    if (null != listView)
    {
      plugin.getView().sendFormAction(listView);
    }

    plugin.getView().showForm(listShowParameter);
    log.info("DynamicTaskListPlugin.openBillList : biiFormId = {}", 
      listShowParameter.getBillFormId());

    // Callers can use the returned page id to find the opened list view later.
    return listShowParameter.getPageId();
  }
}
