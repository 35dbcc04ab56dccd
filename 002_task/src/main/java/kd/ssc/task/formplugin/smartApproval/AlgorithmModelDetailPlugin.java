/*
 * Drives a form that shows one approval-prediction algorithm model in detail. On open it checks
 * permission, then shows figures for the model's two most recent training runs, a ring chart of
 * accuracy, a pie chart of its strongest influence factors, a bar chart of per-value relativity
 * for one factor, and a list of predictions filtered and annotated by model kind. The model is
 * chosen by the "number" custom parameter, which afterCreateNewData defaults to the UNPASS model.
 * The page cache holds the default factor field and the newest run's relativity JSON between
 * afterCreateNewData and later pie-slice clicks, which redraw the bar chart without reloading.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.smartApproval.enums.AlgriModelNameEnum;
import kd.ssc.smartApproval.enums.BillFieldSourceDescEnum;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.util.DateUtil;

/**
 * 智能决策-算法详情
 */
public class AlgorithmModelDetailPlugin extends AbstractFormPlugin {

  /**
   * Used by convertId2Name and drawBarChart4Relativity to record parse failures; in both places
   * the failure is logged rather than rethrown.
   */
  private static final Log log = LogFactory.getLog(AlgorithmModelDetailPlugin.class);

  /** 饼图颜色数据，依次用到环形图的颜色 */
  private static final String[] pieItemColors =
      {"#40A9FF", "#45DAD1", "#73D13D", "#FFC53D", "#FFA940", "#6682F5"};

  /**
   * Page-cache key where packPieItem stores the raw field of the highest-rated factor.
   * afterCreateNewData reads it to choose the first bar chart, and an empty value means no factor
   * rows existed.
   */
  private static final String defaultShowFieldCacheKey = "default";
  /**
   * Page-cache key for the newest run's newrecommend_tag JSON, stored once in afterCreateNewData
   * and read again by click.
   */
  private static final String relativityValueCacheKey = "value";

  /**
   * Indexes into the array from loadModelIterationInfo, which is sorted newest first, so 0 is the
   * latest run and 1 the one before it.
   */
  private static final int curIndex = 0;
  private static final int lastIndex = 1;

  /**
   * Cancels opening with a message unless the permission check on task_algri_mode returns 1 for
   * the current user in the form's app. Any other result blocks the form.
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    Long userId = RequestContext.get().getCurrUserId();
    String appId = "";
    // A failure while reading the show parameter is swallowed so that appId stays empty and the
    // "ssc" fallback below applies.
    try {
      appId = this.getView().getFormShowParameter().getAppId();
    } catch (Exception ex) {
    }
    if (StringUtils.isBlank(appId)) {
      appId = "ssc";
    }

    int hasAddPermission = PermissionServiceHelper.checkPermission(userId, 0L, appId, "task_algri_mode",
        "47150e89000000ac");
    if (hasAddPermission != 1) {
      e.setCancelMessage(ResManager.loadKDString("无“AI算法管理”的“查询”权限，请联系管理员。",
          "AlgorithmModelDetailPlugin_4", "ssc-task-formplugin", new Object[] {}));
      e.setCancel(true);
    }
  }

  /**
   * fillResultInfo4BillList runs here so the list's filter and data listeners exist before the
   * list loads. If no "number" was passed in, none of its branches match yet; afterCreateNewData
   * sets the default and calls it again.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addClickListeners("piechart");
    fillResultInfo4BillList();

    BillList billList = this.getControl("billlistap");
    // Only the subject column reacts. It opens task_predict_parse in a new main tab and passes the
    // clicked row's primary key as the "id" parameter.
    billList.addHyperClickListener(event -> {
      if ("subject".equals(event.getFieldName())) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_predict_parse");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("id",
            ((BillListHyperLinkClickEvent) event).getCurrentRow().getPrimaryKeyValue());
        this.getView().showForm(showParameter);
      }
    });
  }

  /**
   * Picks one of four list configurations by the "number" custom parameter. An absent or
   * unrecognised number leaves the list unfiltered, with predictresultinfo unfilled.
   */
  private void fillResultInfo4BillList() {
    // 获取自定义参数
    String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
    if (AlgriModelNameEnum.UNPASS.getNumber().equals(number)) {
      processBillInfo4UNPASS();
    } else if (AlgriModelNameEnum.BREAKRULE.getNumber().equals(number)) {
      processBillInfo4BREAKRULE();
    } else if (AlgriModelNameEnum.WITHDRAWAL.getNumber().equals(number)) {
      processBillInfo4WITHDRAWAL();
    } else if (AlgriModelNameEnum.OPERATION.getNumber().equals(number)) {
      processBillInfo4OPERATION();
    }
  }

  /**
   * UNPASS hides the other three result columns and lists rows with realpass 0 or 1, newest
   * prediction first. Before each page is packaged, predictpass is turned into its combo display
   * name from task_approval_result. A value with no matching combo item puts null into
   * predictresultinfo.
   */
  private void processBillInfo4UNPASS() {
    BillList billList = this.getControl("billlistap");
    billList.getView().setVisible(Boolean.FALSE, "breakrulepredictresult", "operationpredictresult",
        "withdrawalpredictresult");
    billList.setFilterParameter(
        new FilterParameter(new QFilter("realpass", "in", new String[] {"0", "1"}),
            "predicttime desc"));
    billList.addBeforePackageDataListener(event -> {
      MainEntityType entityType =
          EntityMetadataCache.getDataEntityType("task_approval_result");
      ComboProp comboProp = (ComboProp) EntityTypeUtil.getFieldProp("predictpass", entityType);
      Map<String, String> id2Name = comboProp.getComboItems().stream()
          .collect(Collectors.toMap(ValueMapItem::getValue, e -> e.getName().toString()));
      for (DynamicObject row : event.getPageData()) {
        row.set("predictresultinfo", id2Name.get(row.getString("predictpass")));
      }
    });
  }

  /**
   * BREAKRULE lists only rows with realpass 1. The breakrule id array of each row is turned into
   * rule names from fircm_subscorerule rows that have a name.
   */
  private void processBillInfo4BREAKRULE() {
    BillList billList = this.getControl("billlistap");
    billList.getView().setVisible(Boolean.FALSE, "realpredictresult", "operationpredictresult",
        "withdrawalpredictresult");
    billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "=", "1"), "predicttime desc"));
    billList.addBeforePackageDataListener(event -> {
      // The rule table is reloaded every time a page is packaged, so paging through the list
      // repeats this query.
      DynamicObject[] breakRules = BusinessDataServiceHelper.load("fircm_subscorerule", "id,name",
          new QFilter("name", "is not null", "").toArray());
      Map<String, String> id2Name =
          Arrays.stream(breakRules)
              .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
      String field = "breakrule";
      convertId2Name(field, id2Name, event.getPageData());
    });
  }

  /**
   * WITHDRAWAL lists rows with realpass 0 and turns withdrawal ids into names from
   * task_withdrawal, loading that table again for each page.
   */
  private void processBillInfo4WITHDRAWAL() {
    BillList billList = this.getControl("billlistap");
    billList.getView().setVisible(Boolean.FALSE, "realpredictresult", "breakrulepredictresult",
        "operationpredictresult");
    billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "=", "0"), "predicttime desc"));
    billList.addBeforePackageDataListener(event -> {
      DynamicObject[] withdrawals = BusinessDataServiceHelper.load("task_withdrawal", "id,name",
          new QFilter("name", "is not null", "").toArray());

      Map<String, String> id2Name =
          Arrays.stream(withdrawals)
              .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
      String field = "withdrawal";
      convertId2Name(field, id2Name, event.getPageData());
    });
  }

  /**
   * OPERATION also lists rows with realpass 0. Its operation values are combo values of the
   * decisionitem field on the approve form whose id TaskApprevalHelper returns.
   */
  private void processBillInfo4OPERATION() {
    BillList billList = this.getControl("billlistap");
    billList.getView().setVisible(Boolean.FALSE, "realpredictresult", "breakrulepredictresult",
        "withdrawalpredictresult");
    billList.setFilterParameter(new FilterParameter(new QFilter("realpass", "=", "0"), "predicttime desc"));
    billList.addBeforePackageDataListener(event -> {
      String approveFormId = TaskApprevalHelper.getApproveFormId();
      MainEntityType entityType =
          EntityMetadataCache.getDataEntityType(approveFormId);
      ComboProp comboProp =
          (ComboProp) EntityTypeUtil.getFieldProp("decisionitem", entityType);
      Map<String, String> id2Name = comboProp.getComboItems().stream()
          .collect(Collectors.toMap(ValueMapItem::getValue, e -> e.getName().toString()));
      String field = "operation";
      convertId2Name(field, id2Name, event.getPageData());
    });
  }

  /**
   * Each row's field holds a JSON-style array of quoted ids. The method writes the matching names
   * into predictresultinfo, joined with a full-width comma. Values of three characters or fewer,
   * such as "[]", are skipped, and ids with no name are dropped.
   */
  private void convertId2Name(String field, Map<String, String> id2Name,
      DynamicObjectCollection pageData) {
    for (DynamicObject row : pageData) {
      String idStr = row.getString(field);
      if (kd.bos.util.StringUtils.isNotEmpty(idStr) && idStr.length() > 3) {
        try {
          // Cutting two characters from each end and splitting on the quote-comma-quote separator
          // gives the bare ids. For example ["12","34"] becomes 12","34, then 12 and 34.
          String[] ids = idStr.substring(2, idStr.length() - 2).split("\",\"");
          StringBuilder nameStr = new StringBuilder();
          for (String id : ids) {
            String name = id2Name.get(id);
            if (name != null) {
              nameStr.append(id2Name.get(id)).append('，');
            }
          }
          // If no id resolved to a name, predictresultinfo keeps whatever value it already had.
          if (nameStr.length() > 0) {
            // Removes the separator appended after the last name, so "A，B，" becomes "A，B".
            nameStr.deleteCharAt(nameStr.length() - 1);
            row.set("predictresultinfo", nameStr.toString());
          }
        } catch (Exception e) {
          log.error(
              String.format("Error to parse %s field of task %s", field, row.getString("taskid")),
              e);
        }
      }
    }
  }

  /**
   * Fills the whole page from the model's newest run. The defaulted number is written back into
   * the show parameter, so fillResultInfo4BillList below and any later reads see the same model.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
    if (kd.bos.util.StringUtils.isEmpty(number)) {
      number = AlgriModelNameEnum.UNPASS.getNumber();
      this.getView().getFormShowParameter().setCustomParam("number", number);
    }
    // Returns zero, one or two records. Zero means the model has never been trained, and the page
    // is then left without figures or charts.
    DynamicObject[] top2ModelInfo = loadModelIterationInfo(number);
    if (top2ModelInfo.length == 0) {
      // 算法还未训练
      return;
    }
    // Sets the size, time, comparison, accuracy ring and prompt labels from one or both runs.
    setIterationInfo(top2ModelInfo);
    fillResultInfo4BillList();

    // 根据算法推断，进行图表绘制
    DynamicObject curModelInfo = top2ModelInfo[curIndex];
    AlgriModelNameEnum algriModelNameEnum =
        AlgriModelNameEnum.getByNumber(curModelInfo.getString("number"));
    if (algriModelNameEnum != null) {
      Label titleLabel = this.getControl("titlelabel");
      titleLabel.setText(algriModelNameEnum.getBridge().loadKDString());
    }
    // Must run before the cache read below, because packPieItem is what stores the default field.
    drawPieChart4InfluenceFactor(curModelInfo);

    // Empty when the newest run has no influentity rows, because packPieItem returns before
    // writing the key. The detail panel is then hidden and no bar chart is drawn.
    String field = this.getPageCache().get(defaultShowFieldCacheKey);
    if (kd.bos.util.StringUtils.isEmpty(field)) {
      // 算法影响因子数据不完整
      getView().setVisible(Boolean.FALSE, "fielddetailfp");
      return;
    }
    setFieldDescription(BillFieldSourceEnum.getBillFieldSourceName(field),
        BillFieldSourceDescEnum.getDescriptionByName(field));
    String value = curModelInfo.getString("newrecommend_tag");
    // Cached so that click can redraw the bar chart for other factors without reloading the model.
    this.getPageCache().put(relativityValueCacheKey, value);
    drawBarChart4Relativity(field, value);
  }

  /**
   * Handles clicks on the factor pie only. The event name is the slice's display name set by
   * packPieItem, and it is mapped back to its BillFieldSourceEnum entry.
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    if ("piechart".equals(control.getKey())) {
      String factorName = ((ChartClickEvent) evt).getName();
      // A click that does not land on a slice carries no name.
      if (factorName == null) {
        // 点击的部分不是饼图
        return;
      }

      BillFieldSourceEnum field = BillFieldSourceEnum.getBillFieldSourceByName(factorName);
      // Factors that have no enum entry have no relativity data, so the panel is hidden instead of
      // showing an empty chart.
      if (field == null) {
        // 其它影响因子，没有相关性数据
        getView().setVisible(Boolean.FALSE, "fielddetailfp");
        return;
      }
      setFieldDescription(factorName, BillFieldSourceDescEnum.getDescriptionByName(field.getFieldName()));
      // Reuses the JSON cached in afterCreateNewData. If that was never stored, the value is empty
      // and drawBarChart4Relativity only clears the chart.
      drawBarChart4Relativity(field.getFieldName(), this.getPageCache().get(relativityValueCacheKey));
    }
  }

  /**
   * The "config" no-op operation opens task_mapping_setting as a new main tab aimed at the "tabap"
   * target. The operation itself is not cancelled.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    Object source = args.getSource();
    if (source instanceof Donothing) {
      String opKey = ((Donothing) source).getOperateKey();
      if ("config".equals(opKey)) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_mapping_setting");
        showParameter.getOpenStyle().setTargetKey("tabap");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
      }
    }
  }

  /**
   * Shows the factor name followed by a full-width colon, fills in its description and makes the
   * detail panel visible. It is the only place that panel is shown again after being hidden.
   */
  private void setFieldDescription(String fieldName, String description) {
    final String desc = "：";
    Label fieldLabel = getControl("fieldlabel");
    fieldLabel.setText(fieldName + desc);
    Label descLabel = getControl("desclabel");
    descLabel.setText(description);
    getView().setVisible(Boolean.TRUE, "fielddetailfp");
  }

  /**
   * Trainsize is rounded to a whole number and createtime is formatted to the second. Accuracy is
   * read as a fraction and rounded to a whole percent: 0.846 becomes 84.6, which HALF_UP rounds to
   * 85. That percent chooses the ring colour and the prompt text.
   */
  private void setIterationInfo(DynamicObject[] top2ModelInfo) {
    DynamicObject current = top2ModelInfo[curIndex];
    Label trainSizeLabel = getControl("trainsizelabel");
    trainSizeLabel.setText(current.getBigDecimal("trainsize").setScale(0, RoundingMode.HALF_UP).toString());

    Label createTimeLabel = getControl("createtimelabel");
    createTimeLabel.setText(DateUtil.format(current.getDate("createtime"), "yyyy.MM.dd HH:mm:ss"));

    // With a single run the comparison label is left as it is. With two runs it shows the change
    // in percentage points: 0.912 minus 0.887 gives 0.025, times 100 gives 2.5, shown as "+2.5%".
    if (top2ModelInfo.length == 2) {
      DynamicObject last = top2ModelInfo[lastIndex];
      final BigDecimal percent = new BigDecimal(100);
      BigDecimal compareValue = current.getBigDecimal("accuracy")
          .subtract(last.getBigDecimal("accuracy"))
          .multiply(percent).setScale(1, RoundingMode.HALF_UP);
      String valueStr =
          compareValue.compareTo(BigDecimal.ZERO) >= 0 ? "+" + compareValue + "%" : compareValue + "%";
      Label compareLabel = this.getControl("comparelabel");
      compareLabel.setText(valueStr);
    }

    int accuracy = current.getBigDecimal("accuracy").multiply(new BigDecimal(100))
        .setScale(0, RoundingMode.HALF_UP).intValue();
    drawPieChart4Accuracy(accuracy);

    final String prompt;
    // Below 85 counts as low maturity, 85 to 94 as middling and 95 or more as high.
    // drawPieChart4Accuracy uses the same bands for its ring colour.
    if (accuracy < 85) {
      prompt =
          ResManager.loadKDString("当前算法模型成熟度较低，建议增加任务训练量，提高算法准确度。",
              "AlgorithmModelDetailPlugin_1", "ssc-task-formplugin");
    } else if (accuracy < 95) {
      prompt =
          ResManager.loadKDString("目前算法的成熟度已经达到一定水平，请谨慎参考算法预测的结果。",
              "AlgorithmModelDetailPlugin_2", "ssc-task-formplugin");
    } else {
      prompt =
          ResManager.loadKDString("当前算法预测的准确率较高，可为审核结果提供参考。",
              "AlgorithmModelDetailPlugin_3", "ssc-task-formplugin");
    }
    Label promptLabel = getControl("promptlabel");
    promptLabel.setText(prompt);
  }

  /**
   * Draws a two-slice ring: the accuracy percent in a band colour and the remainder, 100 minus
   * accuracy, in grey. The series is silent, so it does not react to the mouse. An accuracy of 85
   * gives slices of 85 and 15.
   */
  private void drawPieChart4Accuracy(final int accuracy) {
    PieChart pieChart = getControl("piechart4acc");
    pieChart.clearData();
    pieChart.setShowTooltip(false);
    pieChart.setShowLegend(false);

    PieSeries series = pieChart.createPieSeries("");
    series.setPropValue("silent", Boolean.TRUE);
    List<Object> data = new ArrayList<>();
    Map<String, Object> item1 = new HashMap<>();
    item1.put("value", accuracy);
    final String valueColor;
    if (accuracy < 85) {
      valueColor = "#E65E67";
    } else if (accuracy < 95) {
      valueColor = "#1890FF";
    } else {
      valueColor = "#73D13D";
    }
    item1.put("itemStyle", Collections.singletonMap("normal",
        Collections.singletonMap("color", valueColor)));
    data.add(item1);
    Map<String, Object> item2 = new HashMap<>();
    item2.put("value", 100 - accuracy);
    item2.put("itemStyle", Collections.singletonMap("normal",
        Collections.singletonMap("color", "#EDEDEE")));
    data.add(item2);
    series.setPropValue("data", data);

    Map<String, Object> labelMap = new HashMap<>();
    labelMap.put("show", Boolean.TRUE);
    labelMap.put("position", "center");
    labelMap.put("color", "#212121");
    labelMap.put("fontWeight", "#bold");
    // Rich-text label in the middle of the ring. {a|…} draws the number in the 40-size style and
    // {b|%} draws the percent sign in the 20-size style defined in richMap below.
    labelMap.put("formatter", "{a|" + accuracy + "}{b|%}");

    Map<String, Object> richMap = new HashMap<>();
    Map<String, Object> aMap = new HashMap<>();
    aMap.put("color", "#212121");
    aMap.put("fontWeight", "bold");
    aMap.put("fontSize", 40);
    richMap.put("a", aMap);
    Map<String, Object> bMap = new HashMap<>();
    bMap.put("color", "#212121");
    bMap.put("fontWeight", "bold");
    bMap.put("fontSize", 20);
    richMap.put("b", bMap);
    labelMap.put("rich", richMap);
    series.setPropValue("label", labelMap);

    // Inner and outer radii, which leave the hole where the centre label sits.
    series.setRadius("56%", "76%");
  }

  /**
   * 查询当前算法最近两次迭代数据。
   *
   * @return 一个或者两个DynamicObject(按迭代时间倒序，即：最新一次在前，倒数第二次在后)
   */
  private DynamicObject[] loadModelIterationInfo(String number) {
    // Newest first by createtime and at most two rows. The influentity entry fields are loaded
    // here because packPieItem reads factor names and rates from them.
    return BusinessDataServiceHelper.load("task_algri_mode",
        "number,name,accuracy,trainsize,createtime,newrecommend_tag,influentity.influencefactor,influentity.factorinflurate",
        new QFilter("number", "=", number).toArray(), "createtime desc", 2);
  }

  /**
   * The value JSON maps a field name to a map of value keys and relativity, for example
   * {"fuser":{"101":0.42,"102":0.17}}. The entries for the chosen field are sorted by relativity,
   * their keys turned into display names from that field's source data, and the top five drawn as
   * bars scaled by 100.
   */
  private void drawBarChart4Relativity(final String field, final String value) {
    BarChart barchart = getControl("barchart");
    barchart.clearData();
    // An empty value, or one with no entry for this field, only clears and refreshes the chart.
    if (kd.bos.util.StringUtils.isEmpty(value)) {
      barchart.refresh();
      return;
    }
    Map<String, HashMap<String, BigDecimal>> valueMap;
    try {
      // Unparseable JSON is logged and the method returns without refresh, so the chart stays
      // cleared.
      valueMap = SerializationUtils.fromJsonString(value, Map.class);
    } catch (Exception e) {
      log.error("Error to parse recommend field", e);
      return;
    }

    HashMap<String, BigDecimal> valueMapOfFiled = valueMap.get(field);
    if (valueMapOfFiled == null) {
      barchart.refresh();
      return;
    }

    // Sorted by relativity from highest to lowest, so the five-bar cut below keeps the strongest
    // values.
    final List<Map.Entry<String, BigDecimal>> sortedValue =
        valueMapOfFiled.entrySet().stream().sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
            .collect(Collectors.toList());

    final Map<String, String> id2Name;
    // For id-based fields each key is parsed as a Long before the query. A non-numeric key throws
    // NumberFormatException, which is not caught here.
    if (field.equals(BillFieldSourceEnum.fsscid.getFieldName())
        || field.equals(BillFieldSourceEnum.forgid.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name",
          new QFilter("id", "in", idSet).toArray());
      id2Name = Arrays.stream(orgs)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.fbilltypeid.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] billTypes = BusinessDataServiceHelper.load("task_taskbill",
          "id,name",
          new QFilter("id", "in", idSet).toArray());
      id2Name = Arrays.stream(billTypes)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.frecordtype.getFieldName())) {
      // Record-type keys are entity ids, so they are matched against dentityid as strings without
      // conversion.
      DynamicObject[] billEntities = BusinessDataServiceHelper.load("bos_entityinfo", "dentityid,name",
          new QFilter("dentityid", "in", valueMapOfFiled.keySet()).toArray());
      id2Name = Arrays.stream(billEntities)
          .collect(Collectors.toMap(e -> e.getString("dentityid"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.fcreatorid.getFieldName())
        || field.equals(BillFieldSourceEnum.fuser.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] users =
          BusinessDataServiceHelper.load("bos_user", "id,name",
              new QFilter("id", "in", idSet).toArray());
      id2Name = Arrays.stream(users)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.ffeetype.getFieldName())) {
      // 费用类型，目前不做映射
      id2Name = new HashMap<>();
    } else if (field.equals(BillFieldSourceEnum.fcreditlevel.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] levels = BusinessDataServiceHelper.load("task_creditlevel", "id,name",
          new QFilter("id", "in", idSet).toArray());
      id2Name = Arrays.stream(levels)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.forgpatternid.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] levels = BusinessDataServiceHelper.load("bos_org_pattern", "id,name",
          new QFilter("id", "in", idSet).toArray());
      id2Name = Arrays.stream(levels)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.fusertype.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] types = BusinessDataServiceHelper.load("bos_usertype", "id,name",
          new QFilter("id", "in", idSet).toArray());
      id2Name = Arrays.stream(types)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.withdrawal.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] withdrawals = BusinessDataServiceHelper.load("task_withdrawal", "id,name",
          new QFilter("id", "in", idSet).toArray());

      id2Name = Arrays.stream(withdrawals)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.breakrule.getFieldName())) {
      Set<Long> idSet =
          sortedValue.stream().map(e -> Long.parseLong(e.getKey())).collect(Collectors.toSet());
      DynamicObject[] rules = BusinessDataServiceHelper.load("fircm_subscorerule", "id,name",
          new QFilter("id", "in", idSet).toArray());

      id2Name = Arrays.stream(rules)
          .collect(Collectors.toMap(e -> e.getString("id"), e -> e.getString("name")));
    } else if (field.equals(BillFieldSourceEnum.operation.getFieldName())) {
      // Operation and state values are combo values, so their labels come from the combo items of
      // the field rather than from a table query.
      String approveFormId = TaskApprevalHelper.getApproveFormId();
      id2Name = getComboPropMap(approveFormId, "decisionitem");
    } else if (field.equals(BillFieldSourceEnum.fstate.getFieldName())) {
      id2Name = getComboPropMap("task_taskhistory", "state");
    } else {
      // 其它字段
      barchart.refresh();
      return;
    }

    // Draws at most five bars. Keys without a found name keep the raw key as their label, and each
    // relativity is scaled by 100, so 0.42 is drawn as 42.00.
    int size = 5;
    int count = 0;
    final ArrayList<String> xAxisNames = new ArrayList<>(size);
    final ArrayList<BigDecimal> data = new ArrayList<>(size);
    for (Map.Entry<String, BigDecimal> entry : sortedValue) {
      String name = id2Name.getOrDefault(entry.getKey(), entry.getKey());
      xAxisNames.add(name);
      data.add(entry.getValue().multiply(new BigDecimal(100)));
      if (++count == size) {
        break;
      }
    }

    barchart.setMargin(Position.top, "18%");
    barchart.setShowTooltip(true);
    // The tooltip shows the category label and the bar value.
    barchart.addTooltip("formatter", "{b}：{c}");

    BarSeries barSeries = barchart.createSeries(null);
    barSeries.setColor("#40A9FF");
    barSeries.setBarWidth("24");
    barSeries.setPropValue("label", Collections.singletonMap("show", Boolean.FALSE));
    barSeries.setPropValue("data", data);

    Axis xAxis = barchart.createXAxis(null, AxisType.category);
    xAxis.setPropValue("axisTick", Collections.singletonMap("show", Boolean.FALSE));
    xAxis.setPropValue("data", xAxisNames);

    // A value axis titled "相关性" with four split segments and no tick marks.
    Axis yAxis =
        barchart.createYAxis(ResManager.loadKDString("相关性", "AlgorithmModelDetailPlugin_0",
            "ssc-task-formplugin"), AxisType.value);
    yAxis.setPropValue("splitNumber", 4);
    yAxis.setPropValue("axisTick", Collections.singletonMap("show", Boolean.FALSE));
    barchart.refresh();
  }

  /**
   * 为获取某字段的值的映射表
   *
   * @param entity 目标实体
   * @param prop 目标字段
   * @return Map(key:字段值, value:字段名称)
   */
  private Map<String, String> getComboPropMap(String entity, String prop) {
    // Labels come from getLocaleValue for the current locale. If two items share a value, the
    // later item's name overwrites the earlier one.
    Map<String, String> value2Name = new HashMap<>(8);
    MainEntityType entityType =
        EntityMetadataCache.getDataEntityType(entity);
    ComboProp comboProp = (ComboProp) EntityTypeUtil.getFieldProp(prop, entityType);
    for (ValueMapItem comboItem : comboProp.getComboItems()) {
      value2Name.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
    }
    return value2Name;
  }

  /**
   * Turns the run's influence factor rows into at most six pie items. Keys ending in _month or
   * _day are folded into their base key, keeping the larger rate: fcreatetime_month 0.12 and
   * fcreatetime_day 0.20 give fcreatetime 0.20. A plain key and a folded key with the same base
   * overwrite each other in row order. Rates become whole percents, so 0.204 becomes 20.
   */
  private List<PieItem> packPieItem(DynamicObject modelInfo) {
    DynamicObjectCollection factors = modelInfo.getDynamicObjectCollection("influentity");
    if (factors.isEmpty()) {
      // 算法影响因子数据不完整
      return Collections.emptyList();
    }
    // 将月份、天因子进行合并
    Map<String, BigDecimal> factorMap = new HashMap<>();
    for (DynamicObject factor : factors) {
      String key = factor.getString("influencefactor");
      BigDecimal value = factor.getBigDecimal("factorinflurate");
      if (key.endsWith("_month")) {
        // 6 is the length of "_month".
        key = key.substring(0, key.length() - 6);
        BigDecimal old = factorMap.get(key);
        factorMap.put(key, old == null || old.compareTo(value) <= 0 ? value : old);
      } else if (key.endsWith("_day")) {
        // 4 is the length of "_day".
        key = key.substring(0, key.length() - 4);
        BigDecimal old = factorMap.get(key);
        factorMap.put(key, old == null || old.compareTo(value) <= 0 ? value : old);
      } else {
        factorMap.put(key, value);
      }
    }

    // Keeps the six highest rates, which matches the six entries of pieItemColors indexed in
    // buildSeries.
    final Stream<Map.Entry<String, BigDecimal>> sortedFactor =
        factorMap.entrySet().stream().sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
            .limit(6);

    final ArrayList<PieItem> itemList = new ArrayList<>(6);
    sortedFactor.forEach(e -> {
      final BigDecimal v = e.getValue().multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
      itemList.add(new PieItem(e.getKey(), BillFieldSourceEnum.getBillFieldSourceName(e.getKey()), v));
    });

    // 默认显示第一个字段的相关性
    this.getPageCache().put(defaultShowFieldCacheKey, itemList.get(0).field);
    return itemList;
  }

  /**
   * Builds the factor pie with a bottom-left circle legend. The legend's selectedMode is off, so
   * clicking it does not hide slices. Nothing is drawn when there are no factors.
   */
  private void drawPieChart4InfluenceFactor(DynamicObject modelInfo) {
    List<PieItem> pieItems = packPieItem(modelInfo);
    if (pieItems.isEmpty()) {
      return;
    }
    PieChart pieChart = getControl("piechart");
    pieChart.clearData();
    pieChart.setShowTooltip(true);
    pieChart.setShowLegend(true);
    pieChart.setLegendPropValue("x", "left");
    pieChart.setLegendPropValue("y", "bottom");
    pieChart.setLegendPropValue("itemHeight", 10);
    pieChart.setLegendPropValue("icon", "circle");
    pieChart.setLegendPropValue("itemWidth", 16);
    pieChart.setLegendPropValue("itemGap", 16);
    pieChart.setLegendPropValue("selectedMode", Boolean.FALSE);
    Map<String, Object> legendTextStyle = new HashMap<>();
    legendTextStyle.put("fontSize", 12);
    legendTextStyle.put("color", "#666");
    pieChart.setLegendPropValue("textStyle", legendTextStyle);

    buildSeries(pieChart, pieItems);
  }

  /**
   * Each data item carries the raw field next to its name and value, and its colour comes from
   * pieItemColors by position. The slice names are what click receives and maps back to fields.
   */
  private void buildSeries(PieChart pieChart, List<PieItem> pieItems) {
    PieSeries series = pieChart.createPieSeries("factorPie");
    List<Object> data = new ArrayList<>();
    for (int i = 0; i < pieItems.size(); i++) {
      Map<String, Object> item = new HashMap<>();
      PieItem pieItem = pieItems.get(i);
      item.put("name", pieItem.getName());
      item.put("value", pieItem.getValue());
      item.put("field", pieItem.getField());
      Map<String, Object> style =
          Collections.singletonMap("normal", Collections.singletonMap("color", pieItemColors[i]));
      item.put("itemStyle", style);
      data.add(item);
    }
    series.setPropValue("data", data);
    series.setPropValue("label", Collections.singletonMap("show", Boolean.FALSE));
    // A minimum slice angle of 3 keeps tiny factors visible and clickable.
    series.setPropValue("minAngle", 3);
    // The formatter is JavaScript source shown as name, value and percent. addFuncPath below
    // registers the tooltip → formatter path of this string.
    series.setPropValue("tooltip",
        Collections.singletonMap("formatter",
            "function(d) {return d.name + '：' + d.value + '（' + d.percent + '%）<br />click for detail';}"));

    List<Object> tooltipFuncPath = new ArrayList<>();
    tooltipFuncPath.add("tooltip");
    tooltipFuncPath.add("formatter");
    series.addFuncPath(tooltipFuncPath);

    series.setRadius("64%");
    // Shifts the pie left of and above centre, which leaves room for the bottom-left legend.
    Object[] position = {"44%", "38%"};
    series.setPropValue("center", position);
  }

  /**
   * Holds one pie slice for buildSeries. field is the raw factor key used for the page cache, name
   * is its display text and value is the rounded percent.
   */
  private static class PieItem {
    private String field;
    private String name;
    private BigDecimal value;

    public PieItem(String field, String name, BigDecimal value) {
      this.field = field;
      this.name = name;
      this.value = value;
    }

    public String getField() {
      return field;
    }

    public String getName() {
      return name;
    }

    public BigDecimal getValue() {
      return value;
    }
  }
}
