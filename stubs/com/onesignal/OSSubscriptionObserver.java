// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public interface OSSubscriptionObserver
{
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
