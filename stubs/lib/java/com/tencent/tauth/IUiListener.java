// Stand-in for the QQ SDK (com.tencent.tauth, not served by the registries here): the listener
// that Tencent.onActivityResultData calls once per authorization result.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
