/*
 * The Gson factory handles only enums that implement this contract, and matches constants by
 * getValue.
 */
package com.soldelin.core.frontend.payment.json;

/**
 * An enum that Unity knows by number: GsonEnumToIntTypeAdapter writes and reads it as its value.
 */
public interface EnumGsonTypeAdapter {
    int getValue();

    void setValue(int value);
}
