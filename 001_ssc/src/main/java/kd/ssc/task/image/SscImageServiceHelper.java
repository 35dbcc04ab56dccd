/*
 * Opens document images for a bill from a form view and passes rescan requests on to an external
 * system's image facade. viewphoto and autoOpenImage both fill a ViewImageVo with the current user
 * from RequestContext and ask ImageServiceHelper.viewPhoto for a URL. When that URL is empty, they
 * show the returned message as a tip. autoOpenImage instead stores the URL in the distributed
 * "ssc-task" cache under a per-user key and opens a "viewphotoiframe" window only when no page id
 * is cached for that user. A later call within the cache lifetime therefore only updates the
 * cached URL and opens no new window. rescan and cancelrescan choose the facade by the lower-cased
 * external ERP number of the enabled image system.
 */
package kd.ssc.task.image;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.image.pojo.ViewImageVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.task.ErpFactory;

public class SscImageServiceHelper {
    private static final Log log = LogFactory.getLog(SscImageServiceHelper.class);
	/**
	 * 查看影像
	 *
	 * @param imageNumber 影像流水号
	 * @param billId      单据ID
	 * @param billType    单据类型
	 * @param view        表单视图
	 */
    @SdkDeprecated
	public static void viewphoto(String imageNumber, String billId, String billType, IFormView view, String isEdit) {
		// 启用的影像系统配置
		QFilter enableFilter = new QFilter("enable", "=", "A");
		// Loads an enabled image-system configuration, meaning enable = "A"; its number is sent on
		// the request as the image system.
		DynamicObject imageConfig = BusinessDataServiceHelper.loadSingle("bas_imageconfig", "number", new QFilter[]{enableFilter});
		if (imageConfig == null) {
			view.showTipNotification(ResManager.loadKDString("影像系统配置全部被禁用，请联系管理员启用相应的影像系统配置。", "SscImageServiceHelper_0", "ssc-task-common"));
			return;
		}
		String imageSys = imageConfig.getString("number");
		ViewImageVo viewImageVo = new ViewImageVo();
		viewImageVo.setImageNo(imageNumber);
		viewImageVo.setBillId(billId);
		viewImageVo.setBilltype(billType);
		viewImageVo.setUserId(String.valueOf(RequestContext.get().getUserId()));
		viewImageVo.setUserName(String.valueOf(RequestContext.get().getUserName()));
		viewImageVo.setImageSys(imageSys);
		// The caller's isEdit value is passed through as the request type.
		viewImageVo.setType(isEdit);
		ViewImageVo viewImageVoRes = ImageServiceHelper.viewPhoto(viewImageVo);
		String url = viewImageVoRes.getUrl();
		// An empty or null URL means the service returned no link, and its message is shown to
		// explain why.
		if(StringUtils.isEmpty(url)) {
			view.showTipNotification(viewImageVoRes.getMessage());
		}else {
			view.openUrl(url);
		}
	}

	@SdkDeprecated
	public static void rescan(String imageNumber, String billid, String operation) throws Exception {
		String userID = String.valueOf(RequestContext.get().getUserId());
		DynamicObject imageSys = SscImageServiceUtil.getImageSys();
		// getImageSys throws when no system is enabled, so no null check is needed here; the
		// external ERP number must be set, because it is lower-cased to pick the facade.
		ErpFactory.getImageFacade(imageSys.getString("externalerp.number").toLowerCase()).imageRescan(imageNumber, billid, userID, operation);
	}

	@SdkDeprecated
	public static void cancelrescan(String imageNumber, String billid, String operation) throws Exception {
		String userID = String.valueOf(RequestContext.get().getUserId());
		DynamicObject imageSys = SscImageServiceUtil.getImageSys();
		ErpFactory.getImageFacade(imageSys.getString("externalerp.number").toLowerCase()).cancelReScan(imageNumber, billid, userID, operation);
	}

	/**
	 * 展示影像
	 *
	 * @param billId
	 * @param view
	 */
	@Deprecated
	public static void autoOpenImage(String billId, IFormView view) {
		// Delegates with an empty bill type.
		autoOpenImage(billId, view,"");
	}
	/**
	 * 展示影像
	 *
	 * @param billId
	 * @param view
	 */
	public static void autoOpenImage(String billId, IFormView view,String billType) {
		// Unlike viewphoto, no image number, image system or type is set; the lookup relies on the
		// user and the bill alone.
		ViewImageVo viewImageVo = new ViewImageVo();
		viewImageVo.setUserId(String.valueOf(RequestContext.get().getUserId()));
		viewImageVo.setUserName(String.valueOf(RequestContext.get().getUserName()));
		viewImageVo.setBillId(billId);
		viewImageVo.setBilltype(billType);
		ViewImageVo viewImageVoRes = ImageServiceHelper.viewPhoto(viewImageVo);
		String url = viewImageVoRes.getUrl();
		log.info("双屏获取影像url："+url);
		// The user id is the suffix of both cache keys, so each user keeps their own URL and page
		// id.
		String userId = String.valueOf(RequestContext.get().getUserId());
		if (StringUtils.isEmpty(url)) {
			view.showTipNotification(viewImageVoRes.getMessage());
		} else {
			DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");
			// The URL is written on every successful call, including when a window is already
			// recorded for this user.
			cache.put("ViewPhotoAutoRefreshPluginUrl" + userId, url);
			String pageId = (String) cache.get("ViewPhotoAutoRefreshPluginPageId" + userId);
			if (StringUtils.isEmpty(pageId)) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("viewphotoiframe");
				// The page id is read from the new parameter before showForm so that the same id
				// can be cached afterwards.
				pageId = formShowParameter.getPageId();
				// The default lifetime of 6 is replaced by the task_paramcontrol value
				// "viewPhotoCacheInitTime" when one is set; for example, "30" gives 30, and a
				// non-numeric value makes parseInt throw.
				int time = 6;
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue", new QFilter[]{new QFilter("paramname", "=", "viewPhotoCacheInitTime")});
				if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("paramvalue"))) {
					time = Integer.parseInt(dynamicObject.getString("paramvalue"));
				}
				formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
				view.showForm(formShowParameter);
				// The page id is cached only after the form is shown and expires after time; once
				// it expires, the next call opens a new window.
				cache.put("ViewPhotoAutoRefreshPluginPageId" + userId, pageId, time);
			}
		}
	}

}
