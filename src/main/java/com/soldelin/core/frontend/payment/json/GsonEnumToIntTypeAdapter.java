/*
 * Registers with Gson as a factory. For each requested type it returns an int-mapping adapter when
 * the type is an enum implementing EnumGsonTypeAdapter; otherwise it returns null, so Gson goes on
 * to its next factory. The adapter writes getValue and reads by scanning the enum's constants for
 * a matching value.
 */
package com.soldelin.core.frontend.payment.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes an {@link EnumGsonTypeAdapter} enum as its number and reads a number back to the constant
 * with that value, as Unity sends enums as ints. Every other type is left to Gson.
 */
public final class GsonEnumToIntTypeAdapter {

    public static final TypeAdapterFactory ENUM_FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> rawType = type.getRawType();
            // Both checks are needed: a class that implements the interface but is not an enum has
            // no constants to scan, and a plain enum would fail the cast in write.
            if (!rawType.isEnum() || !EnumGsonTypeAdapter.class.isAssignableFrom(rawType)) {
                return null;
            }
            // The constants come from the raw enum class, so the adapter covers every constant of
            // that type.
            return new EnumToIntAdapter<>(rawType.getEnumConstants());
        }
    };

    private GsonEnumToIntTypeAdapter() {
    }

    private static final class EnumToIntAdapter<T> extends TypeAdapter<T> {
        private final Object[] constants;

        EnumToIntAdapter(Object[] constants) {
            this.constants = constants;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(((EnumGsonTypeAdapter) value).getValue());
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // A JSON name such as "STAGING" is not a number, so nextInt throws instead of matching
            // a constant.
            int value = in.nextInt();
            // Returns the first constant whose value matches. For example, 2 gives
            // PaymentEnvironment.STAGING, while 7 falls through to the exception.
            for (Object constant : constants) {
                if (((EnumGsonTypeAdapter) constant).getValue() == value) {
                    return (T) constant;
                }
            }
            // The path in the message shows where in the JSON the unknown value was found.
            throw new JsonParseException("No constant has the value " + value + " at " + in.getPath());
        }
    }
}
