/*
 * Shows and edits a shared-service work calendar on one of three forms, chosen by the model's
 * entity name: a whole center, one user group, or one employee. Opening or refreshing fills the
 * center and user-group combos, draws the year grid with loadBaseWorkCalendar, and loads today's
 * settings into the day panel through markWorkCalendar. The page cache carries state between
 * events: the selected date, the calendar and date-entry ids found for that day (they decide
 * update versus insert on save), the selected person's uid, and a "dateTypeChange" flag that mutes
 * property-change handling while the code sets checkboxes itself. savePersonalizedData validates
 * the panel, writes it through the path for the current entity, and publishes a queue message
 * naming the affected users and the day.
 */
package kd.ssc.task.formplugin.workcalendar;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.common.workcalendar.WorkCalendarUtils;
import kd.ssc.task.formplugin.pojo.PersonInfo;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;

public class SscWorkCalendarBasePlugin extends AbstractFormPlugin{

	private static final Log log = LogFactory.getLog(SscWorkCalendarBasePlugin.class);
	/**
	 * Key of an optional custom form parameter; when it carries a value, selectSscID copies it
	 * into the sscId parameter so that center becomes the preselected combo item.
	 */
	private static final String IMICDIMENSION_BOS_ORG = "imicdimension_bos_org";

	/**
	 * Registers the year buttons, the calendar control (day clicks reach click() with key
	 * workcalendarap) and the toolbar (handled in itemClick).
	 */
	@Override
	public void initialize(){
		super.initialize();
		this.addClickListeners("preyear","nextyear");
		WorkCalendar workCalendar = this.getView().getControl("workcalendarap");
		workCalendar.addClickListener(this);
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * Adds the save button to the click listeners, next to the controls registered in initialize.
	 */
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		Button btn = this.getView().getControl("btn_save");
		btn.addClickListener(this);
	}
	
	/**
	 * The query with a null filter only asks whether any bos_org row exists; with none, opening is
	 * cancelled and the message is shown instead.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
        //判断行政组织是否存在，如果不存在，不能打开页面
        if(!QueryServiceHelper.exists("bos_org",null)) {
            //不存在行政组织，页面不显示
            e.setCancelMessage(ResManager.loadKDString("当前无行政组织，请先在“基础服务云”创建行政组织。",
                    "SscWorkCalendarBasePlugin_15","ssc-task-formplugin"));
            e.setCancel(true);
        }
    }

	/**
	 * Order matters: setShareCenter must run first, because getCurrentOrgId and getSscToday read
	 * the ssccenter and orgfield values it writes. Group and employee pages then run setGroup
	 * before loading, so getCurrentGroup is set when the calendar is queried.
	 */
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		setShareCenter();//加载共享列表
		//当前年为空，则默认取当前年份
		if(StringUtils.isEmpty(this.getModel().getDataEntity().get("year")+"")){
			setCurrentYear(Calendar.getInstance().get(Calendar.YEAR));
		}
		//获取当前共享中心
		String orgId = getCurrentOrgId();
		// Empty when setShareCenter found no centers and stored an empty value; the save button,
		// calendar panel and sync group are then hidden and nothing loads.
		if (StringUtils.isEmpty(orgId)){
			this.getView().showErrorNotification(ResManager.loadKDString("共享中心为空，请检查数据权限。","SscWorkCalendarBasePlugin_0","ssc-task-formplugin"));
			this.getView().setVisible(false, "btn_save","workcalendpanel", "syncothergroup");
			return;
		}

		this.getView().setVisible(true, "btn_save","workcalendpanel", "syncothergroup");

		// 根据实体不同，加载日历数据
		switch (getCurrentEntityName()) {
			case "ssc_workcalendar_center": // 共享中心——默认加载
				loadBaseWorkCalendar(getCurrentYear());
				initSingleSet(true);
				break;
			case "ssc_workcalendar_group": // 用户组——根据共享中心加载
				// setGroup selects the first group the current user may see and returns its id;
				// enableUserGroup then turns the edit buttons on or off, and its result tells
				// initSingleSet whether to enable the day-type controls.
				boolean enable = enableUserGroup(setGroup(orgId));
				loadBaseWorkCalendar(getCurrentYear());
				initSingleSet(enable);
				break;
			case "ssc_workcalendar_employee": // 个人——根据用户组加载
				boolean enableUser = enableUserGroup(setGroup(orgId));
				// The user list is built before markWorkCalendar runs inside initSingleSet, so the
				// person uid it caches is available when that person's own entries are overlaid on
				// the day.
				setUserList();
				loadBaseWorkCalendar(getCurrentYear());
				initSingleSet(enableUser);
				break;
			default:
				break;
		}
		// 更新时区、国家
		this.getView().updateView("country");
		this.getView().updateView("timezone");
	}

	/**
	 * On the center page userGroup stays empty, and enableUserGroup then only re-enables the
	 * buttons and returns true. On group and employee pages the group combo is rebuilt and reset
	 * to its first item, so a refresh drops any other group the user had chosen.
	 */
	@Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        if(evt.getItemKey().equals("bar_refresh")){
            // 刷新日历信息
            String userGroup = "";
            switch (getCurrentEntityName()) {
                case "ssc_workcalendar_group":
                    userGroup = setGroup(getCurrentOrgId());
                    break;
                case "ssc_workcalendar_employee":
                    userGroup = setGroup(getCurrentOrgId());
                    resetUser();
                    break;
                default:
                    break;
            }
            boolean enableUserGroup = enableUserGroup(userGroup);
            loadBaseWorkCalendar(getCurrentYear());
            initSingleSet(enableUserGroup);
            // 更新时区、国家
            this.getView().updateView("country");
            this.getView().updateView("timezone");
        }
    }

	/**
	 * The year is read from the model before any change, so both navigation cases work from the
	 * year currently shown.
	 */
	@Override
	public void click(EventObject evt){
		super.click(evt);
		Control control = (Control) evt.getSource();
		int year = getCurrentYear();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		//工作日历仅支持10年内设置数据。
		int maxYear = thisYear + 10;
		switch (control.getKey()){

			case "preyear":{
				// The model year is updated before the grid reloads, so later getCurrentYear calls
				// agree with the year the grid shows.
				setCurrentYear(year - 1);
				loadBaseWorkCalendar(year - 1);
				break;
			}
			case "nextyear":{
				int nextYear = year + 1;
				if(maxYear < nextYear){
					this.getView().showTipNotification(ResManager.loadKDString("工作日历仅支持设置10年内数据。","SscWorkCalendarBasePlugin_18","ssc-task-formplugin"));
				}else{
					setCurrentYear(year + 1);
					loadBaseWorkCalendar(year + 1);
				}
				break;
			}
			case "workcalendarap":{
				// On the employee page a day can only be picked while at least one person row is
				// listed, because the day panel shows that person's data.
				if(getCurrentEntityName().equals("ssc_workcalendar_employee") && this.getModel().getEntryEntity("cardentry").isEmpty()){
					this.getView().showTipNotification(ResManager.loadKDString("用户列表为空，无法切换日期。","SscWorkCalendarBasePlugin_20","ssc-task-formplugin"));
					return;
				}
				//获取选中的日期，进行标注
				List<String> dateList = ((WorkCalendar)this.getControl("workcalendarap")).getDateList();
				if(dateList.size() > 0){
					String selectDate = dateList.get(0);
					//初始化日期类型，在markWorkCalendar()中根据数据库中的数据判断日期类型并初始化
					resetMarkType();
					markWorkCalendar(selectDate);

				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The dateTypeChange flag is read once, before the switch. A value of "1" means the change
	 * came from this class's own setValue calls, and the checkbox cases then return at once, which
	 * keeps them from re-entering each other.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		String propName = e.getProperty().getName();
		Object dateTypeChange = getPageCache().get("dateTypeChange");
		Object orgId = getCurrentOrgId();
		switch (propName){
			case "ssccenter":{

				// orgfield follows the newly chosen center, so getSscToday uses that center's time
				// zone when it works out "today".
				this.getModel().setValue("orgfield", orgId);
				//如果当前页面为个人，则联动的数据是当前组的个人
				if(enableUserGroup(setGroup(orgId))){
					resetUser();
					loadBaseWorkCalendar(getCurrentYear());
					initSingleSet(true);
				}
				// 更新时区、国家
                this.getView().updateView("country");
                this.getView().updateView("timezone");

				break;
			}
			case "usergroup":{
				//切换用户组时，判断用户组是否被删除，判断用户组是否被停用
				String userGroup = getCurrentGroup();
				if(StringUtils.isNotEmpty(userGroup)){
					// If the selected group id no longer exists in task_usergroup, the combo is
					// rebuilt for the center and its first group is used instead.
					boolean exists = QueryServiceHelper.exists("task_usergroup", new QFilter[]{new QFilter("id", "=", Long.parseLong(userGroup))});
                    if (!exists){ // 被删除
						setGroup(orgId);
						userGroup = setGroup(orgId);
					}
				}
                boolean enableUserGroup = enableUserGroup(userGroup);
				loadBaseWorkCalendar(getCurrentYear());
				initSingleSet(enableUserGroup);
				resetUser();
				break;
			}
			case "restdate":
			case "holiday":
			case "workdate":
			case "halfworkdate":{
				// The flag is set around the call so the resetMarkType and setValue calls inside
				// dateTypeChange do not trigger this case again; it is cleared afterwards.
				if(dateTypeChange != null && dateTypeChange.equals("1")) break;
				putDateTypeChangeCache();
				dateTypeChange(propName);
				removeDateTypeChangeCache();
				break;
			}
			case "am_time":
			case "pm_time":{
				// Same guard as for the date-type checkboxes: timeTypeChange itself sets am_time,
				// pm_time and halfworkdate.
				if(dateTypeChange != null && dateTypeChange.equals("1")) break;
				putDateTypeChangeCache();
				timeTypeChange(propName);
				removeDateTypeChangeCache();
				break;
			}
			case "isduty":{
				// The duty filter only changes which people are listed. The calendar and today's
				// panel are reloaded first, then the list is rebuilt with the new filter.
				loadBaseWorkCalendar(getCurrentYear());
				initSingleSet(enableUserGroup(getCurrentGroup()));
				setUserList();
				break;
			}
			default:break;
		}
	}

	/**
	 * 加载已配置的工作日历数据
	 *  @return boolean
	 */
	boolean loadBaseWorkCalendar(int year){
		// Returns false and hides the calendar panel when no center is selected; the callers in
		// this class ignore the result.
		String orgId = getCurrentOrgId();
		if (StringUtils.isEmpty(orgId)){
			this.getView().showErrorNotification(ResManager.loadKDString("共享中心为空，请检查数据权限。","SscWorkCalendarBasePlugin_0","ssc-task-formplugin"));
			getView().setVisible(false, "workcalendpanel");
			return false;
		}
		this.getView().setVisible(true, "workcalendpanel");
		Map<String,String> params = new HashMap<>(16);
		params.put("ssc", orgId);
		params.put("year", year + "");
		//加载共享中心对应的工作日历
		DynamicObjectCollection workCalendars = SscWorkCalendarLoadService.loadWorkCalendar(params);
		switch (getCurrentEntityName()) {
			case "ssc_workcalendar_group":
			case "ssc_workcalendar_employee":
				String userGroup = getCurrentGroup();
				if(StringUtils.isNotEmpty(userGroup)){
					// The same map still holds ssc and year, so the second query asks for that
					// center, that year and the group.
					params.put("usergroup",userGroup);
					//加载用户组对应的工作日历
					workCalendars.addAll(SscWorkCalendarLoadService.loadWorkCalendar(params));
				}
				break;
			default:
				break;
		}
		List<Map<String,String>> datas = WorkCalendarUtils.parseWorkCalendarData(workCalendars);
		WorkCalendar workCalendar = this.getView().getControl("workcalendarap");
		workCalendar.setYear(year);
		workCalendar.setWorkDataList(datas);
		//设置“今天”
		String today = getSscToday();
		workCalendar.setToday(today);
		//设置日历样式
		workCalendar.setData();

		return true;
	}


	/**
	 * Selects today in the day panel. enableGroup only matters on the group page. The group branch
	 * runs after markWorkCalendar, which has already enabled the controls for today, so a disabled
	 * group turns them off again.
	 */
	void initSingleSet(boolean enableGroup){
		//默认选中今天
		String today = getSscToday();
		markWorkCalendar(today);
		if(!getCurrentEntityName().equals("ssc_workcalendar_employee")){
			//更新日视图的面板布局
			this.getView().updateView("singledayset");
		}
		//如果当前为用户组页面，则根据用户组是否启用，设置界面控件是否可用
		if(getCurrentEntityName().equals("ssc_workcalendar_group")){
			if(enableGroup){
				this.getView().setEnable(true,"restdate","am_time","pm_time","workdate","halfworkdate","morning","afternoon");
			}else{
				this.getView().setEnable(false,"restdate","am_time","pm_time","workdate","halfworkdate","morning","afternoon");
			}
		}

	}

	void dateTypeChange(String propName){
		// Only a checkbox that was turned on is handled; unchecking does nothing. Each to* method
		// clears all four date-type boxes before checking its own, so the boxes act as a single
		// choice.
		if(!(Boolean)this.getModel().getValue(propName)) return;
		switch (propName){
			case "restdate":{
				//设置日期类型为休息日
				toRestDate();
				break;
			}
			case "holiday":{
				//设置日期类型为节假日
				toHoliday();
				break;
			}
			case "workdate":{
				//设置日期类型为普通工作日
				toWorkDate();
				break;
			}
			case "halfworkdate":{
				//设置日期类型为半天工作日
				toHalfWorkDate();
				break;
			}
			default:break;
		}
	}

	/**
	 * Picking morning or afternoon clears the whole panel, re-checks the chosen half and
	 * halfworkdate, and hides the other half's time fields. The new value is not checked here, so
	 * clearing am_time or pm_time checks it again.
	 */
	void timeTypeChange(String propName){
		switch (propName){
			case "am_time":{
				resetMarkType();
				this.getModel().setValue("am_time", true);
				this.getView().setVisible(false, "afternoon");
				this.getModel().setValue("halfworkdate", true);
				break;
			}

			case "pm_time":{
				resetMarkType();
				this.getModel().setValue("pm_time", true);
				this.getView().setVisible(false, "morning");
				this.getModel().setValue("halfworkdate", true);
				break;
			}
			default:break;
		}
	}

	/**
	 * A cusAppId custom parameter replaces the form's app id when choosing which centers to list.
	 * With no centers, the value is set to empty and the items to null, and that empty value is
	 * what afterBindData checks for.
	 */
	void setShareCenter(){
		String entityName = getCurrentEntityName();
		String appId = this.getView().getFormShowParameter().getAppId();
		String cusAppId = (String)this.getView().getFormShowParameter().getCustomParam("cusAppId");
		if(StringUtils.isNotEmpty(cusAppId)) {
			appId = cusAppId;
		}
		List<ComboItem> comboItems = WorkCalendarUtils.setShareCenter(entityName, appId);

		ComboEdit combo = this.getControl("ssccenter");

		if(comboItems.size() > 0) {

			combo.setComboItems(comboItems);
			this.getModel().setValue("ssccenter",selectSscID(comboItems));
			this.getView().updateView("ssccenter");
		}else{
			this.getModel().setValue("ssccenter","");
			combo.setComboItems(null);
		}
		// orgfield is set after ssccenter so it names the same center; getSscToday later reads
		// this field as an object with a timezone and a name.
		this.getModel().setValue("orgfield", getCurrentOrgId());
		this.getView().updateView("orgfield");

	}

	/**
	 * Needs a non-empty list; setShareCenter only calls it when one exists. Example: with items
	 * "10" and "20", an sscId of "20" keeps "20", while an sscId of "30" or none falls back to
	 * "10".
	 */
	private String selectSscID(List<ComboItem> comboItems){
		String imicOrgId = (String)this.getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
		//传入了组织参数时，以其作为默认共享中心
		if(StringUtils.isNotEmpty(imicOrgId)){
			this.getView().getFormShowParameter().setCustomParam("sscId", imicOrgId);
		}

		String sscId = (String)this.getView().getFormShowParameter().getCustomParam("sscId");
		if(sscId == null) {
			return comboItems.get(0).getValue();
		}
		for (ComboItem comboItem : comboItems) {
			if(sscId.equals(comboItem.getValue())){
				return sscId;
			}
		}
		return comboItems.get(0).getValue();

	}

	/**
	 * Only group and employee pages have a group combo; on the center page nothing is touched and
	 * "" is returned. The current user id is parsed to a Long to look up that user's groups in the
	 * center. The first item is always selected, replacing any earlier choice.
	 */
	String setGroup(Object orgId){
		String userGroup ="";

		if(getCurrentEntityName().equals("ssc_workcalendar_group")||getCurrentEntityName().equals("ssc_workcalendar_employee")){
			Long userId = Long.parseLong(getCurrentUserId());
			List<ComboItem> comboItems = WorkCalendarUtils.setGroup(orgId,userId);

			ComboEdit combo = this.getControl("usergroup");
			if(comboItems.size() > 0){
				userGroup = comboItems.get(0).getValue();
				combo.setComboItems(comboItems);
				this.getModel().setValue("usergroup",userGroup);
				this.getView().updateView("usergroup");
			}else{

				this.getModel().setValue("usergroup",userGroup);
				combo.setComboItems(null);
			}

		}

		return userGroup;

	}

	/**
	 * The save controls are made visible first and hidden again on each empty case below, so they
	 * only stay shown when people are listed.
	 */
	void setUserList(){
		String orgId = getCurrentOrgId();
		String groupId = getCurrentGroup();
		IDataModel model = this.getModel();
		this.getView().setVisible(true, "btn_save", "syncothergroup");

		/*
		 * 当前用户组为空提示错误
		 */
		if (groupId == null || "".equals(groupId)) {
			// Drops the cached person together with the rows, so a later employee save has no
			// person to write for.
			getPageCache().put("uid",null);
			this.getView().showErrorNotification(ResManager.loadKDString("用户组为空，请检查数据权限。","SscWorkCalendarBasePlugin_1","ssc-task-formplugin"));
			model.deleteEntryData("cardentry");
			this.getView().setVisible(false, "btn_save", "syncothergroup");
			return;
		}

		/*
		 * 根据在岗筛选字段决定展示的员工列表
		 */
		String duty = (String) getModel().getValue("isduty");
		List<PersonInfo> personlist = SscWorkCalendarApi.getPersonWorkList(orgId, groupId);

		/*
		 *  此用户组没有用户时，清空列表
		 */
		if (personlist == null || personlist.size() == 0) {
			model.deleteEntryData("cardentry");
			this.getView().setVisible(false, "btn_save", "syncothergroup");
			userOffAndOverTimeBtn(false);
			resetMarkType();
			WorkCalendarUtils.cleanEntryEntity(model);
			return;
		}

		/*
		 * 按在岗状态拆分人员列表
		 */
		if (personlist != null && personlist.size() > 0) {

			List<PersonInfo> work = new ArrayList<PersonInfo>();
			List<PersonInfo> unWork = new ArrayList<PersonInfo>();
			// Each person goes into exactly one of the two lists, chosen by getWorkStatus.
			for (Iterator iterator = personlist.iterator(); iterator.hasNext();) {
				PersonInfo person = (PersonInfo) iterator.next();
				boolean value = person.getWorkStatus();
				if (value) {
					work.add(person);
				} else {
					unWork.add(person);
				}
			}

		/*
		 *  1：在岗人员；2：非在岗人员；其他：全部人员
		 */
		switch (duty) {
			case "1":
				// The cached uid is kept while that person is in the shown list, so the selected
				// person stays the same across refreshes; otherwise the first person is selected.
				if (!containsCachedUid(work) && work.size() > 0) {
					putUidToCache(work.get(0).getUid());
				}
				buildUserList(work);
				break;
			// Same rule for off-duty people. When a filtered list is empty the cache keeps its old
			// uid, and buildUserList hides the save controls.
			case "2":
				if (!containsCachedUid(unWork) && unWork.size() > 0) {
					putUidToCache(unWork.get(0).getUid());
				}
				buildUserList(unWork);
			break;
			default:
				if (!containsCachedUid(personlist) && personlist.size() > 0) {
					putUidToCache(personlist.get(0).getUid());
				}
				buildUserList(personlist);
			break;
		}
		}

	}

	/**
	 * Compares string forms, because the page cache stores the uid as text. Example: a cached
	 * "1001" matches a person whose uid is 1001L.
	 */
	private boolean containsCachedUid(List<PersonInfo> list){
		String uid = getUidFromCache();
		if (uid == null) return false;
		for (PersonInfo p : list) {
			if (uid.equals(String.valueOf(p.getUid()))) return true;
		}
		return false;
	}

	/**
	 * Always clears the rows first, so the list shows only the people passed in. An empty list
	 * also hides saving and the leave/overtime buttons and clears the day panel.
	 */
	void buildUserList(List<PersonInfo> personlist){
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		model.deleteEntryData("cardentry");
		if (personlist.isEmpty()) {
			this.getView().setVisible(false, "btn_save", "syncothergroup");
			userOffAndOverTimeBtn(false);
			resetMarkType();
			WorkCalendarUtils.cleanEntryEntity(model);
			return;
		}
		// The rows are created in one batch between beginInit and endInit, and the view is
		// refreshed once afterwards.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		// Column order here must match the order of values in each addRow call: user, phone, work
		// flag.
		vs.addField("userfield", new Object[0]);
		vs.addField("phone",new Object[0]);
		vs.addField("workflag",new Object[0]);
		//设置选中人员索引
		int curIndex = 0;
		String curUserId = getUidFromCache();
		for (int i=0; i<personlist.size(); i++) {
			PersonInfo info = personlist.get(i);
			Long uid = info.getUid();
			if(uid.toString().equals(curUserId)){
				curIndex = i;
			}
			vs.addRow(new Object[]{uid, info.getPhone(),info.getWorkStatus()});
		}

		model.batchCreateNewEntryRow("cardentry", vs);

		model.endInit();
		this.getView().updateView("cardentry");
		//选中当前人员所在行
		AbstractGrid cardentry = this.getControl("cardentry");
		// Selects the cached person's row; when the uid is not in the list, row 0 stays selected.
		cardentry.selectRows(curIndex);

	}

	/**
	 * The model value and the year label are set together; getCurrentYear reads only the model.
	 */
	void setCurrentYear(int year){
		this.getModel().setValue("year", year);
		Label label = this.getControl("yearshow");
		label.setText(year + "");
	}

	/**
	 * Loads the stored settings of one day into the day panel for the current entity, and caches
	 * the calendar and date-entry ids that the save methods use later. Past days are shown
	 * read-only. The finally block clears the dateTypeChange flag left set by the resetMarkType
	 * calls inside.
	 */
	void markWorkCalendar(String date){
		//加载当前选择日期的工作日历数据
		String orgId = getCurrentOrgId();
		if (StringUtils.isEmpty(orgId)){
			this.getView().showErrorNotification(ResManager.loadKDString("共享中心为空，请检查数据权限。","SscWorkCalendarBasePlugin_0","ssc-task-formplugin"));
			getView().setVisible(false, "workcalendpanel");
			return;
		}
		getView().setVisible(true, "workcalendpanel");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			//选中日期
			Date today = sdf.parse(getSscToday());
			Date selectDate = sdf.parse(date);

			IDataModel model = this.getModel();
			Map<String,String> params = new HashMap<>(16);
			params.put("ssc", orgId);
			params.put("date", date);
			// The ids from the previously selected day are removed first. When nothing is found
			// for this day the save paths then see no ids: center saves create a new record and
			// group saves report missing rights.
			putSelectDateCache(date);
			removeWorkCalendarId();
			removeWorkDateEntryId();
			//在日视图中选择日期
			Label label = this.getView().getControl("datelabel");
			label.setText(date);
			this.getModel().setValue("selecteddate", date);
			this.getView().setVisible(true, "btn_save", "syncothergroup");
			switch (getCurrentEntityName()) {
				case "ssc_workcalendar_group":
					String userGroup = getCurrentGroup();
					if(StringUtils.isEmpty(userGroup)){
						this.getView().showErrorNotification(ResManager.loadKDString("用户组为空，请检查数据权限。","SscWorkCalendarBasePlugin_1","ssc-task-formplugin"));
						resetMarkType();
						this.getView().setVisible(false, "btn_save", "syncothergroup");
						return;
					}
					DynamicObjectCollection timeDatas = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
					// When no row exists, a past day stays silent, while today or a later day
					// shows an error and hides saving, because group settings need a center
					// calendar to attach to.
					if(timeDatas != null && timeDatas.size() > 0){
						//查询此用户组是否有对应数据
						setSingleDaySetOfGroup(timeDatas,userGroup);
						break;
					}else{
						//没有数据时重置日期类型
						resetMarkType();
						//如果今天之前的日期为空，不需要提示
						if(selectDate.getTime() >= today.getTime()){
							this.getView().showErrorNotification(ResManager.loadKDString("当前选择的日期在共享中心工作日历中未设置，请联系管理员设置。","SscWorkCalendarBasePlugin_2","ssc-task-formplugin"));
							this.getView().setVisible(false, "btn_save", "syncothergroup");
							return;
						}

					}
					break;
				case "ssc_workcalendar_center":
					//共享中心页面只需要查询出第一个数据即可
					DynamicObjectCollection timeDatas1 = SscWorkCalendarLoadService.getCalendarTimeOfWorkTime(params);
					setSingleDaySetOfSSC(timeDatas1);
					break;
				case "ssc_workcalendar_employee":
					WorkCalendarUtils.cleanEntryEntity(model);

					String userGroup1 = getCurrentGroup();
					if(StringUtils.isEmpty(userGroup1)){
						this.getView().showErrorNotification(ResManager.loadKDString("用户组为空，请检查数据权限。","SscWorkCalendarBasePlugin_1","ssc-task-formplugin"));
						resetMarkType();
						this.getView().setVisible(false, "btn_save", "syncothergroup");
						userOffAndOverTimeBtn(false);
						return;
					}
					params.put("usergroup",userGroup1);
					// A group with no user ids stops here with an error, before any calendar query
					// for the day.
					List<Long> userIdList = SscWorkCalendarLoadService.getUserIdList(userGroup1);
					if (userIdList.size() <= 0) {
						this.getView().showErrorNotification(ResManager.loadKDString("没有可用的用户，请检查用户组设置。","SscWorkCalendarBasePlugin_3","ssc-task-formplugin"));
						this.getView().setVisible(false, "btn_save", "syncothergroup");
						userOffAndOverTimeBtn(false);
						resetMarkType();
						return;
					}
					// Group-level rows for the day are tried first. Without any, the center's rows
					// are shown; without those either, the day counts as not set up and editing is
					// hidden.
					DynamicObjectCollection groupCols = SscWorkCalendarApi.getData(orgId, userGroup1, selectDate, null);
					if(groupCols.size() <= 0){
						//如果没有查到用户组下的数据，则查共享中心有无数据，有则显示，无则提示
						DynamicObjectCollection sscCols = SscWorkCalendarApi.getData(orgId, null, selectDate, null);
						if(sscCols.size() <= 0){
							this.getView().showErrorNotification(ResManager.loadKDString("当前选择的日期在共享中心工作日历中未设置，请联系管理员设置。","SscWorkCalendarBasePlugin_4","ssc-task-formplugin"));
							this.getView().setVisible(false, "btn_save","syncothergroup");
							userOffAndOverTimeBtn(false);
							resetMarkType();
							return;
						}else{
							//显示共享中心数据
							setSingleDaySetOfSSC(sscCols);
						}
					}else{
						//显示用户组数据
						setSingleDaySetOfGroup(groupCols,userGroup1);
					}
					// When a person is selected, that person's own rows for the day are applied on
					// top of the group or center settings shown above.
					String uid = getUidFromCache();
					if(StringUtils.isNotBlank(uid)){
						List<Long> list = new ArrayList<>(1);
						list.add(Long.valueOf(uid));
						DynamicObjectCollection userCols = SscWorkCalendarApi.getData(orgId, userGroup1, selectDate, list);
						if(userCols != null && userCols.size() > 0){
							WorkCalendarUtils.setSingleDaySetOfUser(userCols,date,userGroup1,uid,model);
						}
					}
					break;
				default:
					break;
			}
			// Only days strictly before today are locked, so today itself stays editable.
			if(selectDate.getTime() < today.getTime()){
				//当前选中的日期前不能进行设置
				this.getView().setVisible(false,"savepanel");
				userOffAndOverTimeBtn(false);
				this.getView().setEnable(false,"restdate","holiday","workdate","halfworkdate","am_time","pm_time","morning","afternoon");
			}else{
				//选中日期时，加载可选择按钮
				this.getView().setVisible(true,"savepanel");
				userOffAndOverTimeBtn(true);
				this.getView().setEnable(true,"restdate","holiday","workdate","halfworkdate","am_time","pm_time","morning","afternoon");
			}
		} catch (ParseException e1) {
			// A date that fails to parse is only logged; the panel keeps whatever state was
			// reached before the failure.
			log.info(e1.getMessage());
		}finally{
			removeDateTypeChangeCache();
		}
	}

	/**
	 * Prefers the row whose date entry has user group "0" and otherwise takes the first row.
	 * Example: with rows for groups "5" and "0", the "0" row is used. Both of its ids are cached,
	 * so a save on the center page updates that entry.
	 */
	void setSingleDaySetOfSSC(DynamicObjectCollection timeDatas){
		if(timeDatas != null && timeDatas.size() > 0){
			DynamicObject validData = timeDatas.get(0);
			for (DynamicObject timeData : timeDatas) {
				//优先取用户组为“0”的共享中心数据
				if(timeData.getString("dateentry.usergroup").equals("0")){
					validData = timeData;
					break;
				}
			}
			putWorkCalendarId(validData.getString("id"));
			putDateEntryId(validData.getString("dateentry.id"));
			markDataTime(validData);
		}else{
			//没有数据时重置日期类型
			resetMarkType();
		}
	}

	/**
	 * Needs at least one row. The date-entry id is cached only when a row of this group exists.
	 * Example: with rows for groups "0" and "5" and current group "7", only the first row's
	 * calendar id is cached, and saveWorkCalenderGroup then appends a new date entry for group 7
	 * to that calendar.
	 */
	void setSingleDaySetOfGroup(DynamicObjectCollection timeDatas,String userGroup){
		DynamicObject validData = timeDatas.get(0);
		for (DynamicObject timeData : timeDatas) {
			//优先取当前用户组的数据
			if(timeData.getString("dateentry.usergroup").equals(userGroup)){
				validData = timeData;
				putDateEntryId(validData.getString("dateentry.id"));
				break;
			}
		}
		putWorkCalendarId(validData.getString("id"));
		markDataTime(validData);

	}

	//根据找到的日期数据，进行时间面板展示
	private void markDataTime(DynamicObject validData){
		//初始化时，所有按钮不选中。
		resetMarkType();
		// Starts from a cleared panel, then checks the box for the stored date type and hides the
		// panels that type does not use. Only work and half-work days on the employee page show
		// the leave/overtime section; a full work day fills both halves' times.
		String dateType = validData.getString("dateentry.datetype");
		//根据对应类型进行标注
		switch (SscDateType.getSscDateType(dateType)) {
			case WORKDATE:
				this.getModel().setValue("workdate", true);
				this.getView().setVisible(false, "halfworkdaypanel");
				//如果是普通工作日，且是员工工作日历，则显示请假加班设置
				if("ssc_workcalendar_employee".equals(getCurrentEntityName())){
					this.getView().setVisible(true, "flexofftimeset");
				}
				markWorkTime(validData,"");
				break;
			case RESTDATE:
				this.getModel().setValue("restdate", true);
				this.getView().setVisible(false, "worktimepanel");
				//如果是休息日，则不显示请假加班设置
				if("ssc_workcalendar_employee".equals(getCurrentEntityName())){
					this.getView().setVisible(false, "flexofftimeset");
				}
				break;
			case HOLIDAY:
				this.getModel().setValue("holiday", true);
				this.getView().setVisible(false, "worktimepanel");
				//如果是节假日，则不显示请假加班设置
				if("ssc_workcalendar_employee".equals(getCurrentEntityName())){
					this.getView().setVisible(false, "flexofftimeset");
				}
				break;
			case HALFWORKDATEAM:
				this.getModel().setValue("halfworkdate", true);
				this.getModel().setValue("am_time", true);
				this.getView().setVisible(false, "afternoon");
				//如果是半天工作日，且是员工工作日历，则显示请假加班设置
				if("ssc_workcalendar_employee".equals(getCurrentEntityName())){
					this.getView().setVisible(true, "flexofftimeset");
				}
				markWorkTime(validData,"am");
				break;
			case HALFWORKDATEPM:
				this.getModel().setValue("halfworkdate", true);
				this.getModel().setValue("pm_time", true);
				this.getView().setVisible(false, "morning");
				//如果是半天工作日，且是员工工作日历，则显示请假加班设置
				if("ssc_workcalendar_employee".equals(getCurrentEntityName())){
					this.getView().setVisible(true, "flexofftimeset");
				}
				markWorkTime(validData,"pm");
				break;
			default:break;
		}
	}

	/**
	 * Stored times are text; SscWorkCalendarUtil.getTimeShow turns each into the field's value.
	 * Empty values leave the field at the null set by resetMarkType. "am" and "pm" fill one half
	 * and any other value fills both.
	 */
	private void markWorkTime(DynamicObject validData,String timeType){
		if(validData == null) return;
		switch (timeType){
			case "am":{
				//标注时间段
				String begintimeam = validData.getString("dateentry.timeentry.begintimeam");
				String endtimeam = validData.getString("dateentry.timeentry.endtimeam");
				if(StringUtils.isNotEmpty(begintimeam)) this.getModel().setValue("morning_starttime", SscWorkCalendarUtil.getTimeShow(begintimeam));
				if(StringUtils.isNotEmpty(endtimeam)) this.getModel().setValue("morning_endtime", SscWorkCalendarUtil.getTimeShow(endtimeam));
				break;
			}
			case"pm":{
				String begintimepm = validData.getString("dateentry.timeentry.begintimepm");
				String endtimepm = validData.getString("dateentry.timeentry.endtimepm");
				if(StringUtils.isNotEmpty(begintimepm)) this.getModel().setValue("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(begintimepm));
				if(StringUtils.isNotEmpty(endtimepm)) this.getModel().setValue("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(endtimepm));
				break;
			}
			default: {
				String begintimeam = validData.getString("dateentry.timeentry.begintimeam");
				String endtimeam = validData.getString("dateentry.timeentry.endtimeam");
				if (StringUtils.isNotEmpty(begintimeam))
					this.getModel().setValue("morning_starttime", SscWorkCalendarUtil.getTimeShow(begintimeam));
				if (StringUtils.isNotEmpty(endtimeam))
					this.getModel().setValue("morning_endtime", SscWorkCalendarUtil.getTimeShow(endtimeam));

				String begintimepm = validData.getString("dateentry.timeentry.begintimepm");
				String endtimepm = validData.getString("dateentry.timeentry.endtimepm");
				if (StringUtils.isNotEmpty(begintimepm))
					this.getModel().setValue("afternoon_starttime", SscWorkCalendarUtil.getTimeShow(begintimepm));
				if (StringUtils.isNotEmpty(endtimepm))
					this.getModel().setValue("afternoon_endtime", SscWorkCalendarUtil.getTimeShow(endtimepm));
				break;
			}
		}
	}

	//初始化日期类型选中标签
	void resetMarkType(){
		// The flag is set before any value changes, so the nulls below do not trigger the
		// date-type handling in propertyChanged. It is not cleared here; the caller clears it.
		putDateTypeChangeCache();
		IDataModel model = this.getModel();

		model.setValue("restdate", null);
		model.setValue("workdate", null);
		model.setValue("halfworkdate", null);
		model.setValue("holiday", null);
		model.setValue("am_time", null);
		model.setValue("pm_time", null);

		model.setValue("morning_starttime", null);
		model.setValue("morning_endtime", null);
		model.setValue("afternoon_starttime", null);
		model.setValue("afternoon_endtime", null);
		//所有时间面板显示
		this.getView().setVisible(true, "morning", "afternoon", "worktimepanel", "halfworkdaypanel");

	}

	/**
	 * Returned as text; setGroup parses it to a Long.
	 */
	String getCurrentUserId(){
		return RequestContext.get().getUserId();
	}


	/**
	 * A null from getPanelData means a validation tip has already been shown. The publisher is
	 * created once, closed in finally, and any failure is logged and rethrown. A message is
	 * published only after the matching save returns true.
	 */
	void savePersonalizedData(){
		Map<String,String> panelData = getPanelData();
		if(panelData == null){
			return;
		}
		panelData.put("date", getPageCache().get("selectDate"));

		// 保存后发布消息
		Date date;
		try {
			// The selected date goes both into the saved data and into the messages, as both start
			// and end of the changed range.
			date =  DateUtil.parse(getPageCache().get("selectDate"), "yyyy-MM-dd");
		} catch (ParseException e) {
			log.info(e.getMessage());
			return;
		}
		MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
		try {
			String panelDataJson = CollectionUtils.isEmpty(panelData) ? "" : JSONObject.toJSONString(panelData);
			log.info("保存工作日历展示数据-保存start: CurrentEntityName = {}, panelData = {}",getCurrentEntityName(), panelDataJson);
			switch (getCurrentEntityName()) {
				case "ssc_workcalendar_center":
					// 保存到日历总表后，发布事件
					if (saveWorkCalenderSsc(panelData)) {
						List<String> groups = SscWorkCalendarLoadService.getGroup(getCurrentOrgId());
						// A center change reaches every group of the center: one message per
						// group, each carrying that group's user ids.
						groups.forEach(group -> pub.publish(new WorkCalendarTaskMessage(getCurrentOrgId(), group, SscWorkCalendarLoadService.getUserIdList(group), date, date, "ssc")));
					}
					break;
				case "ssc_workcalendar_group":
					// 保存到日历总表后，发布事件
					if (saveWorkCalenderGroup(panelData)) {
						pub.publish(new WorkCalendarTaskMessage(getCurrentOrgId(), getCurrentGroup(), SscWorkCalendarLoadService.getUserIdList(getCurrentGroup()), date, date, "usergroup"));
					}
					break;
				case "ssc_workcalendar_employee": {
					String uidStr = getUidFromCache();
					// 保存到日历总表后，发布事件
					if (saveWorkCalenderUser(panelData)) {
						// uidStr cannot be null here, because saveWorkCalenderUser returns false
						// without a cached uid, so this line only runs when a person is selected.
						pub.publish(new WorkCalendarTaskMessage(getCurrentOrgId(), getCurrentGroup(), Collections.singletonList(Long.parseLong(uidStr)), date, date, "user"));
					}
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
			log.error("kd.ssc.task.ssc_workcalendar_queue", e);
			throw e;
		} finally {
			pub.close();
		}

	}

	/**
	 * With a cached calendar id the cached date entry is overwritten; without one a new calendar
	 * record is created for the day.
	 */
	boolean saveWorkCalenderSsc(Map<String,String> panelData){
		String workCalendarId = getWorkCalendarId();
		if(StringUtils.isNotEmpty(workCalendarId)){
			return updateWorkCalendar(workCalendarId,getDateEntryId(),panelData);
		}else{
			return newWorkCalendar(null,panelData);
		}
	}

	/**
	 * A group day always hangs off an existing center calendar. Without a date entry for this
	 * group one is appended; without a calendar id the user is told rights are missing and false
	 * is returned.
	 */
	boolean saveWorkCalenderGroup(Map<String,String> panelData){
		String workCalendarId = getWorkCalendarId();
		String dateEntryId = getDateEntryId();
		if (StringUtils.isNotEmpty(workCalendarId)) {
			if(StringUtils.isNotEmpty(dateEntryId)){
				return updateWorkCalendar(workCalendarId,dateEntryId,panelData);
			}else{
				return newWorkCalendar(workCalendarId,panelData);
			}
		}else{
			this.getView().showErrorNotification(ResManager.loadKDString("数据权限不足，请联系系统管理员添加权限。","SscWorkCalendarBasePlugin_5","ssc-task-formplugin"));
		}
		return false;
	}

	/**
	 * Writes only when a person, a calendar id and a date-entry id are all cached and both time
	 * checks pass. Otherwise it returns false, and nothing is shown unless a check showed a tip.
	 */
	boolean saveWorkCalenderUser(Map<String,String> panelData){
		if(getUidFromCache() == null) return false;
		String workCalendarId = getWorkCalendarId();
		String dateEntryId = getDateEntryId();
		if(StringUtils.isNotEmpty(workCalendarId) && StringUtils.isNotEmpty(dateEntryId)){
			boolean off = isvalidOffTime();
			boolean over = isvalidOverTime();
			if(off && over){
				return updateWorkCalendarUser(workCalendarId,dateEntryId,panelData);
			}
		}
		//如果没有ID，则没有此用户的记录
		return false;
	}

	/**
	 * On a work day every leave row must fit wholly inside the morning or the afternoon span; on a
	 * half day it must fit inside the checked half. Rest days and holidays are not checked.
	 * Example: with 9:00-12:00 and 13:30-18:00, leave from 10:00 to 11:00 passes, but 11:00 to
	 * 14:00 fails because it spans the break.
	 */
	boolean isvalidOffTime(){
		IDataModel model = this.getModel();
		boolean flag = true;
		//日期类型：普通工作日/半天工作日
		boolean workdate = (boolean) model.getValue("workdate");
		boolean halfworkdate = (boolean) model.getValue("halfworkdate");

		String amStart = null;
		String amEnd = null;
		String pmStart = null;
		String pmEnd = null;

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("offtimeentryentity");
		if(entryEntity != null && entryEntity.size() >0){
			for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
				//比较时将时间数字进行比较
				int currentOffBeginTime = (int) model.getValue("offtimestart", rowIndex);
				int currentOffEndTime = (int) model.getValue("offtimeend", rowIndex);
				//普通工作日/半天工作日的请假时间必须在工作时间内
				if(workdate){
					amStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_starttime"));
					amEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_endtime"));
					pmStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_starttime"));
					pmEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_endtime"));
					// The panel's numeric times are converted to text and back so that they
					// compare in the same numeric form as the row's start and end.
					if(currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amEnd)
							|| (currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmEnd))){
						continue;
					}
					//如果有一个请假时间段不在对应时间范围内，则不可保存,直接返回false
					flag = false;
					this.getView().showTipNotification(ResManager.loadKDString("请假时间必须在工作时间范围内。","SscWorkCalendarUserEditPlugin_6","ssc-task-formplugin"));
					return flag;

				}else if (halfworkdate){
					boolean am = (boolean) model.getValue("am_time");
					boolean pm = (boolean) model.getValue("pm_time");
					if(am){
						amStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_starttime"));
						amEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_endtime"));
						if(currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amEnd)){
							continue;
						}
						//如果有一个请假时间段不在对应时间范围内，则不可保存,直接返回false
						flag = false;
						this.getView().showTipNotification(ResManager.loadKDString("请假时间必须在工作时间范围内。","SscWorkCalendarUserEditPlugin_6","ssc-task-formplugin"));
						return flag;
					}else if(pm){
						pmStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_starttime"));
						pmEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_endtime"));
						if(currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmStart) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmEnd)){
							continue;
						}
						//如果有一个请假时间段不在对应时间范围内，则不可保存,直接返回false
						flag = false;
						this.getView().showTipNotification(ResManager.loadKDString("请假时间必须在工作时间范围内。","SscWorkCalendarUserEditPlugin_6","ssc-task-formplugin"));
						return flag;
					}

				}
				//如果是休息日/节假日，则不校验
			}
		}

		return flag;
	}



	/**
	 * Overtime must lie outside the working spans. On a work day that means ending by the morning
	 * start, starting at or after the afternoon end, or lying inside the break; on a half day it
	 * means outside the checked half. Example: with 9:00-12:00 and 13:30-18:00, 18:00-20:00 and
	 * 12:00-13:30 pass, but 17:00-19:00 fails.
	 */
	boolean isvalidOverTime(){
		IDataModel model = this.getModel();
		boolean flag = true;
		//日期类型：普通工作日/半天工作日
		boolean workdate = (boolean) model.getValue("workdate");
		boolean halfworkdate = (boolean) model.getValue("halfworkdate");

		String amStart = null;
		String amEnd = null;
		String pmStart = null;
		String pmEnd = null;

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("overtimeentryentity");
		if(entryEntity != null && entryEntity.size() >0){
			for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
				//比较时将时间数字进行比较
				int currentOffBeginTime = (int) model.getValue("overtimestart", rowIndex);
				int currentOffEndTime = (int) model.getValue("overtimeend", rowIndex);
				//普通工作日/半天工作日的加班时间不能在工作时间内
				if(workdate){
					amStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_starttime"));
					amEnd = SscWorkCalendarUtil.getTimeShow((int) model.getValue("morning_endtime"));
					pmStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_starttime"));
					pmEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_endtime"));
					if(currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmEnd)){
						//这两种情况下加班时间合理，核对下一个时间段
						continue;
					}else if(currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amEnd) && currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmStart)){
						//这种情况为加班时间在休息时间，合理，核对下一个时间段
						continue;
					}
					//如果有一个时间段不在合法时间内，则校验不通过
					flag = false;
					this.getView().showTipNotification(ResManager.loadKDString("加班时间必须在非工作时间范围内。","SscWorkCalendarUserEditPlugin_8","ssc-task-formplugin"));
					return flag;
				}else if (halfworkdate){
					//上下午圈定
					boolean am = (boolean) model.getValue("am_time");
					boolean pm = (boolean) model.getValue("pm_time");
					if(am){
						amStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_starttime"));
						amEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("morning_endtime"));
							if(currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(amStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(amEnd)){
							//合理，核对下一个时间段
							continue;
						}
						//如果有一个时间段不在合法时间内，则校验不通过
						flag = false;
						this.getView().showTipNotification(ResManager.loadKDString("加班时间必须在非工作时间范围内。","SscWorkCalendarUserEditPlugin_8","ssc-task-formplugin"));
						return flag;
					}else if(pm){
						pmStart = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_starttime"));
						pmEnd = SscWorkCalendarUtil.getTimeShow((int)model.getValue("afternoon_endtime"));
						if(currentOffEndTime <= SscWorkCalendarUtil.getTimeShow(pmStart) || currentOffBeginTime >= SscWorkCalendarUtil.getTimeShow(pmEnd)){
							//合理，核对下一个时间段
							continue;
						}
						//如果有一个时间段不在合法时间内，则校验不通过
						flag = false;
						this.getView().showTipNotification(ResManager.loadKDString("加班时间必须在非工作时间范围内。","SscWorkCalendarUserEditPlugin_8","ssc-task-formplugin"));
						return flag;
					}

				}
				//其他日期类型不校验加班时间
			}
		}
		return flag;
	}


	/**
	 * Without an id a new calendar record is built; with one the existing record is loaded, and a
	 * missing record returns false. One date entry with one work-time entry is appended, and the
	 * whole record is saved.
	 */
	boolean newWorkCalendar(String workCalendarId,Map<String,String> panelData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sdf.parse(panelData.get("date"));
			DynamicObject workCalendar;
			if(StringUtils.isEmpty(workCalendarId)){
				workCalendar = newWorkCalendar(panelData,date);
			}else{
				workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId,"ssc_workcalendarsetting");
				if(workCalendar == null) return false;
			}
			DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
			DynamicObject dateEntry = setDateEntry(panelData,date,new DynamicObject(dateEntrys.getDynamicObjectType()));
			DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
			DynamicObject timeEntry = setTimeEntry(panelData,new DynamicObject(timeEntrys.getDynamicObjectType()));
			timeEntrys.add(timeEntry);
			dateEntrys.add(dateEntry);
			//保存、返回保存后的ID、返回内分录ID。
			Object[] result = SaveServiceHelper.save(new DynamicObject[]{workCalendar});
			if(result != null && result.length > 0){
				//缓存工作日历的ID
				DynamicObject dyn = (DynamicObject)result[0];
				putWorkCalendarId(dyn.getString("id"));
				DynamicObjectCollection dateentrys = (DynamicObjectCollection)dyn.get("dateentry");
				for (DynamicObject entry : dateentrys) {
					//共享中心、用户组 在筛选分录级别时有所不同
					switch (getCurrentEntityName()) {
						case "ssc_workcalendar_group":
							//日期相等 && 用户组相等
							if(date.equals(entry.getDate("date")) && getCurrentGroup().equals(entry.getString("usergroup"))){
								putDateEntryId(entry.getString("id"));
							}
							break;
						case "ssc_workcalendar_center":
							//日期相等 && 共享中心相等
							if(date.equals(entry.getDate("date")) && getCurrentOrgId().equals(entry.getString("ssc"))){
								putDateEntryId(entry.getString("id"));
							}
							break;
						default:
							break;
					}
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SscWorkCalendarBasePlugin_6","ssc-task-formplugin"));
				return true;
			}
			return false;

		} catch (ParseException e) {
			log.info(e.getMessage());
		}
		return false;
	}

	/**
	 * The calendar record is loaded only for its date-entry type, which is needed to load the
	 * cached entry by id. Only the first time entry is overwritten, and one is created when there
	 * is none. Just the date entry is saved.
	 */
	boolean updateWorkCalendar(String workCalendarId,String dateEntryId, Map<String,String> panelData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sdf.parse(panelData.get("date"));
			DynamicObject workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId,"ssc_workcalendarsetting");
			if(workCalendar == null) return false;
			DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
			DynamicObject dateEntry = BusinessDataServiceHelper.loadSingle(dateEntryId,dateEntrys.getDynamicObjectType());
			if(dateEntry == null) return false;
			setDateEntry(panelData,date,dateEntry);
			DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
			DynamicObject timeEntry;
			if(timeEntrys.size() == 0){
				timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
				timeEntrys.add(timeEntry);
			}else{
				//只获取第一个时间段
				timeEntry = timeEntrys.get(0);
			}
			setTimeEntry(panelData,timeEntry);
			Object[] result = SaveServiceHelper.save(dateEntrys.getDynamicObjectType(), new DynamicObject[]{dateEntry});
			if(result != null && result.length > 0){
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SscWorkCalendarBasePlugin_6","ssc-task-formplugin"));
				return true;
			}
			return false;
		} catch (ParseException e) {
			log.info(e.getMessage());
		}
		return false;
	}

	/**
	 * Rebuilds one person's leave and overtime for the day. Each panel row becomes its own time
	 * entry under a fresh date entry, and the person's stored employee-level entries for that day
	 * are deleted before the calendar is saved.
	 */
	boolean updateWorkCalendarUser(String workCalendarId,String dateEntryId, Map<String,String> panelData){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sdf.parse(panelData.get("date"));

			DynamicObject workCalendar = BusinessDataServiceHelper.loadSingle(workCalendarId,"ssc_workcalendarsetting");
			if(workCalendar == null) return false;
			DynamicObjectCollection dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
			//每次保存的是一行日期数据，此数据中包含时间段数据
			DynamicObject dateEntry = new DynamicObject(dateEntrys.getDynamicObjectType());
			//保存日期
			setDateEntry(panelData,date,dateEntry);

			DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
			// Only the "dateEntryType" value of this map is used, for the delete below.
			Map<String,Object> dynamicObjectTypes = SscWorkCalendarLoadService.getDynamicObjectType(date,date,getCurrentOrgId());
			//获取请假时间
			DynamicObjectCollection offtiemSetCols = this.getModel().getEntryEntity("offtimeentryentity");
			if(offtiemSetCols != null && offtiemSetCols.size() > 0){
				for (DynamicObject obj : offtiemSetCols) {
					DynamicObject timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
					int offStart = obj.getInt("offtimestart");
					int offEnd = obj.getInt("offtimeend");
					//保存前，将时间数字转换为 小时:分钟 的形式
					String offtimestart = SscWorkCalendarUtil.getTimeShow(offStart);
					String offtimeend = SscWorkCalendarUtil.getTimeShow(offEnd);
					log.info("保存工作日历展示数据-保存: offtimestart = {}, offtimeend = {}",offtimestart,offtimeend);
					//start和end一定要成对出现
					if(offStart != -1 && offEnd != -1){
						setTimeEntry(offtimestart, offtimeend, timeEntry, SscTimeType.OFFTIME.getValue());
						timeEntrys.add(timeEntry);
					}else{
						this.getView().showTipNotification(ResManager.loadKDString("请选择请假开始和结束时间。","SscWorkCalendarBasePlugin_16","ssc-task-formplugin"));
						return false;
					}
				}
			}

			//获取加班时间
			DynamicObjectCollection overtimeSetCols = this.getModel().getEntryEntity("overtimeentryentity");
			if(overtimeSetCols != null && overtimeSetCols.size() > 0){
				for (DynamicObject obj : overtimeSetCols) {
					DynamicObject timeEntry = new DynamicObject(timeEntrys.getDynamicObjectType());
					//保存前，将时间数字转换为 小时:分钟 的形式
					int overStart = obj.getInt("overtimestart");
					int overEnd = obj.getInt("overtimeend");

					String overtimestart = SscWorkCalendarUtil.getTimeShow(overStart);
					String overtimeend = SscWorkCalendarUtil.getTimeShow(overEnd);
					log.info("保存工作日历展示数据-保存: overtimestart = {}, overtimeend = {}",overtimestart,overtimeend);
					//start和end一定要成对出现
					if(overStart != -1 && overEnd != -1){
						setTimeEntry(overtimestart, overtimeend, timeEntry, SscTimeType.OVERTIME.getValue());
						timeEntrys.add(timeEntry);
					}else{
						this.getView().showTipNotification(ResManager.loadKDString("请选择加班的开始和结束时间。","SscWorkCalendarBasePlugin_17","ssc-task-formplugin"));
						return false;
					}
				}
			}

			//先删除此用户当天已有的请假、加班数据，再按当前页面数据重新添加
			deleteEmpOffOrOverWorkData(date, date, (DynamicObjectType)dynamicObjectTypes.get("dateEntryType"));
			//保存一行日期行
			if((offtiemSetCols != null && offtiemSetCols.size() > 0) || (overtimeSetCols != null && overtimeSetCols.size() > 0)){
				//如果有请假或者加班信息，才添加日期行
				dateEntrys.add(dateEntry);
			}
			// By this point every row has passed the -1 check, so the person's old entries are
			// only deleted once the replacement is complete. Saving with no rows at all leaves the
			// person with no entries for that day.
			Object[] result = SaveServiceHelper.save(new DynamicObject[]{workCalendar});
			if(result != null){
				//刷新当前用户列表
				setUserList();
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SscWorkCalendarBasePlugin_6","ssc-task-formplugin"));
				return true;
			}
			return false;

		} catch (ParseException e) {
			log.info(e.getMessage());
		}
		return false;
	}

	/**
	 * Matches employee-level date entries of the current center, group and cached person within
	 * the date range. The ids are strings parsed to Long here, so all three must be numeric.
	 * Nothing is deleted when no entry matches.
	 */
	private void deleteEmpOffOrOverWorkData(Object startDate,Object endDate,DynamicObjectType dynamicObjectType){
		//移除详情数据
		QFilter filters = new QFilter("dateentry.ssc","=", Long.parseLong(getCurrentOrgId()));
		filters.and(new QFilter("dateentry.usergroup","=", Long.parseLong(getCurrentGroup())));
		filters.and(new QFilter("dateentry.level","=", SscLevelType.EMPLOYEE.getValue()));
		filters.and(new QFilter("dateentry.date",">=",startDate));
		filters.and(new QFilter("dateentry.date","<=",endDate));
		filters.and(new QFilter("dateentry.user", "=", Long.parseLong(getUidFromCache())));
		List<Object> dateentryids = QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", new QFilter[]{filters}).stream().map(id -> id.get("dateentry.id")).collect(Collectors.toList());
		if(dateentryids.size() > 0){
			DeleteServiceHelper.delete(dynamicObjectType, dateentryids.toArray());
		}
	}

	/**
	 * The record's valid range runs from the selected day to the same day. Calendar.MONTH counts
	 * from 0, hence the +1: a day in the third month gives 2 + 1 = 3.
	 */
	private DynamicObject newWorkCalendar(Map<String,String> panelData,Date selectDate){
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(selectDate);
		DynamicObject workCalendar = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting");
		//在主表保存状态、修改人、修改时间、创建人、创建时间、默认启用
		workCalendar.set("status", "A");
		workCalendar.set("modifier", getCurrentUserId());
		workCalendar.set("createtime", new Date());
		workCalendar.set("modifytime", new Date());
		workCalendar.set("creator", getCurrentUserId());
		workCalendar.set("enable", "1");
		workCalendar.set("ssccenter", getCurrentOrgId());

		workCalendar.set("expiringyearfrom", calendarDate.get(Calendar.YEAR));
		workCalendar.set("expiringyearto", calendarDate.get(Calendar.YEAR));
		//获取所在月份
		workCalendar.set("expiringmonthfrom", calendarDate.get(Calendar.MONTH)+1);
		workCalendar.set("expiringmonthto", calendarDate.get(Calendar.MONTH)+1);
		//获取所在日期
		workCalendar.set("expiringdayfrom", calendarDate.get(Calendar.DAY_OF_MONTH));
		workCalendar.set("expiringdayto", calendarDate.get(Calendar.DAY_OF_MONTH));

		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the weekday flag helpers
		// below use that numbering.
		int weekday = calendarDate.get(Calendar.DAY_OF_WEEK);


		switch (SscDateType.getSscDateType(panelData.get("datetype"))){
			case WORKDATE: {
				// The times arrive as hour:minute text from getPanelData, so index 0 is the hour
				// and index 1 the minute. A holiday falls to default and sets no time or weekday
				// fields.
				String[] morningStartTime = panelData.get("morning_starttime").split(":");
				String[] morningEndTime = panelData.get("morning_endtime").split(":");
				String[] afternoonStartTime = panelData.get("afternoon_starttime").split(":");
				String[] afternoonEndTime = panelData.get("afternoon_endtime").split(":");
				workCalendar.set("hourofbegintimeam", morningStartTime[0]);
				workCalendar.set("minofbegintimeam", morningStartTime[1]);
				workCalendar.set("hourofendtimeam", morningEndTime[0]);
				workCalendar.set("minofendtimeam", morningEndTime[1]);
				workCalendar.set("hourofbegintimepm", afternoonStartTime[0]);
				workCalendar.set("minofbegintimepm", afternoonStartTime[1]);
				workCalendar.set("hourofendtimepm", afternoonEndTime[0]);
				workCalendar.set("minofendtimepm", afternoonEndTime[1]);
				break;
			}
			case RESTDATE:
				generalRestDate(weekday, workCalendar);
				break;
			case HALFWORKDATEAM: {
				String[] morningStartTime = panelData.get("morning_starttime").split(":");
				String[] morningEndTime = panelData.get("morning_endtime").split(":");
				workCalendar.set("hourofbegintimeam", morningStartTime[0]);
				workCalendar.set("minofbegintimeam", morningStartTime[1]);
				workCalendar.set("hourofendtimeam", morningEndTime[0]);
				workCalendar.set("minofendtimeam", morningEndTime[1]);
				generalHalfWorkDate(weekday, workCalendar, "am");
				break;
			}
			case HALFWORKDATEPM: {
				String[] afternoonStartTime = panelData.get("afternoon_starttime").split(":");
				String[] afternoonEndTime = panelData.get("afternoon_endtime").split(":");
				workCalendar.set("hourofbegintimepm",afternoonStartTime[0]);
				workCalendar.set("minofbegintimepm",afternoonStartTime[1]);
				workCalendar.set("hourofendtimepm",afternoonEndTime[0]);
				workCalendar.set("minofendtimepm",afternoonEndTime[1]);
				generalHalfWorkDate(weekday, workCalendar, "pm");
				break;
			}
			default:
				break;
		}
		return workCalendar;

	}

	/**
	 * The level and owner depend on the page: the group page sets the group, the center page only
	 * the center, and the employee page the cached person and the group.
	 */
	protected DynamicObject setDateEntry(Map<String, String> panelData, Date date, DynamicObject dateEntry){
		dateEntry.set("ssc", getCurrentOrgId());

		switch (getCurrentEntityName()) {
		case "ssc_workcalendar_group":
			dateEntry.set("usergroup", getCurrentGroup());
			dateEntry.set("level", SscLevelType.GROUP.getValue());
			break;
		case "ssc_workcalendar_center":
			dateEntry.set("level", SscLevelType.SSCCENTER.getValue());
			break;
		case "ssc_workcalendar_employee":
			dateEntry.set("user", getUidFromCache());
			dateEntry.set("usergroup", getCurrentGroup());
			dateEntry.set("level", SscLevelType.EMPLOYEE.getValue());
			break;
		default:
			break;
		}

		dateEntry.set("date", date);
        dateEntry.set("datetype", panelData.get("datetype"));
		return dateEntry;
	}

	/**
	 * Marks the entry as working time. On a half day the other half's keys are missing from
	 * panelData, so those fields get null.
	 */
	private DynamicObject setTimeEntry(Map<String,String> panelData,DynamicObject timeEntry){
		timeEntry.set("timeType", SscTimeType.WORKTIME.getValue());
		timeEntry.set("begintimeam", panelData.get("morning_starttime"));
		timeEntry.set("begintimepm", panelData.get("afternoon_starttime"));
		timeEntry.set("endtimeam", panelData.get("morning_endtime"));
		timeEntry.set("endtimepm", panelData.get("afternoon_endtime"));
		return timeEntry;
	}

	/**
	 * Leave and overtime both use these two fields; the timetype value tells them apart.
	 */
	protected DynamicObject setTimeEntry(String beginTime ,String endTime,DynamicObject timeEntry,String timeType){
		//设置时间段类型
		timeEntry.set("timetype", timeType);
		timeEntry.set("begintimeam", beginTime);//开始、结束时间存放在上午字段
		timeEntry.set("endtimeam", endTime);

		return timeEntry;
	}


	/**
	 * Checks are tried in a fixed order: rest day, then holiday, then half day, then work day.
	 * Returns null after showing a tip when a check fails. On the employee page having no type is
	 * allowed and gives an empty datetype.
	 */
	Map<String,String> getPanelData(){
		IDataModel model = this.getModel();

		Map<String,String> panelData = new HashMap<>(16);
		boolean restdate = (boolean) model.getValue("restdate");
		boolean holiday = (boolean) model.getValue("holiday");
		boolean halfworkdate = (boolean) model.getValue("halfworkdate");
		boolean workdate = (boolean) model.getValue("workdate");
		boolean timepm = (boolean) model.getValue("pm_time");
		boolean timeam = (boolean) model.getValue("am_time");
		String dateType = "";
		if(restdate){

			dateType = SscDateType.RESTDATE.getValue();

		}else if(holiday){

			dateType = SscDateType.HOLIDAY.getValue();

		}else if(halfworkdate){
			//半天工作日，按上午/下午取工作时间
			if(timeam){
				dateType = SscDateType.HALFWORKDATEAM.getValue();

				Object morningStartTime = this.getModel().getValue("morning_starttime");
				Object morningEndTime = this.getModel().getValue("morning_endtime");
				if(morningStartTime == null || morningEndTime == null){
					this.getView().showTipNotification(ResManager.loadKDString("请填写工作时间。","SscWorkCalendarBasePlugin_7","ssc-task-formplugin"));
					return null;
				}
				//上午的工作时间的“开始时间”与“结束时间”不能相同或为空。
				if(morningStartTime.equals(morningEndTime)){
					this.getView().showTipNotification(ResManager.loadKDString("上午的工作“开始时间”与“结束时间”不能相同或为空。","SscWorkCalendarBasePlugin_8","ssc-task-formplugin"));
					return null;
				}
				//将时间数字转换为 小时:分钟 的形式
				panelData.put("morning_starttime", SscWorkCalendarUtil.getTimeShow((int)morningStartTime));
				panelData.put("morning_endtime", SscWorkCalendarUtil.getTimeShow((int)morningEndTime));

			}else if(timepm){
				dateType = SscDateType.HALFWORKDATEPM.getValue();
				Object afternoonStartTime = this.getModel().getValue("afternoon_starttime");
				Object afternoonEndTime = this.getModel().getValue("afternoon_endtime");
				if(afternoonStartTime == null || afternoonEndTime == null){
					this.getView().showTipNotification(ResManager.loadKDString("请填写工作时间。","SscWorkCalendarBasePlugin_7","ssc-task-formplugin"));
					return null;
				}

				//下午的工作时间的“开始时间”与“结束时间”不能相同或为空。
				if(afternoonStartTime.equals(afternoonEndTime)){
					this.getView().showTipNotification(ResManager.loadKDString("下午的工作“开始时间”与“结束时间”不能相同或为空。","SscWorkCalendarBasePlugin_9","ssc-task-formplugin"));
					return null;
				}

				//将时间数字转换为 小时:分钟 的形式
				panelData.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow((int)afternoonStartTime));
				panelData.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow((int)afternoonEndTime));
			}
		}else{
			//普通工作日期
			if(workdate){
				dateType = SscDateType.WORKDATE.getValue();

				Object morningStartTime = this.getModel().getValue("morning_starttime");
				Object morningEndTime = this.getModel().getValue("morning_endtime");
				Object afternoonStartTime = this.getModel().getValue("afternoon_starttime");
				Object afternoonEndTime = this.getModel().getValue("afternoon_endtime");
				if(morningStartTime == null || morningEndTime == null
						|| afternoonStartTime == null || afternoonEndTime == null){
					this.getView().showTipNotification(ResManager.loadKDString("请填写工作时间。","SscWorkCalendarBasePlugin_7","ssc-task-formplugin"));
					return null;
				}
				//上下午的工作时间的“开始时间”与“结束时间”不能相同或为空。
				if(morningStartTime.equals(morningEndTime) || afternoonStartTime.equals(afternoonEndTime)){
					this.getView().showTipNotification(ResManager.loadKDString("工作开始时间和结束时间不能相同或为空。","SscWorkCalendarBasePlugin_11","ssc-task-formplugin"));
					return null;
				}
				//下午的开始时间必须晚于上午的结束时间
				if((int)morningEndTime > (int)afternoonStartTime){
					this.getView().showTipNotification(ResManager.loadKDString("下午工作时间应晚于上午工作时间。","SscWorkCalendarBasePlugin_12","ssc-task-formplugin"));
					return null;
				}
				//将时间数字转换为 小时:分钟 的形式
				panelData.put("morning_starttime", SscWorkCalendarUtil.getTimeShow((int)morningStartTime));
				panelData.put("morning_endtime", SscWorkCalendarUtil.getTimeShow((int)morningEndTime));
				panelData.put("afternoon_starttime", SscWorkCalendarUtil.getTimeShow((int)afternoonStartTime));
				panelData.put("afternoon_endtime", SscWorkCalendarUtil.getTimeShow((int)afternoonEndTime));

			}else{
				if(!getCurrentEntityName().equals("ssc_workcalendar_employee")){
					this.getView().showTipNotification(ResManager.loadKDString("请选择日期类型。","SscWorkCalendarBasePlugin_10","ssc-task-formplugin"));
					return null;
				}
			}
		}
		panelData.put("datetype", dateType);
		return panelData;
	}


	/**
	 * Each to* method clears the panel through resetMarkType and then checks only its own box,
	 * then hides the panels that type does not use.
	 */
	void toRestDate(){
		//点击休息日时间
		resetMarkType();
		this.getModel().setValue("restdate", true);
		this.getView().setVisible(false, "worktimepanel");
	}

	void toHoliday(){
		resetMarkType();
		this.getModel().setValue("holiday", true);
		this.getView().setVisible(false,"worktimepanel");
	}

	void toWorkDate(){
		resetMarkType();
		this.getModel().setValue("workdate", true);
		this.getView().setVisible(false, "halfworkdaypanel");
	}

	/**
	 * A new half day defaults to the morning, so the afternoon fields are hidden.
	 */
	void toHalfWorkDate(){
		resetMarkType();
		this.getModel().setValue("halfworkdate", true);
		this.getView().setVisible(false, "afternoon");

		this.getModel().setValue("am_time", true);
		this.getModel().setValue("pm_time", false);
	}

	//获取当前共享中心
	String getCurrentOrgId(){
		// The combo value is turned into text; the callers treat an empty result as "no center".
		return this.getModel().getValue("ssccenter")+"";
	}

	//获取当前选中年
	int getCurrentYear(){
		// The year is kept in the model as a value whose text form must parse as an int.
		return Integer.parseInt(this.getModel().getValue("year") + "");
	}

	//获取当前用户组ID
	String getCurrentGroup(){
		return this.getModel().getValue("usergroup") + "";
	}

	//获取实体名称
	String getCurrentEntityName(){
		// Decides which of the three pages this is: ssc_workcalendar_center,
		// ssc_workcalendar_group or ssc_workcalendar_employee.
		return this.getModel().getDataEntityType().getName();
	}

	//设置时间改变标识
	void putDateTypeChangeCache(){
		// "1" is the only value propertyChanged checks for.
		getPageCache().put("dateTypeChange","1");
	}

	//设置当前选择时间
	void putSelectDateCache(String date){
		// Read back by savePersonalizedData as the day to save.
		getPageCache().put("selectDate",date);
	}

	/**
	 * Only the employee page has a user list, so other pages do nothing here.
	 */
	void resetUser(){
		if("ssc_workcalendar_employee".equals(getCurrentEntityName())){
			setUserList();
		}
	}

	/**
	 * Stored as text; containsCachedUid and buildUserList compare against it in string form.
	 */
	void putUidToCache(Long uid){
		getPageCache().put("uid",String.valueOf(uid));
	}
	//uid未初始化，则为null
	String getUidFromCache(){
		// Null until a person is cached. saveWorkCalenderUser and markWorkCalendar check for this
		// before using it.
		return getPageCache().get("uid");
	}

	void putWorkCalendarId(String workCalendarId){
		getPageCache().put("workCalendarId",workCalendarId);
	}

	void putDateEntryId(String dateEntryId){
		getPageCache().put("dateEntryId",dateEntryId);
	}

	String getWorkCalendarId(){
		return getPageCache().get("workCalendarId");
	}

	String getDateEntryId(){
		return getPageCache().get("dateEntryId");
	}

	void removeDateTypeChangeCache(){
		getPageCache().remove("dateTypeChange");
	}

	void removeWorkCalendarId(){
		getPageCache().remove("workCalendarId");
	}

	void removeWorkDateEntryId(){
		getPageCache().remove("dateEntryId");
	}

	/**
	 * 判断日期是那周里面的天，根据不同的天设置休息日
	 */
	void generalRestDate(int weekday, DynamicObject workCalendar){
		// Example: 1 (Sunday) sets issunrest and 7 (Saturday) sets issatrest. Other values set
		// nothing.
		switch (weekday){
			case 1:
				workCalendar.set("issunrest", true);
				break;
			case 2:
				workCalendar.set("ismonrest", true);
				break;
			case 3:
				workCalendar.set("istuerest", true);
				break;
			case 4:
				workCalendar.set("iswedrest", true);
				break;
			case 5:
				workCalendar.set("isthurest", true);
				break;
			case 6:
				workCalendar.set("isfrirest", true);
				break;
			case 7:
				workCalendar.set("issatrest", true);
				break;
			default:
				break;
		}
	}

	void generalHalfWorkDate(int weekday, DynamicObject workCalendar,String type){
		// The field name is the weekday flag name with type appended. Example: weekday 2 and type
		// "pm" sets ishalfmonrestpm.
		switch (weekday){
			case 1:
				workCalendar.set("ishalfsunrest"+type, true);
				break;
			case 2:
				workCalendar.set("ishalfmonrest"+type, true);
				break;
			case 3:
				workCalendar.set("ishalftuerest"+type, true);
				break;
			case 4:
				workCalendar.set("ishalfwedrest"+type, true);
				break;
			case 5:
				workCalendar.set("ishalfthurest"+type, true);
				break;
			case 6:
				workCalendar.set("ishalffrirest"+type, true);
				break;
			case 7:
				workCalendar.set("ishalfsatrest"+type, true);
				break;
			default:
				break;
		}
	}

	private void userOffAndOverTimeBtn(Boolean show){
		//显示或隐藏加班和请假按钮
		this.getView().setVisible(show,"offtime_add","offtime_del","overtime_add","overtime_del");
	}

	/**
	 * The buttons are enabled first, so an earlier disabled state is cleared. They are disabled,
	 * and false returned, only when the group record exists and its enable flag is false. An empty
	 * id or a missing record returns true.
	 */
	private boolean enableUserGroup(String userGroup){
		//当前组能否编辑工作日历取决于用户组的启用状态
		//除刷新按钮外，所有可编辑按钮都可用。
		this.getView().setEnable(true,"btn_save","bar_batchset","syncothergroup");
		if(StringUtils.isNotEmpty(userGroup)){
			DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "id,enable", new QFilter[]{new QFilter("id","=", Long.parseLong(userGroup))});
            if(group != null && !group.getBoolean("enable")){
				this.getView().showErrorNotification(ResManager.loadKDString("当前用户组已禁用，无法编辑工作日历。","SscWorkCalendarBasePlugin_19","ssc-task-formplugin"));
				//除刷新按钮外，所有可编辑按钮都不可用。
				this.getView().setEnable(false,"btn_save","bar_batchset","syncothergroup");
				return false;
			}
		}
		return true;
	}

	/**
	 * The center's timezone number is used as a Java time-zone id; without a timezone the JVM's
	 * default zone applies. The result is the current day as yyyy-MM-dd text, and it is logged
	 * with the center's name.
	 */
	protected String getSscToday(){
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    DynamicObject sscInfo = (DynamicObject)this.getModel().getValue("orgfield");
        DynamicObject timezone = sscInfo.getDynamicObject("timezone");
        if(timezone != null){
            String number = sscInfo.getDynamicObject("timezone").getString("number");
            sdf.setTimeZone(TimeZone.getTimeZone(number));
        }
        String today = sdf.format(new Date());
        log.info(sscInfo.getString("name")+"的今日时间为"+ today);
        return today;
    }
}
