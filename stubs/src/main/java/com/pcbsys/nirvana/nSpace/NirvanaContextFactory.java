/* Stand-in for the messaging realm's JNDI provider: an initial context that binds and looks up objects in the realm at PROVIDER_URL. */
package com.pcbsys.nirvana.nSpace;

import com.pcbsys.nirvana.base.nRealmServer;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/** The context supports bind, rebind, lookup, unbind, getEnvironment and close; other operations are not supported. */
public class NirvanaContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Object url = environment == null ? null : environment.get(Context.PROVIDER_URL);
        if (url == null || url.toString().isBlank()) throw new ConfigurationException("no " + Context.PROVIDER_URL + " given");
        nRealmServer realm = nRealmServer.at(url.toString());
        Hashtable<Object, Object> env = new Hashtable<>(environment);
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, m, args) -> {
            String op = m.getName();
            String name = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
            switch (op) {
                case "toString": return "JNDI context of " + realm.getUrl();
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "getEnvironment": return new Hashtable<>(env);
                // In this stub, close releases nothing and the context keeps working afterwards.
                // The JNDI Context contract has close free the context's resources at once.
                case "close": return null;
                case "bind":
                case "rebind":
                    if (name == null || name.isEmpty()) throw new NamingException("an empty name cannot be bound");
                    if (!realm.bind(name, args[1], op.equals("rebind"))) throw new NameAlreadyBoundException(name + " is already bound on " + realm.getUrl());
                    return null;
                case "lookup":
                    if (name == null || !realm.isBound(name)) throw new NameNotFoundException(name + " is not bound on " + realm.getUrl());
                    return realm.lookup(name);
                case "unbind":
                    realm.unbind(name);
                    return null;
                default:
                    throw new OperationNotSupportedException(op + " is not supported by the realm's JNDI context");
            }
        });
    }
}
