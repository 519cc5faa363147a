/*
 * Stand-in for the host runtime's module base (the host is served by no registry): the host creates
 * the module and sets the instance it runs in.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
