package com.draradex.core.helpers;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

/**
 * Copies bean properties between objects, which may be of different classes.
 */
public final class MergeObjects {

    private MergeObjects() {
    }

    /**
     * Copies every readable property of {@code src} whose value is not null into the writable
     * property of the same name of {@code target}, when the value fits the target's setter.
     * Properties the target lacks are left out.
     */
    public static void copyNonNullProperties(Object src, Object target) {
        if (src == null || target == null) {
            return;
        }
        try {
            Map<String, Method> setters = new HashMap<>();
            // The target's setters are collected by property name, so a source of another class
            // matches by name alone.
            for (PropertyDescriptor pd : beanInfo(target.getClass()).getPropertyDescriptors()) {
                if (pd.getWriteMethod() != null) {
                    setters.put(pd.getName(), pd.getWriteMethod());
                }
            }
            for (PropertyDescriptor pd : beanInfo(src.getClass()).getPropertyDescriptors()) {
                Method getter = pd.getReadMethod();
                Method setter = setters.get(pd.getName());
                if (getter == null || setter == null) {
                    continue;
                }
                Object value = getter.invoke(src);
                // The autoboxing flag lets primitive setters take boxed values; a value of another
                // type is skipped, not an error.
                if (value != null && ClassUtils.isAssignable(value.getClass(), setter.getParameterTypes()[0], true)) {
                    setter.invoke(target, value);
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            // A throwing getter or setter ends the copy midway; properties set before that stay
            // set.
            throw new IllegalStateException("Failed to copy properties from "
                    + src.getClass().getName() + " to " + target.getClass().getName(), e);
        }
    }

    private static BeanInfo beanInfo(Class<?> type) throws IntrospectionException {
        // Stopping at Object keeps getClass out of the properties.
        return Introspector.getBeanInfo(type, Object.class);
    }
}
