// Stand-in for the QQ Open SDK's com.tencent.tauth.UiError (the SDK is not served by any registry here).
package com.tencent.tauth;

public class UiError {
}
