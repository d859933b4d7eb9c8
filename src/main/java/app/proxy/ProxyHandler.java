/*
 * Serves a dynamic proxy by forwarding each interface call to a ProxyTarget through reflection.
 * The called method's declaring class is re-resolved by name through the class loader that loaded
 * ProxyTarget. The method with the same name and parameter types is then looked up and invoked on
 * the target.
 */
package app.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import delegate.ProxyTarget;

public final class ProxyHandler implements InvocationHandler {
    public final ProxyTarget target;

    public ProxyHandler(ProxyTarget target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final ProxyTarget target = this.target;
        // Resolve the interface method through the target's class loader and call it on the target
        ClassLoader cl = ProxyTarget.class.getClassLoader();
        try {
            Class<?> declaring = Class.forName(method.getDeclaringClass().getName(), true, cl);
            Class<?>[] paramTypes = method.getParameterTypes();
            Method concrete = declaring.getDeclaredMethod(method.getName(), paramTypes);
            // Exceptions thrown by the target are unwrapped so callers see the original throwable;
            // lookup or access failures become a RuntimeException naming the method.
            return concrete.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
