/*
 * Stand-in for the backend SDK's NCMBException (com.calralix.cloud.mb): an error with the
 * service's error code and message. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

/**
 * SDKの処理で発生したエラー。
 */
public class NCMBException extends Exception {
    /** The code given when a request could not reach the service or its answer could not be read. */
    public static final String GENERIC_ERROR = "E100001";

    private final String code;

    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    public NCMBException(Exception cause) {
        super(cause.getMessage(), cause);
        this.code = GENERIC_ERROR;
    }

    /** エラーコードを返します。 */
    public String getCode() {
        return code;
    }
}
