/*
 * Pairs an ErrorCodes value with a StatusMessage carrying the developer-facing text, and compares
 * and hashes both fields by value. The string constructor builds the StatusMessage from the code's
 * value and the message. The other constructor takes a StatusMessage that must be non-null.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.ErrorCodes;

import java.util.Objects;

public class PaymentError {
    ErrorCodes errorCode;
    StatusMessage statusMessage;

    /**
     * Subclasses that override this can refuse equality with a plain PaymentError, which keeps
     * equals symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof PaymentError;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PaymentError)) {
            return false;
        }
        PaymentError paymentError = (PaymentError) o;
        // This asks the other object rather than this one, so a subclass on either side can veto
        // the match.
        if (!paymentError.canEqual(this)) {
            return false;
        }
        ErrorCodes errorCode = getErrorCode();
        ErrorCodes otherErrorCode = paymentError.getErrorCode();
        if (errorCode == null) {
            if (otherErrorCode != null) {
                return false;
            }
        } else if (!errorCode.equals(otherErrorCode)) {
            return false;
        }
        StatusMessage statusMessage = getStatusMessage();
        StatusMessage otherStatusMessage = paymentError.getStatusMessage();
        if (statusMessage == null) {
            return otherStatusMessage == null;
        }
        return statusMessage.equals(otherStatusMessage);
    }

    @Override
    public int hashCode() {
        ErrorCodes errorCode = getErrorCode();
        // Uses prime 59, with 43 standing in for a null field, so objects that equals treats as
        // equal get equal hashes.
        int hashCode = ((errorCode == null ? 43 : errorCode.hashCode()) + 59) * 59;
        StatusMessage statusMessage = getStatusMessage();
        return hashCode + (statusMessage == null ? 43 : statusMessage.hashCode());
    }

    public ErrorCodes getErrorCode() {
        return this.errorCode;
    }

    public String getMessage() {
        return this.statusMessage.getDeveloperMessage();
    }

    public StatusMessage getStatusMessage() {
        return this.statusMessage;
    }

    public PaymentError(ErrorCodes errorCode, String message) {
        this.errorCode = errorCode;
        // Calling errorCode.getValue() makes a null errorCode throw here, whereas the
        // StatusMessage constructor accepts a null code.
        this.statusMessage = new StatusMessage(errorCode.getValue(), null, message);
    }

    public PaymentError(ErrorCodes errorCode, StatusMessage statusMessage) {
        this.errorCode = errorCode;
        this.statusMessage = Objects.requireNonNull(statusMessage, "statusMessage must not be null when using this constructor.");
    }

    @Override
    public String toString() {
        return this.errorCode + ": " + getMessage();
    }
}
