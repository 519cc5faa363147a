/*
 * Stand-in for the host runtime's callback type (the host is served by no registry): the host hands
 * one in with each call; invoke answers once, invokeAndKeepAlive answers and keeps it for more.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
