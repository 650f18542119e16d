/*
 * Builds multicast callbacks out of single handlers: combine and remove flatten both arguments
 * into handler lists, edit them, and create turns the result back into null, a lone handler or a
 * dynamic proxy. The proxy implements one of the action interfaces and runs its handler list
 * through Multicast.
 */
package fm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

// Multicast callbacks: combine chains handlers, invoked in the order added; remove takes one out.
public class Delegate
{
    /**
     * Checked in this order; the first interface the first handler implements becomes the proxy's
     * type.
     */
    private static final Class<?>[] _types = new Class<?>[] { SingleAction.class, DoubleAction.class, EmptyAction.class };

    // Invokes each handler in turn.
    private static class Multicast implements InvocationHandler
    {
        private final ArrayList<Object> _handlers;

        Multicast(ArrayList<Object> handlers)
        {
            _handlers = handlers;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == Object.class)
            {
                // Object methods are answered by the proxy itself: equals and hashCode go by
                // identity, and toString lists the handlers.
                return method.getName().equals("equals") ? (Object)(proxy == args[0]) : method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : "Delegate" + _handlers;
            }
            for (Object handler : _handlers)
            {
                try
                {
                    method.invoke(handler, args);
                }
                catch (InvocationTargetException ex)
                {
                    // Unwrapping the cause rethrows the handler's own exception, and later
                    // handlers in the list are not run.
                    throw ex.getCause();
                }
            }
            // The action interfaces return void, so null is returned.
            return null;
        }
    }

    private static ArrayList<Object> handlers(Object d)
    {
        ArrayList<Object> list = new ArrayList<Object>();
        if (d != null && Proxy.isProxyClass(d.getClass()) && Proxy.getInvocationHandler(d) instanceof Multicast)
        {
            // Copies the list, so edits here never change an existing proxy.
            list.addAll(((Multicast)Proxy.getInvocationHandler(d))._handlers);
        }
        else if (d != null)
        {
            list.add(d);
        }
        return list;
    }

    private static Object create(ArrayList<Object> list)
    {
        // Zero handlers give null and one gives the handler itself, so no proxy wraps a single
        // callback.
        if (list.size() == 0)
        {
            return null;
        }
        if (list.size() == 1)
        {
            return list.get(0);
        }
        for (Class<?> type : _types)
        {
            if (type.isInstance(list.get(0)))
            {
                return Proxy.newProxyInstance(Delegate.class.getClassLoader(), new Class<?>[] { type }, new Multicast(list));
            }
        }
        throw new IllegalArgumentException("Unsupported delegate type.");
    }

    public static Object combine(Object a, Object b)
    {
        ArrayList<Object> list = handlers(a);
        list.addAll(handlers(b));
        return create(list);
    }

    public static Object remove(Object a, Object b)
    {
        ArrayList<Object> list = handlers(a);
        ArrayList<Object> remove = handlers(b);
        // Like a multicast delegate, the last occurrence of the removed handler goes first.
        for (int i = remove.size() - 1; i >= 0; i--)
        {
            // With list [a, b, a], removing a takes index 2, leaving [a, b]; a handler not in the
            // list is ignored.
            int index = list.lastIndexOf(remove.get(i));
            if (index >= 0)
            {
                list.remove(index);
            }
        }
        return create(list);
    }
}
