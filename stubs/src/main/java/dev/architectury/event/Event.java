// Stand-in for Architectury API's Event: listeners called in registration order through invoker().
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    // The invoker calls every listener in order; for listeners returning EventResult it stops at the
    // first result that interrupts and returns it (pass() when none does).
    public Event(Class<T> type) {
        invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof EventResult eventResult && eventResult.interruptsFurtherEvaluation()) return eventResult;
            }
            return method.getReturnType() == EventResult.class ? EventResult.pass() : null;
        }));
    }

    private Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> "Event invoker (" + listeners.size() + " listeners)";
        };
    }

    public T invoker() { return invoker; }

    public void register(T listener) { listeners.add(listener); }

    public void unregister(T listener) { listeners.remove(listener); }
}
