// Stand-in for the grant library's callback (com.anthonycr.grant), which is not served here.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
