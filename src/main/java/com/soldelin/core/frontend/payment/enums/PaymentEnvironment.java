/*
 * Gives each server a fixed number through the EnumGsonTypeAdapter contract, so the Gson factory
 * maps 0, 1 and 2 to these constants.
 */
package com.soldelin.core.frontend.payment.enums;

import com.soldelin.core.frontend.payment.json.EnumGsonTypeAdapter;

/**
 * The payment server to use. Unity sends it as its number.
 */
public enum PaymentEnvironment implements EnumGsonTypeAdapter {
    NONE(0),
    PRODUCTION(1),
    STAGING(2);

    private int value;

    PaymentEnvironment(int value) { setValue(value); }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }
}
