/*
 * Holds one plug-in proxy for each of four distribution extension points: after-distribution,
 * state change, task save and workflow notify. The class has only getters and setters and no
 * logic, so a proxy is whatever the last setter call stored.
 */
package kd.ssc.task.disRebuild.pojo;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;

/**
 * Holds the extension-point proxies of one distribution run, so that they are built once; an
 * unset proxy is built by OtherUtil on each call.
 */
public class ProxyPOJO {

    /**
     * Each proxy field stays null until its setter is called. The getters return the stored value
     * with no fallback, so a caller must check for null before invoking the proxy.
     */
    private PluginProxy<IAfterDisService> adPluginProxy;

    private PluginProxy<IStateChangeService> stPluginProxy;

    private PluginProxy<ITaskSaveService> svPluginProxy;

    private PluginProxy<INotifyWfService> nfPluginProxy;

    public PluginProxy<IAfterDisService> getAdPluginProxy() {
        return adPluginProxy;
    }

    public void setAdPluginProxy(PluginProxy<IAfterDisService> adPluginProxy) {
        this.adPluginProxy = adPluginProxy;
    }

    public PluginProxy<IStateChangeService> getStPluginProxy() {
        return stPluginProxy;
    }

    public void setStPluginProxy(PluginProxy<IStateChangeService> stPluginProxy) {
        this.stPluginProxy = stPluginProxy;
    }

    public PluginProxy<ITaskSaveService> getSvPluginProxy() {
        return svPluginProxy;
    }

    public void setSvPluginProxy(PluginProxy<ITaskSaveService> svPluginProxy) {
        this.svPluginProxy = svPluginProxy;
    }

    public PluginProxy<INotifyWfService> getNfPluginProxy() {
        return nfPluginProxy;
    }

    public void setNfPluginProxy(PluginProxy<INotifyWfService> nfPluginProxy) {
        this.nfPluginProxy = nfPluginProxy;
    }
}
