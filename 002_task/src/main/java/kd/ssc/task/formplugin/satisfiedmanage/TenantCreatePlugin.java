/*
 * Form plugin that registers a shared-service-center tenant in the survey system, edits its
 * contact data, or stores its password, depending on the custom parameter formType ("create",
 * "edit" or "manual"). afterCreateNewData prepares the form for that mode. It fills the sscid
 * choices from the user's permissions and, for edit and manual, prefills from the
 * task_satisfiedtenant record named by the id parameter. After a successful donothing_create
 * operation, afterDoOperation validates the input and then posts a new tenant, puts changed
 * contacts, or saves the password locally. Each successful path returns "YES" to the parent view
 * and closes the form.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.https.HttpsClientUtil;
import kd.ssc.task.util.SSCBosUtil;

public class TenantCreatePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TenantCreatePlugin.class);

    /**
     * Resource project id passed to every ResManager.loadKDString call in this class, so each
     * message key is looked up under it.
     */
    private static final String systemType = "ssc-task-formplugin";
    /**
     * Pattern used to parse the expiry date the survey system returns, for example "2030/01/31"
     * parses to midnight of that day.
     */
    private static final String DAY_FORMAT = "yyyy/MM/dd";

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Builds the combo items of the share centers the current user may access.
     */
    public List<ComboItem> setShareCenter(String entityName) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The permission lookup runs for every user, but its result is used only in the
        // non-super-user branch below.
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", "ssc", entityName, "47150e89000000ac");
        QFilter qFilter;
        
        // A super user is offered every org flagged fisscc = "1". Other users are offered exactly
        // the orgs in their permission result.
        if(PermissionServiceHelper.isSuperUser(userId)){
        	qFilter = new QFilter("fisscc", "=","1");
        }else{
        	List<Long> orgIDs = hasPermOrgs.getHasPermOrgs();
            qFilter = new QFilter("id", "in", orgIDs);
        }
        // Only id and name are loaded, which is all getComboItems reads.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{qFilter});

        return getComboItems(orgs);
    }

    /**
     * Turns each org into a combo item whose caption is its name and whose value is its id as a
     * string. An empty array yields an empty list, and order follows the loaded array.
     */
    private List<ComboItem> getComboItems(DynamicObject[] items) {
        List<ComboItem> list = new ArrayList<>(10);

        for (DynamicObject item : items) {
            ComboItem citem = new ComboItem();
            citem.setCaption(new LocaleString(item.get("name") + ""));
            // The value is the id rendered as text, which is the form the sscid field is later set
            // with and read back from via toString.
            citem.setValue(item.get("id") + "");
            list.add(citem);
        }

        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] data = e.getChangeSet();
        // Only the first entry of the change set is examined. A null new value ends the handler,
        // so clearing a field is never checked here.
        Object newValue = data[0].getNewValue();
        if (newValue == null) {
            return;
        }
        if (StringUtils.equals(e.getProperty().getName(), "sscid")) {
            // One tenant per share center: if a task_satisfiedtenant record already uses the
            // chosen id, the user is warned and the choice is cleared. If the clear raises this
            // event again, the null check above stops it.
            if (QueryServiceHelper.exists("task_satisfiedtenant", new QFilter[]{new QFilter("sscid", "=", Long.valueOf(newValue.toString()))})) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5171\u4eab\u4e2d\u5fc3\u5df2\u5b58\u5728\u6570\u636e\uff0c\u65e0\u6cd5\u91cd\u590d\u521b\u5efa\u3002", "TenantCreatePlugin_4", systemType));
                this.getModel().setValue("sscid", null);
                return;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // formType decides the layout. Any value other than "create", "edit" or "manual" leaves
        // the new form untouched.
        Object formType = this.getView().getFormShowParameter().getCustomParam("formType");
        if ("create".equals(formType)) {
            // A new tenant needs only the share center, mobile and email. The URL, account and
            // password come back from the survey system.
            this.getView().setVisible(false, "manageurl", "useraccount", "passwd");
            List<ComboItem> comboItems = setShareCenter("task_satisfiedtenant");
            ComboEdit combo = this.getControl("sscid");
            combo.setComboItems(comboItems);

            String ssc = (String) this.getView().getFormShowParameter().getCustomParam("ssc");
            // The ssc parameter may be null or blank, in which case sscid is set to that value and
            // the field stays editable.
            this.getModel().setValue("sscid", ssc);
            // a share center passed in by the caller is fixed
            if (StringUtils.isNotBlank(ssc)) {
                this.getView().setEnable(false, "sscid");
            }
        } else if ("edit".equals(formType)) {
            this.getView().setVisible(false, "manageurl", "useraccount", "passwd");
            List<ComboItem> comboItems = setShareCenter("task_satisfiedtenant");
            ComboEdit combo = this.getControl("sscid");
            combo.setComboItems(comboItems);
            // The id parameter must be a Long, since it is cast directly. It names the record to
            // prefill, and loadSingle reads only mobile, email and sscid.
            Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_satisfiedtenant", "mobile,email,sscid", new QFilter[]{new QFilter("id", "=", id)});

            this.getModel().setValue("mobile", dynamicObject.getString("mobile"));
            this.getModel().setValue("email", dynamicObject.getString("email"));
            // "sscid.id" reads the id of the referenced share center, matching the string values
            // put into the combo items.
            this.getModel().setValue("sscid", dynamicObject.getString("sscid.id"));

            // The share center cannot change in edit mode, because the remote update is keyed by
            // the stored org and instance ids.
            this.getView().setEnable(false, "sscid");
        } else if ("manual".equals(formType)) {
            // Manual mode shows the account and password instead of the contact fields, while
            // mobile and email are still loaded into the hidden fields.
            this.getView().setVisible(false, "mobile", "email");
            List<ComboItem> comboItems = setShareCenter("task_satisfiedtenant");
            ComboEdit combo = this.getControl("sscid");
            combo.setComboItems(comboItems);
            Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_satisfiedtenant", "mobile,email,sscid,superadmin,passwd", new QFilter[]{new QFilter("id", "=", id)});

            this.getModel().setValue("sscid", dynamicObject.getString("sscid.id"));
            this.getModel().setValue("mobile", dynamicObject.getString("mobile"));
            this.getModel().setValue("email", dynamicObject.getString("email"));
            this.getModel().setValue("useraccount", dynamicObject.getString("superadmin"));
            this.getModel().setValue("passwd", dynamicObject.getString("passwd"));

            // Only the password stays editable among sscid, useraccount and passwd. updateManual
            // saves nothing else.
            this.getView().setEnable(false, "sscid", "useraccount");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object formType = this.getView().getFormShowParameter().getCustomParam("formType");
        // Nothing happens unless the operation reported success. The work is done here, after the
        // platform operation, rather than in a before-operation check.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("donothing_create".equals(args.getOperateKey()) && "create".equals(formType)) {
                // Fields are read with toString, so the values are taken as present when this
                // runs.
                String mobile = this.getModel().getValue("mobile").toString();
                String email = this.getModel().getValue("email").toString();
                String sscid = this.getModel().getValue("sscid").toString();
                // Input is validated before any remote call, and a failure just shows a tip and
                // leaves the form open.
                if (!mobileVerify(mobile)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u624b\u673a\u53f7\u201d\u8bf7\u8f93\u516511\u4f4d\u6570\u5b57\u3002", "TenantCreatePlugin_2", systemType));
                    return;
                }
                // Email is limited to 50 characters, for example a 51-character address is
                // rejected here and never sent.
                if (email.length() > 50) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u90ae\u7bb1\u201d\u957f\u5ea6\u8d85\u8fc750\u4f4d\u3002", "TenantCreatePlugin_3", systemType));
                    return;
                }
                // sscid is the combo value, the org id as text, and it becomes part of the remote
                // instance id.
                createTenantRequest(sscid, mobile, email);
            } else if ("donothing_create".equals(args.getOperateKey()) && "edit".equals(formType)) {
                String mobile = this.getModel().getValue("mobile").toString();
                String email = this.getModel().getValue("email").toString();
                if (!mobileVerify(mobile)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u624b\u673a\u53f7\u201d\u8bf7\u8f93\u516511\u4f4d\u6570\u5b57\u3002", "TenantCreatePlugin_2", systemType));
                    return;
                }
                if (email.length() > 50) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u201c\u90ae\u7bb1\u201d\u957f\u5ea6\u8d85\u8fc750\u4f4d\u3002", "TenantCreatePlugin_3", systemType));
                    return;
                }
                // Edit sends only mobile and email. The record id comes from the form's id
                // parameter inside updateTenantRequest.
                updateTenantRequest(mobile, email);
            } else if ("donothing_create".equals(args.getOperateKey()) && "manual".equals(formType)) {
                String passwd = this.getModel().getValue("passwd").toString();
                // Manual mode has no validation: the password is stored as entered.
                updateManual(passwd);
            }
        }
    }

    /**
     * Accepts exactly 11 ASCII digits. "12345678901" passes, while "1234567890" (10 chars) or
     * "1234567890a" fail, and full-width digits also fail the range check.
     */
    private boolean mobileVerify(String mobile) {
        if (mobile.length() != 11) {
            return false;
        }
        for (int i = 0; i < mobile.length(); i++) {
            char c = mobile.charAt(i);
            // The two subtractions form a range test: c is rejected when it sorts before '0' or
            // after '9'.
            if ((c - '0') < 0 || (c - '9') > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the manually entered password of the tenant.
     *
     * @param passwd
     */
    private void updateManual(String passwd) {
        // Reloads the record with only id and passwd, so save writes the new password onto the
        // existing row rather than creating one.
        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_satisfiedtenant",
                "id,passwd", new QFilter[]{new QFilter("id", "=", id)});
        dynamicObject.set("passwd", passwd);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // "YES" tells the parent view a change was made, and closing afterwards ends the dialog.
        this.getView().getParentView().setReturnData("YES");
        this.getView().close();
    }

    /**
     * Sends the changed mobile and email of the tenant to the survey system.
     *
     * @param mobile
     * @param email
     */
    private void updateTenantRequest(String mobile, String email) {
        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("id");

        // queryOne returns the stored remote identifiers. thirdorgid and instanceid tell the
        // survey system which tenant to change.
        DynamicObject updateDyn = QueryServiceHelper.queryOne("task_satisfiedtenant", "id,thirdorgid,instanceid,aeskey",
                new QFilter[]{new QFilter("id", "=", id)});
        String thirdOrgId = updateDyn.getString("thirdorgid");
        String tenantId = updateDyn.getString("instanceid");

        // The AES key, platform code and base URL come from SSC settings. The aeskey column
        // queried above is not used for this call.
        String aesKey = SSCBosUtil.getSscSettingInfo("satisfiedasekey");
        String platformCode = SSCBosUtil.getSscSettingInfo("satisfiedplatformcode");
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");

        // All three settings are required, and if any is blank the user is told and no request is
        // made.
        if (StringUtils.isBlank(platformCode) || StringUtils.isBlank(manageUrl) || StringUtils.isBlank(aesKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u914d\u7f6e\u95ee\u5377\u7cfb\u7edf\u53c2\u6570\uff0c\u7136\u540e\u91cd\u8bd5\u3002","TenantManageListPlugin_8",systemType));
            return;
        }

        JSONObject dataObject = new JSONObject();
        dataObject.put("org_id", thirdOrgId);
        dataObject.put("email", email);
        dataObject.put("mobile", mobile);
        dataObject.put("instance_id", tenantId);

        String encryptByAes = null;
        try {
            // The whole JSON payload is encrypted, and only the ciphertext is sent, wrapped as
            // {"encrypt": ...}.
            encryptByAes = SatisfiedAesUtil.encryptByAes(dataObject.toJSONString(), aesKey);
        } catch (Exception e) {
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u6570\u636e\u52a0\u5bc6\u5f02\u5e38" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_0", systemType), e), MessageBoxOptions.OK);
            return;
        }

        JSONObject paramObject = new JSONObject();
        paramObject.put("encrypt", encryptByAes);
        // Update and create share this URL and differ only in HTTP method: PUT here, POST in
        // createTenantRequest.
        String url = manageUrl + "/api/open/v1/organization/" + platformCode;
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("platformcode", platformCode);
        try {

            SatisfiedRequestUtil.prinfLog("TenantCreatePlugin-updateTenantRequest() request param: " + paramObject.toJSONString());
            String ret = HttpsClientUtil.executePut(url, paramObject.toJSONString(), headerMap);
            SatisfiedRequestUtil.prinfLog("TenantCreatePlugin-updateTenantRequest() request result: " + ret);
            // An empty response counts as failure, and "no result" is shown as the detail.
            if (StringUtils.isBlank(ret)) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_0", systemType), "no result"), MessageBoxOptions.OK);
                log.info("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u66f4\u65b0\u79df\u6237\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                return;
            }
            JSONObject resultJson = JSONObject.parseObject(ret);
            // Only code and msg from the response are kept for logging and for the failure
            // message.
            JSONObject msgJ = new JSONObject();
            msgJ.put("code", resultJson.get("code"));
            msgJ.put("msg", resultJson.get("msg"));
            String msg = msgJ.toJSONString();
            // Code "0" means success, and the reply then carries an encrypted field that decrypts,
            // with the same key, to JSON whose data.url is the new management URL.
            if ("0".equals(resultJson.getString("code"))) {
                String encrypt = resultJson.getString("encrypt");
                String data = SatisfiedAesUtil.decryptByAes(encrypt, aesKey);
                resultJson = JSONObject.parseObject(data);
                String managentUrl = resultJson.getJSONObject("data").getString("url");

                // A fresh object holding only id, mobile, email and url is passed to update, so
                // only those columns of the existing record are written.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedtenant");
                dynamicObject.set("id", id);
                dynamicObject.set("mobile", mobile);
                dynamicObject.set("email", email);
                dynamicObject.set("url", managentUrl);
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                this.getView().getParentView().setReturnData("YES");
                this.getView().close();
            } else {
                log.info("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u79df\u6237\u66f4\u65b0\u5931\u8d25,\u8fd4\u56de\u9519\u8bef\uff1a" + msg);
                this.getView().showConfirm(String.format(ResManager.loadKDString("\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_0", systemType), msg), MessageBoxOptions.OK);
            }
        } catch (Exception e) {
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u521b\u5efa\u79df\u6237\u63a5\u53e3\u5f02\u5e38" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_0", systemType), e), MessageBoxOptions.OK);
        }
    }

    /**
     * Creates the tenant in the survey system and saves the returned tenant info.
     *
     * @param sscid
     * @param mobile
     * @param email
     */
    private void createTenantRequest(String sscid, String mobile, String email) {
        // Same three settings as updateTenantRequest, and all must be non-blank before anything is
        // sent.
        String aseKey = SSCBosUtil.getSscSettingInfo("satisfiedasekey");
        String platformCode = SSCBosUtil.getSscSettingInfo("satisfiedplatformcode");
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");

        if (StringUtils.isBlank(platformCode) || StringUtils.isBlank(manageUrl) || StringUtils.isBlank(aseKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u914d\u7f6e\u95ee\u5377\u7cfb\u7edf\u53c2\u6570\uff0c\u7136\u540e\u91cd\u8bd5\u3002", "TenantManageListPlugin_8", systemType));
            return;
        }

        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // The instance id joins tenant, account and share-center ids without separators, for
        // example "t1" + "a2" + "100" gives "t1a2100".
        tenantId = tenantId + accountId + sscid;

        JSONObject dataObject = new JSONObject();

        // masked email and mobile are only used for the log; the real values are encrypted below
        String emailDesensitization = email.replaceAll("(^\\w)[^@]*(@.*$)", "$1****$2");
        // Keeps the first three and last two digits, for example "12345678901" becomes
        // "123****01".
        String mobileDesensitization = mobile.replaceAll("(\\d{3})\\d*(\\d{2})","$1****$2");

        dataObject.put("email", emailDesensitization);
        dataObject.put("mobile", mobileDesensitization);
        dataObject.put("instance_id", tenantId);

        // Logged while the payload still holds the masked values. The puts below overwrite them
        // before encryption.
        SatisfiedRequestUtil.prinfLog("TenantCreatePlugin-createTenantRequest() request param: " + dataObject.toJSONString());
        String encryptByAes = null;
        try {
            // Putting the same keys again replaces the masked values, so the encrypted payload
            // carries the real email and mobile.
            dataObject.put("email", email);
            dataObject.put("mobile", mobile);

            encryptByAes = SatisfiedAesUtil.encryptByAes(dataObject.toJSONString(), aseKey);
        } catch (Exception e) {
            log.error("TenantCreatePlugin-createTenantRequest() request param encrypt exception" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("\u79df\u6237\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_1", systemType), e), MessageBoxOptions.OK);
            return;
        }

        JSONObject paramObject = new JSONObject();
        paramObject.put("encrypt", encryptByAes);
        String url = manageUrl + "/api/open/v1/organization/" + platformCode;
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("platformcode", platformCode);
        try {

            SatisfiedRequestUtil.prinfLog("TenantCreatePlugin-createTenantRequest() request param: " + paramObject.toJSONString());
            // Sends the encrypted body with the platformcode header, and the reply is parsed the
            // same way as in updateTenantRequest.
            String ret = HttpsClientUtil.executePost(url, paramObject.toJSONString(), headerMap);
            SatisfiedRequestUtil.prinfLog("TenantCreatePlugin-createTenantRequest() request result: " + ret);

            if (StringUtils.isBlank(ret)) {
                log.info("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u521b\u5efa\u79df\u6237\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                this.getView().showConfirm(String.format(ResManager.loadKDString("\u79df\u6237\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_1", systemType), "no result"), MessageBoxOptions.OK);
                return;
            }

            JSONObject resultJson = JSONObject.parseObject(ret);
            JSONObject msgJ = new JSONObject();
            msgJ.put("code", resultJson.get("code"));
            msgJ.put("msg", resultJson.get("msg"));
            String msg = msgJ.toJSONString();
            // Code "0" means the tenant was created, and the decrypted payload's data is stored by
            // SaveTenantInfo.
            if ("0".equals(resultJson.getString("code"))) {
                String encrypt = resultJson.getString("encrypt");
                String data = SatisfiedAesUtil.decryptByAes(encrypt, aseKey);
                resultJson = JSONObject.parseObject(data);

                SaveTenantInfo(sscid, resultJson);
            } else if ("204".equals(resultJson.getString("code"))) {
                // the tenant already exists: query it by instance_id instead
                url = url + "?instance_id=" + tenantId;
                // The GET carries only the header and the instance_id query, with no encrypted
                // body. A successful reply is decrypted and stored just like a create.
                ret = HttpsClientUtil.executeGet(url, headerMap);
                resultJson = JSONObject.parseObject(ret);
                if ("0".equals(resultJson.getString("code"))) {
                    String encrypt = resultJson.getString("encrypt");
                    String data = SatisfiedAesUtil.decryptByAes(encrypt, aseKey);
                    resultJson = JSONObject.parseObject(data);

                    SaveTenantInfo(sscid, resultJson);
                } else {
                    // The msg logged and shown here was built from the first, create response, not
                    // from this query's reply.
                    log.info("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u67e5\u8be2\u79df\u6237\u63a5\u53e3\u5931\u8d25,\u8fd4\u56de\u9519\u8bef\uff1a" + msg);
                    this.getView().showConfirm(String.format(ResManager.loadKDString("\u79df\u6237\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_1", systemType), msg), MessageBoxOptions.OK);
                }
            } else {
                log.info("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u521b\u5efa\u79df\u6237\u63a5\u53e3\u5931\u8d25,\u8fd4\u56de\u9519\u8bef\uff1a" + msg);
                this.getView().showConfirm(String.format(ResManager.loadKDString("\u79df\u6237\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_1", systemType), msg), MessageBoxOptions.OK);
            }
        } catch (Exception e) {
            // Request, parse and decrypt errors from the create or the follow-up query all end
            // here, and no record is saved.
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u8bf7\u6c42\u521b\u5efa\u79df\u6237\u63a5\u53e3\u5f02\u5e38" + e);
            this.getView().showConfirm(String.format(ResManager.loadKDString("\u79df\u6237\u521b\u5efa\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\uff1a%s\u3002", "TenantCreatePlugin_1", systemType), e), MessageBoxOptions.OK);
        }
    }

    /**
     * Saves the tenant info returned by the survey system.
     *
     * @param sscid
     * @param resultJson
     */
    private void SaveTenantInfo(String sscid, JSONObject resultJson) {
        // The data field is read as a JSON string and mapped onto TenantInfoDTO, whose getters
        // supply each column below.
        TenantInfoDTO info = SerializationUtils.fromJsonString(resultJson.getString("data"), TenantInfoDTO.class);

        // info.toString() is captured only to log the mapped values.
        StringBuilder infoStr = new StringBuilder(info.toString());
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_FORMAT);

        SatisfiedRequestUtil.prinfLog("TenantCreatePlugin-SaveTenantInfo() typeCase Result " + infoStr);
        // A new object saved with save, so each successful create adds one task_satisfiedtenant
        // row. Duplicates are kept out earlier by the sscid check in propertyChanged.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedtenant");
        dynamicObject.set("mobile", info.getMobile());
        dynamicObject.set("email", info.getEmail());
        dynamicObject.set("thirdorgid", info.getOrg_id());
        dynamicObject.set("superadmin", info.getUsername());
        // The raw expiry text is kept as returned, and expiredate below holds the parsed date.
        dynamicObject.set("expiredatatime", info.getExpire_dt());
        try {
            String expiredate = info.getExpire_dt();
            if (StringUtils.isBlank(expiredate)) {
                // no expiry date returned: default to one year from now
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, 1);
                dynamicObject.set("expiredate", calendar.getTime());
            } else {
                // Parsed with yyyy/MM/dd, and a value in another layout throws ParseException.
                dynamicObject.set("expiredate", sdf.parse(expiredate));
            }
        } catch (ParseException e) {
            log.error("\u6ee1\u610f\u5ea6\u7ba1\u7406\uff1a\u65e5\u671f\u8f6c\u6362\u51fa\u9519", e);
        }
        dynamicObject.set("instanceid", info.getInstance_id());
        dynamicObject.set("userstatus", info.getStatus());
        dynamicObject.set("secretkey", info.getSecret_key());
        dynamicObject.set("aeskey", info.getAes_key());
        dynamicObject.set("url", info.getUrl());
        // sscid is the org id as text from the combo, stored as the share-center reference.
        dynamicObject.set("sscid", sscid);

        // New tenants are saved as enabled (1).
        dynamicObject.set("enable", Integer.valueOf(1));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // As in the other save paths, the parent gets "YES" and the dialog closes, which happens
        // only after the save call returns.
        this.getView().getParentView().setReturnData("YES");
        this.getView().close();
    }

}
