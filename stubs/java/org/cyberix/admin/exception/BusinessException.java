// Stand-in of the billing platform: its business exception, unchecked here.
package org.cyberix.admin.exception;

public class BusinessException extends RuntimeException {

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
