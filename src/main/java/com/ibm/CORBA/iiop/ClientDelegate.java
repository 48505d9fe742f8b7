/*
 * Routes CORBA calls on a client stub to a servant registered in the same ORB when the subcontract
 * registry has one for the object key, and otherwise leaves them to the inherited remote path. The
 * localServant and disconnected fields are guarded by this object's monitor and decide is_local.
 * Each servant_preinvoke takes a request count on the shared servant and returns a per-call
 * wrapper; the matching servant_postinvoke must follow it to restore the ORB's proxy-servant slot,
 * release the count, run server postinvoke and run local response interceptors. When no local
 * request is in flight, unexport switches the tie to the ORB's disconnected delegate at once;
 * otherwise the last decrementRequestCounter does so. A headless IOR makes the delegate a callback
 * stub, from which getCallbackIOR builds addressable IORs, and the class itself serves as the
 * InvocationHandler for dynamic proxy servants.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Holds one client stub's view of a possibly collocated servant. Collocated calls go through
 * servant_preinvoke/servant_postinvoke, and the special operations _is_a, _interface and
 * _non_existent also try the local servant first.
 */
public class ClientDelegate
    extends com.ibm.rmi.corba.ClientDelegate
    implements InvocationHandler, TransientAllocation
{
    /**
     * Local servant we use when collocated.
     */
    private ServantObjectImpl localServant;
    /**
     * Set by setServant only when the subcontract is a ServerDelegate. While it is non-null,
     * getLocalServant calls its doPreinvoke and returnLocalServant its doPostinvoke around each
     * local call.
     */
    private ServerDelegate serverDelegate;

    /**
     * True if collocated and disconnected.
     */
    private boolean disconnected;

    /**
     * Subcontract registry for the orb.
     */
    private SubcontractRegistry registry;

    /**
     * An incomplete IOR used by bidirectional requests where the IOR does not
     * contain a host, port, and object key information, the passed in info should be used.
     */
    private IOR headlessIOR = null;

    /**
     * True if call back should be used
     */
    private boolean clientCallback = false;

    /**
     * Maps a stub class to a weak reference to the dynamic proxy built for it, so
     * createProxyServant reuses a proxy until it is collected. The synchronized wrapper lets
     * concurrent preinvokes share it.
     */
    private Map proxyCache = Collections.synchronizedMap(new WeakHashMap());

    /**
     * Cached class object for java.lang.Object.
     */
    static Class objectClass;


    /**
     * A headless IOR lacks host, port and object key, so it is not unmarshalled as the call
     * target; it is stored for getCallbackIOR, and the delegate becomes a callback stub. The
     * registry is read after the ORB is set, and lookupServant depends on it.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior)
    {
        clientCallback = ior.isHeadless();
        if (clientCallback)
            setHeadlessIOR(ior);
        else
            unmarshal(ior);
        // The cast selects the one-argument overload with the iiop ORB type, which passes the ORB
        // to the superclass.
        setOrb((ORB) orb);
        registry = orb.getSubcontractRegistry();
    }


    /**
     * Connects to the IOR and installs a known servant straight away, so is_local can be true
     * without a registry lookup; a null servant leaves the delegate non-local.
     */
    public void setOrb(final com.ibm.rmi.corba.ORB orb,
                       final com.ibm.rmi.IOR ior,
                       final Object servant,
                       final ServerSubcontract delegate)
    {
        setOrb(orb, ior);
        setServant(servant, delegate);
    }


    /**
     * Called when this delegate is unexported.
     */
    public final synchronized void unexport()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, ClientDelegate.this, "unexport:230");
        // The tie is handed the disconnected delegate only when no local request is running.
        // Otherwise the last decrementRequestCounter does it, because servantDisconnected then
        // sees disconnected set and a cleared localServant.
        if (localServant != null && localServant.requestCount() == 0)
            ((org.omg.CORBA.portable.ObjectImpl) localServant.tie)
                            ._set_delegate(orb.getDisconnectedDelegate());
        // Stays true until setServant installs a non-null servant; while it is set, each is_local
        // call retries lookupServant.
        disconnected = true;
        localServant = null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, ClientDelegate.this, "unexport:250");
    }


    /**
     * Is this call-back
     *
     * @return true if this is a call back stub
     */
    public boolean isClientCallback()
    {
        return clientCallback;
    }


    /**
     * Return a callback IOR for this object using the given host and port.
     */
    public IOR getCallbackIOR(String host, int port)
    {
        return getCallbackIOR(host, port, null);
    }


    public IOR getCallbackIOR(String host, int port, ConnectionKey key)
    {
        IOR newIOR = null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "getCallbackIOR:316",
                                      "host=" + host + "," + "port=" + port + "," +
                                                   "ConnectionKey=" + key);
        // Only a callback delegate holds a headless IOR, so every other delegate returns null. The
        // new IOR keeps the headless type id and object key and takes its address from the
        // arguments; for example, host "h" and port 900 give an IOR for h:900 with the same key.
        // The key is null when called through the two-argument overload.
        if (headlessIOR != null)
        {
            newIOR = new com.ibm.rmi.IOR(orb,
                                         headlessIOR.getTypeId(),
                                         host,
                                         port,
                                         headlessIOR.getProfile().getObjectKeyObject(),
                                         key);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     ClientDelegate.this,
                                     "getCallbackIOR:327",
                                     newIOR == null ? null : newIOR.stringify());
        return newIOR;
    }


    /**
     * Set the headless IOR so we can turn around the call back delegate later.
     * @param ior Headless IOR
     */
    public void setHeadlessIOR(IOR ior)
    {
        // If marshal() reports an IOR already taken as the target, unmarshal(null) is called
        // before the headless IOR is stored.
        if (marshal() != null)
            unmarshal(null);
        headlessIOR = ior;
    }


    /**
     * Returns the interface definition, asking the local servant when collocated.
     */
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "get_interface_def:366",
                                      self == null ? null : self.getClass());
        // objectClass is filled lazily. With java.lang.Object as the expected type every servant
        // class is assignable, so servant_preinvoke creates a proxy only when a security manager
        // is installed.
        if (is_local(self))
        {
            ServantObject so =
                          (ServantObject) servant_preinvoke(self, "_interface", objectClass == null
                                                               ? (objectClass = classForName("java.lang.Object"))
                                                               : objectClass);
            // A null result means the call could not run locally, for example after a
            // ForwardRequest from a local interceptor. The method then starts over, so is_local is
            // asked again, and if the servant is gone the inherited remote path answers.
            if (so == null)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L,
                                             ClientDelegate.this,
                                             "get_interface_def:379");
                return get_interface_def(self);
            }
            try
            {
                // The index passed to getSpecialMethod has to match the cast: 0 with IsA, 1 with
                // GetInterface and 2 with NonExistent, as used across these three methods.
                SpecialMethod sm = SpecialMethod.getSpecialMethod(1);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L,
                                             ClientDelegate.this,
                                             "get_interface_def:390");
                return ((GetInterface) sm).execute(so.tie);
            }
            finally
            {
                // Runs whether execute returns or throws, so the request count taken in
                // servant_preinvoke is always released.
                servant_postinvoke(self, so);
            }
        }
        return super.get_interface_def(self);
    }


    /**
     * Checks the repository id first, then asks the local servant when collocated,
     * otherwise the server.
     */
    public final boolean is_a(org.omg.CORBA.Object self, String type_id)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "is_a:420",
                                      type_id,
                                      self == null ? null : self.getClass());
        boolean ret = false;
        // When is_a_byRepid accepts the id, the answer is true and neither the servant nor the
        // server is contacted.
        if (is_a_byRepid(self, type_id))
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         ClientDelegate.this,
                                         "is_a:430",
                                         "true");
            return true;
        }
        if (is_local(self))
        {
            ServantObject so =
                          (ServantObject) servant_preinvoke(self, "_is_a", objectClass == null
                                                           ? (objectClass = classForName("java.lang.Object"))
                                                           : objectClass);
            if (so == null)
            {
                // As in get_interface_def, a null preinvoke result restarts the whole check, which
                // may then go remote.
                ret = is_a(self, type_id);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L,
                                             ClientDelegate.this,
                                             "is_a:444",
                                             String.valueOf(ret));
                return ret;
            }
            try
            {
                SpecialMethod sm = SpecialMethod.getSpecialMethod(0);
                ret = ((IsA) sm).execute(so.tie, type_id);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L,
                                             ClientDelegate.this,
                                             "is_a:454",
                                             String.valueOf(ret));
                return ret;
            }
            finally
            {
                servant_postinvoke(self, so);
            }
        }
        else
        {
            // The object is not collocated, so the server is asked through is_a_byServer.
            ret = is_a_byServer(self, type_id);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         ClientDelegate.this,
                                         "is_a:468",
                                         String.valueOf(ret));
            return ret;
        }
    }


    /**
     * Checks if this server is local and if so asks it.
     * OBJECT_NOT_EXIST and OBJ_ADAPTER are reported as non-existent.
     */
    public final boolean non_existent(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "non_existent:488",
                                      self == null ? null : self.getClass());
        ServantObject so = null;
        if (is_local(self))
        {
            // This try also covers servant_preinvoke and the recursive retry. OBJECT_NOT_EXIST or
            // OBJ_ADAPTER from any of them means the object is reported as non-existent. Any other
            // SystemException is logged and rethrown.
            try
            {
                so =
                        (ServantObject) servant_preinvoke(self, "_non_existent", objectClass == null
                                                                  ? (objectClass = classForName("java.lang.Object"))
                                                                  : objectClass);
                if (so == null)
                {
                    boolean ret = non_existent(self);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 ClientDelegate.this,
                                                 "non_existent:505",
                                                 String.valueOf(ret));
                    return ret;
                }
                try
                {
                    SpecialMethod sm =
                                    SpecialMethod.getSpecialMethod(2);
                    boolean ret =
                                ((NonExistent) sm).execute(so.tie);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 ClientDelegate.this,
                                                 "non_existent:518",
                                                 String.valueOf(ret));
                    return ret;
                }
                finally
                {
                    servant_postinvoke(self, so);
                }
            }
            catch (SystemException se)
            {
                if (se instanceof org.omg.CORBA.OBJECT_NOT_EXIST)
                {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  ClientDelegate.this,
                                                  "non_existent:533",
                                                  se.toString());
                    return true;
                }
                else if (se instanceof org.omg.CORBA.OBJ_ADAPTER)
                {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  ClientDelegate.this,
                                                  "non_existent:543",
                                                  se.toString());
                    return true;
                }
                else
                {
                    ORBRas.orbTrcLogger.exception(4104L,
                                                  ClientDelegate.this,
                                                  "non_existent:553",
                                                  se);
                    throw se;
                }
            }
        }
        else
        {
            return super.non_existent(self);
        }
    }


    /**
     * Returns true if a connected local servant is available.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "is_local:586",
                                      self == null ? null : self.getClass());

        // first, we have to make sure that the servant is viable
        if (disconnected)
        {
            // After unexport, or after a failed earlier lookup, the registry is asked again by
            // object key. If a servant is registered, setServant clears disconnected and the
            // object is local again. The nested synchronized call re-enters the same monitor.
            lookupServant(ior);
        }

        // Both tests are needed: lookupServant may find no subcontract and leave disconnected set,
        // or setServant may receive a null servant and clear localServant.
        boolean local = localServant != null && !disconnected;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     ClientDelegate.this,
                                     "is_local:596",
                                     String.valueOf(local));
        return local;
    }


    /**
     * Returns -1 when there is no connected servant to count against; getServantObject treats any
     * negative value as "not local". Otherwise it returns the servant's own counter result.
     */
    public final synchronized int incrementRequestCounter()
    {
        if (disconnected || localServant == null)
            return -1;
        else
            return localServant.incrementRequestCounter();
    }


    /**
     * Takes the servant counted at preinvoke time rather than the current field, so the right
     * counter is released even if unexport or setServant replaced the servant in between.
     */
    public final synchronized void decrementRequestCounter(ServantObjectImpl reference)
    {
        int counters = reference.decrementRequestCounter();
        // When the last request on a servant that is no longer current finishes, this performs the
        // tie disconnect that unexport deferred.
        if (counters == 0 && servantDisconnected(reference))
        {
            // Same semantics as unexport, but can't call unexport
            // since can't enter monitor.
            if (reference.tie != null)
                ((org.omg.CORBA.portable.ObjectImpl) reference.tie)._set_delegate(orb.getDisconnectedDelegate());
        }
    }


    /**
     * True if reference has been replaced or cleared since it was counted, or if the delegate is
     * disconnected.
     */
    private boolean servantDisconnected(ServantObjectImpl reference)
    {
        return reference != localServant || disconnected;
    }


    /**
     * The profile's object key selects the server subcontract. A missing subcontract leaves all
     * state unchanged. A found one installs whatever servant it returns, and a null servant clears
     * localServant and serverDelegate.
     */
    private synchronized void lookupServant(IOR ior)
    {
        ObjectKey key = ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKeyObject();
        ServerSubcontract server = registry.getServerSubcontract(key);
        if (server != null)
        {
            setServant(server.getServant(key), server);
        }
    }


    /**
     * Perform a preInvoke sequence.  Returns null instead of throwing when the
     * request is location forwarded or cannot be run locally.
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
                                                                  String operation,
                                                                  Class expectedType)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "servant_preinvoke:694",
                                      operation,
                                      expectedType);
        // runLocal always returns true in this class; a subclass override can send an operation
        // down the remote path by returning false here.
        if (!runLocal(self, operation))
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         ClientDelegate.this,
                                         "servant_preinvoke:704");
            return null;
        }

        // From this point a request count is held. Every exit path must reach servant_postinvoke,
        // either in the catch below or through the caller, to release it.
        ServantObject result = getServantObject();
        if (result == null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         ClientDelegate.this,
                                         "servant_preinvoke:718");
            return null;
        }

        // Records the ORB's current proxy-servant invocation so servant_postinvoke can put it back
        // when a collocated call is nested inside another.
        result.previousProxy = orb.getProxyServantInvoke();

        LocalRequest localRequest = null;

        com.ibm.rmi.pi.InterceptorManager imanager = (com.ibm.rmi.pi.InterceptorManager) orb.getInterceptorManager();
        // A LocalRequest is built only when local client or server interceptors exist. It uses the
        // forwarded IOR when one was recorded, so interceptors see the current target.
        if (imanager.haveLocalClientInterceptors() || imanager.haveLocalServerInterceptors())
        {
            IOR myIOR = locatedIOR != null ? locatedIOR : marshal();
            localRequest = new LocalRequest((ORB) orb,
                                            myIOR,
                                            operation,
                                            this,
                                            self);
            result.localRequest = localRequest;
        }

        try
        {
            if (localRequest != null)
                localRequest.runRequestInterceptors1();

            // The servant comes from the counted wrapper, and doPreinvoke may run here, so
            // exceptions from it are handled by the catch below.
            Object servant = getLocalServant(result, operation);
            result.servant = servant;
            result.byProxy = false;

            Class servantClass = servant.getClass();
            // For example, if the stub expects Foo and the servant class implements Foo, no proxy
            // is used unless a security manager is installed. If the servant does not implement
            // Foo, a proxy is required.
            if (needProxyServant(self, servantClass, expectedType))
            {
                Object proxy = createProxyServant(self);

                // Computed before the proxy outcome is known, because both branches need it: it is
                // either recorded for invoke or turned into BAD_PARAM.
                boolean typeMismatch = !expectedType.isAssignableFrom(servantClass);
                if (proxy != null)
                {
                    // Set typeMismatch so that invoke() will know
                    // that it must set the context class loader.
                    result.servant = proxy;
                    result.typeMismatch = typeMismatch;
                    result.byProxy = true;
                }
                else
                {
                    // If no proxy, must fail if typeMismatch
                    // because servantClass is not the expectedType.
                    if (typeMismatch)
                    {
                        throw new org.omg.CORBA.BAD_PARAM(
                            "Servant is not of the expected type.",
                            1229124126,
                            CompletionStatus.COMPLETED_NO);
                    }
                }
            }
            if (localRequest != null)
                localRequest.runRequestInterceptors2();

            // The ORB slot is set when invoke will need this call's servant, or when an outer call
            // left a proxy invocation in place, so the slot always reflects the innermost call
            // until postinvoke restores previousProxy.
            if (result.byProxy || result.previousProxy != null)
                orb.setProxyServantInvoke(result);

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         ClientDelegate.this,
                                         "servant_preinvoke:794");
            return result;

        }
        catch (Throwable t)
        {
            // ThreadDeath is rethrown as is, without the cleanup below.
            if (t instanceof ThreadDeath)
            {
                throw (ThreadDeath) t;
            }
            else
            {
                if (localRequest != null)
                    localRequest.setException(t);
                // The caller gets no ServantObject to post-invoke, so the cleanup runs here: the
                // proxy slot is restored, the count released and response interceptors run.
                servant_postinvoke(self, result);
                // A ForwardRequest from the request interceptors turns into a null result, which
                // makes callers such as is_a retry from the start instead of failing.
                if (t instanceof ForwardRequest)
                {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  ClientDelegate.this,
                                                  "servant_preinvoke:818",
                                                  t.toString());
                    return null;
                }

                ORBRas.orbTrcLogger.trace(4104L,
                                          ClientDelegate.this,
                                          "servant_preinvoke:829",
                                          t.toString(),
                                          t);
                // Runtime exceptions and errors pass through unchanged. Any other Throwable
                // becomes UNKNOWN with COMPLETED_NO, since it arose before the servant method was
                // invoked.
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                else if (t instanceof Error)
                    throw (Error) t;
                else
                    throw new org.omg.CORBA.UNKNOWN("Unexpected preinvoke exception while " +
                                                    "executing operation: " + operation +
                                                    ", class: " + expectedType + ". Caught " +
                                                    "exception: " + t.getMessage(), 1229127301,
                                                    CompletionStatus.COMPLETED_NO);
            }
        }
    }


    /**
     * Perform a postInvoke sequence.
     */
    public void servant_postinvoke(org.omg.CORBA.Object self,
                                   org.omg.CORBA.portable.ServantObject so_)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      ClientDelegate.this,
                                      "servant_postinvoke:872",
                                      self == null ? null : self.getClass());
        ServantObject so = (ServantObject) so_;

        // Uses the same condition as servant_preinvoke, so the slot is restored only when
        // preinvoke changed it.
        if (so.byProxy || so.previousProxy != null)
            orb.setProxyServantInvoke(so.previousProxy);

        // The count and the server postinvoke are released before the response interceptors run,
        // so a ForwardRequest from them cannot leave the servant counted.
        returnLocalServant(so);
        if (so.localRequest != null)
        {
            LocalRequest lr = (LocalRequest) so.localRequest;
            try
            {
                lr.runResponseInterceptors();
            }
            catch (ForwardRequest e)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                                              ClientDelegate.this,
                                              "servant_postinvoke:896",
                                              e.toString());
                // The forward target is recorded in locatedIOR, which later preinvokes give to
                // their LocalRequest, and lookupServant tries to install the servant registered
                // under the forwarded key.
                locatedIOR = orb.objectToIOR(e.forward);
                lookupServant(locatedIOR);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     ClientDelegate.this,
                                     "servant_postinvoke:907");
    }


    /**
     * Set the servant for this client delegate.
     * @param s Servant for this object.
     * @param del Delegate for this servant.
     */
    public final void setServant(Object s, ServerSubcontract del)
    {
        // A fresh wrapper replaces localServant; requests still in flight keep the old one and
        // release it through decrementRequestCounter.
        if (s != null)
        {
            localServant = (ServantObjectImpl) createLocalServantObject(s);
            disconnected = false;
            // If del is not a ServerDelegate, the previous serverDelegate value stays.
            if (del instanceof ServerDelegate)
                serverDelegate = (ServerDelegate) del;
        }
        else
        { // Don't have a servant
            // disconnected is left unchanged here, so a cleared servant is still reported
            // non-local by the localServant check.
            localServant = null;
            serverDelegate = null;
        }
    }


    /**
     * Create a local servant object for this object.
     * @param servant Servant for this object.
     */
    protected final ServantObject createLocalServantObject(Object servant)
    {
        ServantObjectImpl servantObject = new ServantObjectImpl((ORB) orb);
        // For a Tie, tie holds the CORBA object the tie exposes, which receives _set_delegate on
        // disconnect, and servant holds the Java target that calls reach. Any other servant fills
        // both fields with the same object.
        if (servant instanceof Tie)
        {
            servantObject.tie = ((Tie) servant).thisObject();
            servantObject.servant = ((Tie) servant).getTarget();
        }
        else
        {
            servantObject.tie = servant;
            servantObject.servant = servant;
        }
        return servantObject;
    }


    /**
     * Get the tie of the local servant for this client delegate.
     * @return Servant for this object.
     */
    public synchronized Object getCorbaServant()
    {
        // Returns null whenever is_local would report false for the current state.
        if (disconnected || localServant == null)
            return null;
        return localServant.tie;
    }


    public final ServantObjectImpl getServant()
    {
        // Unlike getTarget and getCorbaServant, this returns the field without the monitor and
        // even when disconnected.
        return localServant;
    }


    /**
     * Get the target servant for this client delegate.
     * @return Servant for this object.
     */
    public Object getTarget()
    {
        if (disconnected || localServant == null)
            return null;
        return localServant.servant;
    }


    /**
     * Determines whether the POA should return a ServantObject
     * whereby the context class loader must be modified.
     * The common case will not use this approach.
     */
    private boolean needProxyServant(Object self, Class servantClass, Class expectedType)
    {
        // Dynamic proxies are never used for ProxyStub instances.
        if (self instanceof ProxyStub)
            return false;

        // A servant that does not implement the expected type can only be reached through a proxy
        // built on the stub's interfaces.
        if (!expectedType.isAssignableFrom(servantClass))
            return true;

        // If no security manager, do not use a dynamic proxy.
        if (System.getSecurityManager() == null)
            return false;

        // With a security manager, a proxy is used even when the types match, so calls go through
        // ProxyUtil.invokeWithPrivilege.
        return true;
    } // needProxyServant


    private Object createProxyServant(org.omg.CORBA.Object self)
    {
        Object result = null;

        Class selfClass = self.getClass();
        // The weak reference may already be cleared, in which case the proxy is rebuilt and cached
        // again.
        WeakReference weakRef = (WeakReference) proxyCache.get(selfClass);
        if (weakRef != null)
            result = weakRef.get();

        if (result == null)
        {
            // Only the interfaces declared directly on the stub class are used, and this delegate
            // is the handler, so every proxy call goes to invoke.
            Class[] interfaces = selfClass.getInterfaces();
            try
            {
                // If proxy creation fails, the error is logged and null is returned;
                // servant_preinvoke then either keeps the real servant or throws BAD_PARAM on a
                // type mismatch.
                result = Proxy.newProxyInstance(selfClass.getClassLoader(), interfaces, this);
                proxyCache.put(selfClass, new WeakReference(result));
            }
            catch (Exception e)
            {
                ORBRas.orbTrcLogger.exception(4104L,
                                              ClientDelegate.this,
                                              "createProxyServant:1060",
                                              e);
            }
        }

        if (result != null)
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                                          ClientDelegate.this,
                                          "createProxyServant:1067",
                                          "Using proxy with interfaces",
                                          result.getClass().getInterfaces());

        return result;

    } // createProxyServant


    /**++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*
     *                                                                   *
     * Methods overridden to handle local invocation.                    *
     *                                                                   *
     *--------------------------------------------------------------------*/

    protected boolean runLocal(org.omg.CORBA.Object self, String operation)
    {
        return true;
    } // runLocal


    protected synchronized ServantObject getServantObject()
    {
        // The count is kept on the shared localServant. Each call gets its own wrapper, made under
        // the same monitor as the count, and returnLocalServant decrements through
        // getLocalServantObject.
        if (incrementRequestCounter() < 0)
            return null;
        // The counted localServant goes into the wrapper, and getLocalServant and
        // returnLocalServant reach it later through getLocalServantObject.
        return new ServantObjectImpl((ORB) orb, localServant);
    }


    protected Object getLocalServant(ServantObject so, String method)
    {
        // The servant counted for this request, which a concurrent unexport or setServant leaves
        // in place.
        ServantObjectImpl counted = (ServantObjectImpl) so.getLocalServantObject();
        // preinvoked tells returnLocalServant to call doPostinvoke, and cookie carries
        // doPreinvoke's result across to it.
        if (serverDelegate != null)
        {
            // Do the preinvoke
            ((ServantObjectImpl) so).preinvoked = true;
            ((ServantObjectImpl) so).cookie = serverDelegate.doPreinvoke(counted.tie, method);
        }

        return counted.servant;
    }


    protected void returnLocalServant(ServantObject servant)
    {
        ServantObjectImpl impl = (ServantObjectImpl) servant;
        // Decrements the counter of the servant counted at preinvoke, not the current
        // localServant, so a swap made during the call cannot unbalance the counts.
        decrementRequestCounter((ServantObjectImpl) impl.getLocalServantObject());
        if (impl.preinvoked)
        {
            // Do the postinvoke
            serverDelegate.doPostinvoke(null,
                                        null,
                                        null,
                                        impl.cookie,
                                        null);
        }
    }


    /**
     * Invocation handler for proxy servants: forwards the call to the local
     * servant of the current proxy servant invocation.
     */
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // The servant comes from the ORB's proxy-servant slot set by servant_preinvoke, not from
        // the proxy or this delegate's fields; the local variable shadows the field of the same
        // name.
        ServantObject localServant = orb.getProxyServantInvoke();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      ClientDelegate.this,
                                      "invoke:1160",
                                      String.valueOf(method),
                                      String.valueOf(localServant.typeMismatch));

        // Without a type mismatch, the call only needs privileges. With a mismatch, ProxyUtil also
        // receives the proxy so it can adjust the context class loader before reaching the
        // servant.
        if (!localServant.typeMismatch)
        {
            // Invoke the method with privileges using the servant which does not require
            // that the context class loader be set.
            return ProxyUtil.invokeWithPrivilege(orb,
                                                 method,
                                                 args,
                                                 localServant.getLocalServantObject().servant);
        }
        else
        { // localServant.typeMismatch
            // The servant on the local tie is of an unsupported type so we
            // augment the context class loader to allow access to the servant.
            return ProxyUtil.invokeWithClassLoaders(orb,
                                                    method,
                                                    args,
                                                    localServant.getLocalServantObject().servant,
                                                    proxy);
        } // class loader settings

    } // invoke


    /**
     * Turns the checked ClassNotFoundException into an Error, so the inline lazy objectClass
     * initialisations need no exception handling.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }


    /**++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*
     *                                                                   *
     * Methods to maintain API compatibility with the Java ORB library.  *
     *                                                                   *
     *--------------------------------------------------------------------*/
    public ClientResponse invoke(ClientRequest request) throws RemarshalException
    {
        // This method and the overrides after it only pass straight to the superclass, keeping
        // these signatures on this type.
        return super.invoke(request);
    }


    public InputStream invoke(org.omg.CORBA.Object self, OutputStream s) throws ApplicationException,
                                                                                RemarshalException
    {
        return super.invoke(self, s);
    }


    public OutputStream request(org.omg.CORBA.Object self, String method, boolean wait)
    {
        return super.request(self, method, wait);
    }


    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation)
    {
        return super.request(self, operation);
    }


    public ClientRequest createRequest(org.omg.CORBA.Object self, String opName, boolean s)
    {
        return super.createRequest(self, opName, s);
    }


    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String opName,
                                       boolean b,
                                       org.omg.CORBA.Request rqst)
    {
        return super.createRequest(self, opName, b, rqst);
    }


    /**
     * The overload with the iiop ORB type, reached from setOrb(orb, ior) through its cast.
     */
    public void setOrb(ORB orb)
    {
        super.setOrb(orb);
    }


    public void unmarshal(IOR ior)
    {
        super.unmarshal(ior);
    }
}
