// Stand-in for Forge's `CapabilityToken` (host): an anonymous subclass `new CapabilityToken<X>(){}` names the type X.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    /**
     * Forge fills in this method with a transformer, while this stub reads the type argument by
     * reflection.
     */
    protected final String getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType p)) {
            throw new IllegalStateException("CapabilityToken must be made as an anonymous subclass with a type argument");
        }
        Type arg = p.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType inner) arg = inner.getRawType();
        return arg instanceof Class<?> c ? c.getName() : arg.getTypeName();
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
