// Stand-in for HMS Core's ApiException (com.huawei.hms:base is not on Maven Central).
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
