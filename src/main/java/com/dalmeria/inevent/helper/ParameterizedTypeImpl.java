/*
 * Immutable description of a generic type, made from a raw class, its type arguments and an
 * optional owner, and built only through make().
 */
package com.dalmeria.inevent.helper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A parameterized type built at run time, such as List&lt;Person&gt;, so that NetworkHelper can
 * register a Gson deserializer for the list form of each model.
 */
public class ParameterizedTypeImpl implements ParameterizedType {

    private final Class<?> rawType;
    private final Type[] actualTypeArguments;
    private final Type ownerType;

    private ParameterizedTypeImpl(Class<?> rawType, Type[] actualTypeArguments, Type ownerType) {
        this.rawType = rawType;
        this.actualTypeArguments = actualTypeArguments;
        this.ownerType = ownerType;
    }

    public static ParameterizedTypeImpl make(Class<?> rawType, Type[] actualTypeArguments, Type ownerType) {
        return new ParameterizedTypeImpl(rawType, actualTypeArguments, ownerType);
    }

    @Override
    public Type[] getActualTypeArguments() {
        // Returns a copy, so changing the returned array leaves the stored arguments untouched.
        return actualTypeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }

    /**
     * Equal to any ParameterizedType with the same raw type, owner and arguments, not only to
     * instances of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParameterizedType)) return false;
        ParameterizedType that = (ParameterizedType) o;
        // A null owner matches only a null owner.
        return rawType.equals(that.getRawType())
                && (ownerType == null ? that.getOwnerType() == null : ownerType.equals(that.getOwnerType()))
                && Arrays.equals(actualTypeArguments, that.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        // Combines the same three parts that equals compares, so equal values hash alike.
        return Arrays.hashCode(actualTypeArguments) ^ rawType.hashCode() ^ (ownerType == null ? 0 : ownerType.hashCode());
    }
}
