/*
 * Every callback identifies its task by the taskID the caller chose. postJsonCallback adds the
 * status, body, timeout and network-error flags and a message.
 */
package penguin.klab.com.nativeutility.network;

/**
 * Implemented by the engine and handed to Download and PostJson, which report to it.
 */
interface NetworkListener {

    void notifySendDelegate(String taskID);

    void notifyReceiveDelegate(String taskID);

    void postJsonCallback(String taskID, int statusCode, PostJson.ResultData resultData, boolean isTimeout, boolean isNetworkError, String errorMessage);

}
