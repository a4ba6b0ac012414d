// Stand-in for the QQ Open SDK's com.tencent.open.NetworkUnavailableException (the SDK is not served by any registry here).
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
