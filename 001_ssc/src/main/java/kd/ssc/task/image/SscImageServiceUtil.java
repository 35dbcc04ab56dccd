/*
 * Static lookups for bill images, the image-system configuration and the visibility of image
 * buttons. Image map rows in task_billimagemap are read by image number or bill id through
 * getImageMap. getImageSys returns the enabled bas_imageconfig row or throws. The update methods
 * load one map row, change a field and save it. showTips and the imageDisplayCtrl methods guard
 * list actions and buttons, and getScannerShowControlParam reads an application parameter at the
 * root organization.
 */
package kd.ssc.task.image;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.ssc.enums.ImageScannerShowTypeEnum;
import kd.bos.form.IFormView;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;

public class SscImageServiceUtil {
	/**
	 * Application id used together with the root org id to build the AppParam for the scanner
	 * display parameter.
	 */
	private static final String SYS_APP_ID = "18XSXYEL8//U";
	private static DynamicObject getImageMap(QFilter[] filters) {
		// queryOne returns a single row or null when nothing matches, so callers of both lookup
		// methods must handle null.
		return QueryServiceHelper.queryOne("task_billimagemap", "id,billid,imagenumber,imagestate,needimagescan", filters);
	}

	/**
	 * billTypeId is a task_taskbill id; the method returns the id and number of its bound bill and
	 * throws KDBizException naming the id when no such row exists.
	 */
	public static DynamicObject getBindBillById(long billTypeId) {
		QFilter filter = new QFilter("id", "=", billTypeId);
		QFilter[] filters = new QFilter[]{filter};
		DynamicObject bindBill = QueryServiceHelper.queryOne("task_taskbill", "bindbill.id, bindbill.number", filters);
		if (bindBill == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("找不到此业务单据类型：%s。", "SscImageServiceUtil_1", "ssc-task-common"), billTypeId));
		}
		return bindBill;
	}

	@SdkDeprecated
	public static DynamicObject getImageMapByImageNumber(String ImageNumber) throws KDException {
		QFilter filter = new QFilter("imagenumber", "=", ImageNumber);
		QFilter[] filters = new QFilter[]{filter};
		return getImageMap(filters);
	}

	public static DynamicObject getImageMapByBillId(String billID) throws KDException {
		QFilter Filter = new QFilter("billid", "=", billID);
		QFilter[] filters = new QFilter[]{Filter};
		return getImageMap(filters);
	}

	@SdkDeprecated
	public static void updateImageScanIntoRescan(String imageNumber) {
		QFilter filter = new QFilter("imagenumber", "=", imageNumber);
		QFilter[] filters = new QFilter[]{filter};
		DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap", "id,imagestate,needimagescan", filters);
		// Assumes a map row with this image number exists; the character flag '1' is stored in
		// needimagescan before the row is saved.
		image.set("needimagescan", '1');
		SaveServiceHelper.save(new DynamicObject[]{image});
	}

	/**
	 * Looks up the current user's external person data for bos_person through getExternalData and
	 * returns it under the keys EASuserID and EASuserName.
	 */
	public static Map NextToEAS() {
		new SysIntegrationServiceHelper();
		Map<String, String> map = new HashMap<>();
		String userID = String.valueOf(RequestContext.get().getUserId());
		Map<String, String> internalData = SysIntegrationServiceHelper.getExternalData(1L, "bos_person", userID, null, null);
		String EASuserID = internalData.get("id");
		// When the mapping has no id, a fixed default id is used; the name is copied as found and
		// may be null.
		if (StringUtils.isEmpty(EASuserID)) {
			EASuserID = "qXxoe6X7T9iQePymnEYevYDvfe0=";
		}
		String EASuserName = internalData.get("name");
		map.put("EASuserID", EASuserID);
		map.put("EASuserName", EASuserName);
		return map;
	}

	public static DynamicObject getImageSys() {
		QFilter filter = new QFilter("enable", "=", "A");
		QFilter[] filters = new QFilter[]{filter};
		// Also loads externalerp.number, which rescan and cancelrescan use to choose the image
		// facade.
		DynamicObject dyn = QueryServiceHelper.queryOne("bas_imageconfig", "id,imagesystermip,number,externalerp.number", filters);
		if (dyn == null) {
			throw new KDBizException(ResManager.loadKDString("无启用的影像系统。", "SscImageServiceUtil_2", "ssc-task-common"));
		}
		return dyn;
	}

	@SdkDeprecated
	public static void updateAccountByImageNumber(String imageNumber, String imageState) {
		QFilter filter = new QFilter("imagenumber", "=", imageNumber);
		QFilter[] filters = new QFilter[]{filter};
		DynamicObject image = BusinessDataServiceHelper.loadSingle("task_billimagemap", "id,imagestate", filters);
		image.set("imageState", imageState);
		SaveServiceHelper.save(new DynamicObject[]{image});
	}

	/**
	 * Returns true when a tip has been shown and the caller should stop. Rows are counted by
	 * distinct primary key, so two selected rows of the same task give a set of size 1 and return
	 * false.
	 */
	public static boolean showTips(ListSelectedRowCollection selectedRows, IFormView view) {
		if (selectedRows.size() == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择一个任务。", "SscImageServiceUtil_3", "ssc-task-common"));
			return true;
		}

		Set<Long> taskIds = new HashSet<>(8);
		for (ListSelectedRow selectedRow : selectedRows) {
			// The cast assumes every selected row has a Long primary key.
			taskIds.add((Long) selectedRow.getPrimaryKeyValue());
		}
		if (taskIds.size() > 1) {
			view.showTipNotification(ResManager.loadKDString("请选择一个任务。", "SscImageServiceUtil_3", "ssc-task-common"));
			return true;
		}
		return false;
	}

	/**
	 * 控制影像按钮是否显示
	 *
	 * @param sscId  共享中心id
	 * @param billTypeIdList
	 * @return true.显示;false:不显示
	 */
	public static boolean imageDisplayCtrl(Long sscId, List<Long> billTypeIdList) {
		// Defaults to showing the button: a null or zero sscId skips the query.
		boolean displayImage = true;

		if (sscId != null && sscId != 0L) {
			QFilter qFilter = new QFilter("ssccenter", "=", sscId);
			QFilter imageFilter = new QFilter("isuseimage", "=", "1");
			// A null or empty list checks every bill type in the center. For example, sscId 5 with
			// [1,2] asks whether task_taskbill has a row in center 5 with id 1 or 2 and isuseimage
			// "1".
			if (CollectionUtils.isNotEmpty(billTypeIdList)) {
				QFilter idFilter = new QFilter("id", "in", billTypeIdList);
				qFilter.and(idFilter);
			}
			displayImage = QueryServiceHelper.exists("task_taskbill", new QFilter[]{qFilter, imageFilter});
		}
		return displayImage;
	}

	/**
	 * A null bill type id returns true without a query; otherwise the type must have isuseimage
	 * "1".
	 */
	public static boolean imageDisplayCtrlById(Long billTypeId) {
		boolean displayImage = true;

		if (billTypeId != null) {
			QFilter qFilter = new QFilter("id", "=", billTypeId);
			QFilter imageFilter = new QFilter("isuseimage", "=", "1");
			displayImage = QueryServiceHelper.exists("task_taskbill", new QFilter[]{qFilter, imageFilter});
		}

		return displayImage;
	}

	public static String getScannerShowControlParam(){
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		AppParam param = new AppParam(SYS_APP_ID,rootOrgId);
		Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(param, "scannershowcontrol");
		// An empty or missing parameter falls back to the SCANNER show type; any other value is
		// returned as its string form.
		return ObjectUtils.isEmpty(paramValue)? ImageScannerShowTypeEnum.SCANNER.getShowType():paramValue.toString();
	}
}
