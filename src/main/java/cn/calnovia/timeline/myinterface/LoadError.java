/*
 * Callback that LoadingErrorDialog calls after its retry or exit button is pressed.
 */
package cn.calnovia.timeline.myinterface;

public interface LoadError {
    void retry();
    void exit();
}
