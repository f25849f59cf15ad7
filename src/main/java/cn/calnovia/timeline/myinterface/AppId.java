/*
 * Callback pair that reports either a String app id to success, or a failure with no detail to
 * faile.
 */
package cn.calnovia.timeline.myinterface;

public interface AppId {
    void success(String appId);
    void faile();
}
