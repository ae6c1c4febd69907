/*
 * Holds the configuration, lifecycle state and CORBA-level services that the transport-specific
 * ORBs extending it share. Setup runs from set_parameters into orbParameters, which sets the state
 * to ACTIVE, collects interceptor and plugin class names, parses properties into fields, builds
 * buffer pools, loads plugins in a fixed order, registers initial references and then sets the
 * state to INITIALIZED. Most public operations call checkState first, so they fail before setup
 * and after destruction. The class also converts between objects, IORs and string URLs, connects
 * and disconnects servants through the subcontract registry, and queues deferred dynamic requests.
 * It keeps TypeCode, value factory and policy factory registries and caches optional plugin
 * lookups, while stream creation is left to the abstract factory methods at the end.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.jvm.Constants;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Current;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Subclasses must supply the stream and GIOP factories declared abstract at the end. The
 * constructor casts this to com.ibm.CORBA.iiop.ORB, so a subclass that is not also of that type
 * fails with ClassCastException while it is being constructed.
 */
public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory {

    /**
     * Bootstrap host copied from com.ibm.CORBA.BootstrapHost by parseProperties. It stays empty
     * when that property is absent.
     */
    protected String ORBInitialHost = "";

    /**
     * Bootstrap port parsed from com.ibm.CORBA.BootstrapPort. The field has no initializer, so it
     * stays 0 when the property is missing or is not a number.
     */
    protected int ORBInitialPort;

    /**
     * Local host copied from com.ibm.CORBA.LocalHost by parseProperties. getLocalHost and
     * getORBServerHost both return it.
     */
    protected String ORBServerHost = "";

    /**
     * Listener port parsed from com.ibm.CORBA.ListenerPort. It stays 0 when the property is
     * missing or malformed.
     */
    protected int ORBServerPort = 0;

    /**
     * Set only by the applet form of set_parameters, and only when the applet is non-null. It is
     * the default bootstrap host for applets in checkAppletPropertyDefaults.
     */
    protected String appletHost = "";

    protected URL appletCodeBase = null;

    /**
     * Native char code set. parseProperties may replace it from com.ibm.CORBA.ORBCharEncoding, and
     * getCodeSetComponentInfo copies it on its first call.
     */
    protected int charEncoding = 65537;

    /**
     * Native wchar code set. Nothing in this class assigns it after construction; it is read by
     * the trace output and by getCodeSetComponentInfo.
     */
    protected int wcharEncoding = 65792;

    /**
     * Stays 0 unless com.ibm.CORBA.ORBWCharDefault is UCS2, in which case parseProperties sets it
     * to the same value as the wcharEncoding default.
     */
    protected int wcharDefault = 0;

    // ID for this server
    protected int serverId = -1;

    /**
     * Command-line arguments kept by the application form of set_parameters, so that
     * readProperties can scan them for -ORB options later.
     */
    protected String[] arguments = null;

    /**
     * Properties passed to ORB.init. readProperties layers them above the files and, for
     * applications, above system properties.
     */
    protected Properties initProps = null;

    /**
     * Applet whose parameters readProperties reads when isRunningInApplet is true.
     */
    protected Applet initApplet = null;

    /**
     * Buffer size from com.ibm.CORBA.BufferSize. parseProperties raises any value below 24 to 24.
     */
    protected int bufferSize = 2048;

    /**
     * GIOP fragment size. A value of 0 is left as is. Any other value is raised to at least 64 and
     * rounded down to a multiple of 8 by parseProperties.
     */
    protected int fragmentSize = CDROutputStream.getDefaultBufferSize();

    /**
     * Starts equal to the initial fragmentSize because fields are initialized in declaration
     * order. Later changes to fragmentSize do not move it.
     */
    protected int largeDataBufferSize = fragmentSize;

    /**
     * Capacity of the fragment buffer pool, from com.ibm.CORBA.MaxBufferPoolSize.
     */
    protected int outputBufferListSize = 100;

    /**
     * Capacity of the large-data buffer pool. parseProperties resets non-positive values to 20.
     */
    protected int outputLargeDataBufferListSize = 20;

    /**
     * Set to true only when com.ibm.CORBA.enableLocateRequest is exactly "true". parseProperties
     * never resets it to false.
     */
    protected boolean useLocateRequest = false;

    // ServerSocket queue depth
    protected int queueDepth = 0;

    /**
     * 0 means dynamic stubs are off, 1 comes from DynamicStubs=true, and 2 from
     * DynamicStubs=always. useProxyStubs and forceProxyStubs compare against these levels.
     */
    protected int proxyStubs = 0;

    /**
     * Created in orbParameters. It stays null until then, which is why the plugin getters test it
     * for null.
     */
    protected PluginRegistry pluginRegistry;

    protected SubcontractRegistry subcontractRegistry;

    protected InterceptorManager interceptorManager;

    /**
     * Taken from the com.ibm.CORBA.ObjectResolver entry of the application init properties. Both
     * register overloads that take a profile throw OBJ_ADAPTER while it is null.
     */
    protected ObjectResolver objectResolver = null;

    /**
     * Fallback bootstrap port used when com.ibm.CORBA.BootstrapPort is missing or is not a number.
     */
    static final int defaultInitialServicesPort = 2809;

    protected boolean debug = false;

    /**
     * Chooses which property sources readProperties reads and which default rules
     * checkPropertyDefaults applies.
     */
    protected boolean isRunningInApplet = false;

    /**
     * Monitor on which run blocks until another thread notifies it.
     */
    protected Object shutdownObj = new Object();

    /**
     * Created in the constructor. It handles registering, listing and resolving initial references
     * for this ORB.
     */
    protected InitialReferenceClient initialReferenceClient;

    // CORBA TypeCode support.
    private static Hashtable typeCodeMap = null;

    /**
     * Holds the first TypeCode id registered while typeCodeMap is null, so a single registration
     * needs no Hashtable. It is cleared when the map is built.
     */
    private String savedId = null;

    private TypeCodeImpl savedCode = null;

    // RMI-IIOP (io) value factory cache:
    protected Hashtable valueFactoryCache = new Hashtable();

    /**
     * ThreadPool size limits, idle timeout and growth flag. They keep these defaults unless the
     * com.ibm.CORBA.ThreadPool.* properties pass the checks in parseProperties.
     */
    private int tpMaxSize = Integer.MAX_VALUE;

    private int tpMinSize = 1;

    private long tpTimeOut = -1;

    private boolean tpIsGrowable = false;

    /**
     * Kept between 1 and MAX_RETRY_COUNT by parseProperties.
     */
    private int requestRetriesCount = 1;

    /**
     * Kept between 0 and MAX_RETRY_DELAY by parseProperties.
     */
    private int requestRetriesDelay = 0;

    /**
     * Request timeout in milliseconds, converted from seconds by getTimeoutProperty. It is 0 when
     * the property is unset.
     */
    private int requestTimeout = 0;

    private int locateRequestTimeout = 0;

    /**
     * Fragment timeout in milliseconds. It defaults to DEFAULT_FRAGMENT_TIMEOUT and is capped at
     * MAX_FRAGMENT_TIMEOUT.
     */
    protected int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT;

    /**
     * Connect timeout in milliseconds. It is 0 when unset and capped at MAX_CONNECT_TIMEOUT.
     */
    private int connectTimeout = 0;

    /**
     * True only when com.ibm.CORBA.enableClientCallbacks is exactly "true". It makes
     * internalConnect bind objects without a profile.
     */
    private boolean clientCallback = false;

    private boolean noLocalInterceptors = false;

    /**
     * From com.ibm.CORBA.SendingContextRunTimeSupported. Any value other than a case-insensitive
     * "true" turns it off.
     */
    private boolean cbSupported = true;

    /**
     * Bounds on open connections. parseProperties keeps lowWaterMark at least MIN_HIGH_LOW_DELTA
     * below highWaterMark.
     */
    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;

    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    /**
     * Optional plugins cached by their getters once found, or once the ORB state has passed
     * ACTIVE.
     */
    private PMIPlugin pmiServer;

    private LSDPlugin lsdPlugin;

    private WLMPlugin fWLMPlugin;

    private J2EEContainerPlugin j2EEPlugin;

    /**
     * Set when the matching plugin field may be returned without querying the plugin registry
     * again.
     */
    private boolean checkedPMIPlugin = false;

    private boolean checkedLSDPlugin = false;

    private boolean checkedWLMPlugin = false;

    private boolean checkedJ2EEPlugin = false;

    /**
     * Left null unless fragmentSize is positive and differs from the CDROutputStream default
     * buffer size.
     */
    private BufferPool bufferPool;

    /**
     * Left null unless largeDataBufferSize is positive and differs from the CDROutputStream
     * default buffer size.
     */
    private BufferPool largeDataBufferPool;

    // GIOP 1.2 Message Header addressing disposition.
    private short addressingDisposition = 0;

    // Disconnected Delegate, used when a client needs
    // a ClientSubcontract instance, but we don't want to make
    // a connection to a server.
    private DisconnectedDelegate disconnectedDelegate = null;

    // Codebase servant IORs.
    protected IOR servantIOROld = null;

    /**
     * Codebase servant IOR for partners for which PartnerVersionUtil.useWChar is false.
     * servantIOROld serves the others.
     */
    protected IOR servantIORNew = null;

    /**
     * Defaults to true. While it is true, parseProperties ignores
     * com.ibm.CORBA.InitialReferencesURL.
     */
    private boolean isSINOClient = true;

    /**
     * Upper bound for the GIOP minor version. com.ibm.CORBA.MaxGIOPMinor may lower it to anything
     * from 1 up to this starting value.
     */
    private byte maxGIOPMinor = 2;

    private static final String thisClassName = "com.ibm.rmi.corba.ORB";

    /**
     * Static flag, so initializeORBRas creates the loggers once for all ORB instances in the class
     * loader.
     */
    private static Boolean ORBRasInitialized = new Boolean(false);

    /**
     * Property table of the built-in property manager. Almost every configuration read in this
     * class goes through it.
     */
    protected Properties propList;

    /**
     * Interceptor and plugin class names gathered by extractPlugins, in order of first appearance
     * and without duplicates.
     */
    protected List interceptorList;

    protected List pluginList;

    /**
     * Maps each property name to the PropertyManager that owns it. getProperty, setProperty and
     * readProperties use it.
     */
    protected Map propManagers;

    protected BuiltinPropertyManager orbPropMgr;

    /**
     * The current ThreadPool plugin. Its replacement is guarded by fThreadPoolKey.
     */
    private ThreadPool fThreadPool = null;

    private Boolean fThreadPoolKey = new Boolean(true);

    private ReaderPool fReaderPool = null;

    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Lock object for setTransport. Each plugin slot has its own key, so changing one plugin does
     * not block the others.
     */
    private Boolean fTransportKey = new Boolean(true);

    private static Class thisClass = ORB.class;

    /**
     * Prefix of property keys that name an ORBInitializer class. The class name is the rest of the
     * key, not the value.
     */
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";

    /**
     * Prefix of property keys that name a plugin class. The class name is the rest of the key.
     */
    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    /**
     * Highest accepted value for com.ibm.CORBA.requestRetriesCount.
     */
    private static final int MAX_RETRY_COUNT = 10;

    private static final int MAX_RETRY_DELAY = 60000;

    /**
     * Limits in milliseconds. getTimeoutProperty converts seconds first, so 300000 allows at most
     * 300 seconds.
     */
    private static final int MAX_REQUEST_TIMEOUT = 300000;

    private static final int MAX_LOCATE_REQUEST_TIMEOUT = 300000;

    private static final int MAX_FRAGMENT_TIMEOUT = 600000;

    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300000;

    private static final int MAX_CONNECT_TIMEOUT = 300000;

    /**
     * Default connection bounds. A configured maximum is used only if it exceeds
     * MIN_HIGH_WATER_MARK.
     */
    private static final int DEFAULT_HIGH_WATER_MARK = 240;

    private static final int DEFAULT_LOW_WATER_MARK = 100;

    private static final int MIN_HIGH_WATER_MARK = 10;

    private static final int MIN_HIGH_LOW_DELTA = 5;

    /**
     * Smallest server socket queue depth that parseProperties accepts when the property is set.
     */
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    /**
     * Highest recursion count createObjectURL accepts while following string URLs that point to
     * further object strings.
     */
    private static final int maxObjectURLIterations = 2;

    /*
     * Common ORB constructor events to be performed before CORBA portion is called.
     */
    protected ORB() {
        // These fields are declared without initializers further down, so the constructor creates
        // them here.
        _dynamicRequests = new Vector();
        _svResponseReceived = new SynchVariable();

        // The initial reference client exists before any initialization step, since orbParameters
        // uses it to register POA, PI and DynAny references.
        initialReferenceClient = new InitialReferenceClient(this);

        // The IIOP ORB provides the subcontract registry.
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);

    } // ORB

    // IBM JVM tidy up.
    private static boolean ibmJVMTidyUp() {
        // Clears and drops the static TypeCode map shared by all instances. It reports true even
        // when clearing throws.
        try {
            if (null != typeCodeMap) {
                typeCodeMap.clear();
                typeCodeMap = null;
            }

            return true;
        } catch (Exception ex1) {
            return true;
        }
    }

    /**
     * Returns null until orbParameters has created the registry.
     */
    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    //
    // Access to the interceptor manager.
    //
    public InterceptorManager getInterceptorManager() {
        // checkState throws before initialization, so interceptor setup works only once
        // orbParameters has set the state to ACTIVE.
        checkState();
        return interceptorManager;
    }

    //
    // Used when a real ClientSubcontract is not possible, but
    // for other operations a ClientSubcontract is still needed.
    //
    public DisconnectedDelegate getDisconnectedDelegate() {
        // Built on first request and then reused, so all callers share one DisconnectedDelegate.
        if (null == disconnectedDelegate) {
            disconnectedDelegate = new DisconnectedDelegate();
        }

        return disconnectedDelegate;
    }

    //
    // Initialize the prereq plugins.
    //
    protected void initializePrereqPlugins(List pluginList) {

        // Prerequisite plugins load in three groups. The default subcontracts and bootstrap server
        // come after the first two, and the transport comes after the third.
        pluginRegistry.loadPrereqPluginsGroupOne(pluginList);

        pluginRegistry.loadPrereqPluginsGroupTwo(pluginList);

        // The regular subcontracts are registered before any further plugins.
        getSubcontractRegistry().registerDefaultSubcontracts();

        //
        // With the default server subcontract, create the bootstrap
        // server before starting any listeners.
        //
        if (getSubcontractRegistry().getServerSubcontract(0).getClass() == com.ibm.CORBA.iiop.ServerDelegate.class) {
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);
        }

        // The Transport plugin is set up last, after the ThreadPool and
        // ReaderPool plugins.
        setThreadPool((com.ibm.CORBA.iiop.ThreadPool) pluginRegistry.getElement("com.ibm.CORBA.iiop.ThreadPool"));
        // setThreadPool and setReaderPool throw NullPointerException when the registry has no
        // element of that name, so one of the earlier plugin groups must supply them before the
        // transport is set.
        setReaderPool((com.ibm.CORBA.transport.ReaderPool) pluginRegistry.getElement("com.ibm.CORBA.transport.ReaderPool"));

        // Group three loads after the thread and reader pools are in place, and the Transport
        // element is fetched only after it.
        pluginRegistry.loadPrereqPluginsGroupThree(pluginList);

        // The transport is set last, after the pools it works with have been installed.
        setTransport((com.ibm.CORBA.transport.Transport) pluginRegistry.getElement("com.ibm.CORBA.transport.Transport"));
    }

    protected void initializePlugins (List pluginList) {
        // Plugins outside the prerequisite groups load after the POA, DynAny factory and
        // interceptors have been set up in orbParameters.
        pluginRegistry.loadPlugins(pluginList);
    }

    //
    // Register and initialize any interceptors (PI invocation points).
    //
    protected void initializeInterceptors(List initializerList) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "initializeInterceptors:441");
        }

        //
        // PI - CodecFactory registration.
        //
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        
        //
        // PI - PICurrent
        //
        CurrentImpl currentImpl = new CurrentImpl(this);

        // Both references are registered before runPreInit runs the initializers, so they are
        // already available while the initializers run.
        try {

            // 
            // Register CodecFactory 
            //
            register_initial_reference("CodecFactory", codecFactory);

            //
            // Register PICurrent
            //
            register_initial_reference("PICurrent", currentImpl);

        } catch (InvalidName ex) {
            // InvalidName is reported as an INTERNAL system exception, because a failure here
            // means setup cannot continue.
            ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors:453", ex);

            throw new INTERNAL("initializeInterceptors:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }

        //
        // Init pre and post interceptors.
        //
        InterceptorManager interceptorManager = getInterceptorManager();

        // The pre-init pass returns a value that is handed straight to the post-init pass, so the
        // two phases always run in this order.
        interceptorManager.runPostInit(interceptorManager.runPreInit(initializerList));

        // Marks interceptor setup complete with the same PICurrent that was registered above.
        interceptorManager.initComplete(currentImpl);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "initializeInterceptors:473");
        }
    }

    /**
     * Registers the DynAnyFactory as the initial reference "DynAnyFactory".
     */
    protected void initializeDynAnyFactory() {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "initializeDynAnyFactory:484");
        }

        try {
            // Any failure while creating or registering the factory is logged and turned into
            // INTERNAL with COMPLETED_NO.
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initializeDynAnyFactory:493", ex);

            throw new INTERNAL("initializeDynAnyFactory:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
        }
        
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "initializeDynAnyFactory:502");
        }
    }
    
    /**
     * Initializes the POA.
     */
    protected void initializePOA() {
    	if (ORBRas.isTrcLogging)
    		ORBRas.orbTrcLogger.entry(4100L, this, "initializePOA:512");
    	
    	try {
    		// POACurrent is registered before RootPOA is created. The cast requires this ORB to be
    		// a com.ibm.rmi.iiop.ORB.
    		register_initial_reference("POACurrent", new POACurrent());
    		register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB)this));
    	} catch (Exception ex) {
    		ORBRas.orbTrcLogger.exception(4104L, this, "initializePOA:523", ex);
    		throw new INTERNAL("initializePOA:" + ex.toString(), 1229125016, CompletionStatus.COMPLETED_NO);
    	}
    	
    	if (ORBRas.isTrcLogging)
    		ORBRas.orbTrcLogger.exit(4100L, this, "initializePOA:532");
    }

    /*
     * Create the ORBRas loggers using orbMsgLogger and orbTrcLogger as defined
     * in the ORBRas class. These will be used for reporting error/status/debug
     * messages and trace messages at runtime.
     */
    private static void initializeORBRas(String managerClassName, boolean runningInApplet) {
        ORBRasManager orbRasManager = null;
        // A null or empty manager class name selects DefaultORBRasManager without trying to load
        // anything.
        boolean useDefault = (managerClassName == null || managerClassName.equals(""));

        // Checking and setting the flag under the lock means that only the first ORB to reach here
        // creates the static loggers.
        synchronized (ORBRasInitialized) {
            // If already initialized, ignore.
            if (ORBRasInitialized.booleanValue())
                return;
            // Try using the RasManager class that was specified, if any.
            if (!useDefault) {
                try {
                    // The class is loaded through javax.rmi.CORBA.Util and must have a public
                    // no-argument constructor and implement ORBRasManager.
                    Class rasManagerClass = Util.loadClass(managerClassName, null, null);
                    orbRasManager = (ORBRasManager) rasManagerClass.newInstance();
                } catch (Exception ex) {
                    // If instantiating manager causes exception, use default
                    // manager.
                    useDefault = true;
                    // Any load or instantiation failure is printed to standard error and the
                    // default manager is used instead, so logging is always set up.
                    System.err.println("Could not start RAS Manager " + managerClassName);
                    ex.printStackTrace();
                }
            }

            // Use default manager if no valid RasManager class specified.
            if (useDefault) {
                orbRasManager = new DefaultORBRasManager();
            }

            // Always create the ORB level message and trace loggers.
            ORBRas.orbMsgLogger = orbRasManager.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");

            ORBRas.orbTrcLogger = orbRasManager.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas");

            // The static applet flag is set only by the first ORB to initialize logging, so later
            // ORBs in another mode do not change it.
            ORBRas.isRunningInApplet = runningInApplet;

            ORBRasInitialized = Boolean.TRUE;
        }
    }

    /*
     * Turn the ORB's debugging on or off.
     */
    private void setDebug(boolean state) {
        // The debug field gates dprint. The type string from com.ibm.CORBA.Debug chooses which
        // loggers are switched.
        debug = state;
        setDebug(propList.getProperty("com.ibm.CORBA.Debug"), state);
    }

    /*
     * Turn debugging on or off for a particular logging type. Debug types are: null="all debugging" trace="trace messages"
     * message="status/error messages"
     */
    private void setDebug(String type, boolean state) {
        // No type, or any type other than trace or message, switches both loggers. Only the exact
        // strings trace and message pick one.
        if (type == null) {
            ORBRas.orbTrcLogger.setLogging(state);
            ORBRas.orbMsgLogger.setLogging(state);
        } else if (type.equals("trace")) {
            ORBRas.orbTrcLogger.setLogging(state);
        } else if (type.equals("message")) {
            ORBRas.orbMsgLogger.setLogging(state);
        } else {
            ORBRas.orbTrcLogger.setLogging(state);
            ORBRas.orbMsgLogger.setLogging(state);
        }
    }

    /*
     * Specify the file to which logged messages should be written.
     */
    private void setDebugFile() {
        // The type in com.ibm.CORBA.Debug selects which logger is redirected, using the same rules
        // as setDebug.
        String file = propList.getProperty("com.ibm.CORBA.Debug.Output");
        String type = propList.getProperty("com.ibm.CORBA.Debug");

        if (type == null) {
            ORBRas.orbTrcLogger.setLoggingOutput(file);
            ORBRas.orbMsgLogger.setLoggingOutput(file);
        } else if (type.equals("trace")) {
            ORBRas.orbTrcLogger.setLoggingOutput(file);
        } else if (type.equals("message")) {
            ORBRas.orbMsgLogger.setLoggingOutput(file);
        } else {
            ORBRas.orbTrcLogger.setLoggingOutput(file);
            ORBRas.orbMsgLogger.setLoggingOutput(file);
        }
    }

    /*
     * Output debugging strings.
     */
    private void dprint(String theMethod)
    {
        // Prints only when called. Callers check the debug flag before calling.
        Utility.dprint(this, theMethod);
    }

    /**
     * Return the Server ID
     */
    protected int getServerId() {
        // Stays -1 unless com.ibm.CORBA.ServerId parses in an application, not an applet.
        return serverId;
    }

    // ///////////
    //
    // Returns the value for a given property.
    //
    // input - name of property
    //
    // return - value of property or null if not set.
    //
    protected String getProperty(final String name) {
        // The value comes from whichever manager registered the name in readProperties. Unknown or
        // null names give null.
        if (name != null && propManagers.containsKey(name))
            return ((PropertyManager) propManagers.get(name)).getProperty(name);
        else
            return null;
    }

    // ///////////
    //
    // Sets the value for a given externally accessible property.
    //
    // input - name of property
    //
    // input - value new value for property
    //
    public boolean setProperty(final String name, final String value) {
        // Returns the owning manager's result. A name that no manager registered gives false
        // without any change.
        if (name != null && propManagers.containsKey(name))
            return ((PropertyManager) propManagers.get(name)).setProperty(name, value);
        else
            return false;
    }

    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    protected String getLocalHost() {
        return ORBServerHost;
    }

    private String getLocalHost2() {

        try {
            // Returns the local host's IP address as text. Lookup failure becomes INTERNAL, which
            // aborts property defaulting.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getLocalHost2:743", ex);
            throw new INTERNAL("getLocalHost2:" + ex.toString(), 1229124995, CompletionStatus.COMPLETED_NO);
        }

    }

    protected int getBootstrapPort() {
        int port;

        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing property falls
            // into the same fallback as a malformed one.
            port = Integer.parseInt(propList.getProperty("com.ibm.CORBA.BootstrapPort"));
        } catch (NumberFormatException nfe) {
            if (debug)
                dprint("caught exception while reading bootstrap server port number " + nfe);

            port = defaultInitialServicesPort;
            // Writes the fallback back into propList so later readers of the property see 2809
            // rather than the bad value.
            propList.put("com.ibm.CORBA.BootstrapPort", String.valueOf(port));
        }

        return port;
    }

    protected URL getInitialReferencesURL() {
        URL initialReferencesURL = null;
        // A malformed URL is logged and null is returned, the same result as when the property is
        // absent.
        String urlString = propList.getProperty("com.ibm.CORBA.InitialReferencesURL");

        if (urlString != null) {
            try {
                initialReferencesURL = new URL(urlString);
            } catch (MalformedURLException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getInitialReferencesURL:789", e);
            }
        }

        return initialReferencesURL;
    }

    public synchronized int getListenerPort() {
        int port = 0;
        // Reads propList each time rather than ORBServerPort, so a later change to the property is
        // seen. Unset or malformed values give 0.
        String str = propList.getProperty("com.ibm.CORBA.ListenerPort");

        if (str != null) {
            try {
                port = Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                if (debug)
                    dprint("caught exception while reading listener port number " + nfe);
                port = 0;
            }
        }

        return port;
    }

    /*
     * Return the current ThreadPool plugin to the caller.
     */
    protected ThreadPool getThreadPool() {
        // A missing pool is reported as NullPointerException with a localized message before the
        // lock is taken.
        if (fThreadPool == null) {
            NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetThreadPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "getThreadPool:838", npe.toString());
            throw npe;
        }

        // Get ThreadPool plugin in the current selection.
        ThreadPool selection = null;
        // The read happens under the same lock that setThreadPool uses, so the caller gets either
        // the old pool or the new one.
        synchronized (fThreadPoolKey) {
            selection = fThreadPool;
        }

        return selection;
    }

    /*
     * Change or set the ThreadPool for this ORB.
     */
    protected void setThreadPool(ThreadPool tp) {
        // A null selection is not allowed.
        if (tp == null) {
            NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetThreadPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setThreadPool:861", npe.toString());
            throw npe;
        }

        // Set the ThreadPool plugin to the proper selection.
        synchronized (fThreadPoolKey) {
            // When a different pool is installed, the old one gets cleanup under the lock before
            // the field changes. Setting the same instance again skips cleanup.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setThreadPool:868", "Setting ThreadPool plugin={0}", tp);

            // If replacing a different selection, notify current selection
            // that it is being replaced.
            if (tp != fThreadPool && fThreadPool != null)
                fThreadPool.cleanup();
            fThreadPool = tp;
        }
    }

    /*
     * Return the current ReaderPool plugin to the caller.
     */
    public ReaderPool getReaderPool() {

        // Follows the same pattern as getThreadPool: null throws, otherwise the field is read
        // under its lock.
        if (fReaderPool == null) {
            NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullgetReaderPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "getReaderPool:903", npe.toString());
            throw npe;
        }

        // Get ReaderPool plugin in the current selection.
        ReaderPool selection = null;
        synchronized (fReaderPoolKey) {
            selection = fReaderPool;
        }

        return selection;
    }

    /*
     * Change or set the ReaderPool plugin for this ORB.
     */
    protected void setReaderPool(ReaderPool rp) {
        // A null selection is not allowed.
        if (rp == null) {
            NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetReaderPool"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setReaderPool:925", npe.toString());
            throw npe;
        }

        // Set the ReaderPool plugin to the proper selection.
        synchronized (fReaderPoolKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setReaderPool:932", "Setting ReaderPool plugin={0}", rp);

            // Unlike setThreadPool, the previous ReaderPool is replaced without any cleanup call.
            fReaderPool = rp;
        }
    }

    /*
     * Change or set the Transport plugin for this ORB.
     */
    protected void setTransport(com.ibm.CORBA.transport.Transport ts) {
        // A null selection is not allowed.
        if (ts == null) {
            NullPointerException npe = new NullPointerException(com.ibm.rmi.ras.Utility.getMessage("ORB.NullsetTransport"));
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "setTransport:968", npe.toString());
            throw npe;
        }

        // Set the Transport plugin to the proper selection.
        synchronized (fTransportKey) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "setTransport:976", "Setting Transport plugin", ts);

            // The transport itself is stored by the transport manager. This ORB only validates and
            // serializes the change.
            getTransportManager().setTransport(ts);
        }
    }

    /*
     * The WLMPlugin is optional. This getter will provide a reference to the WLMPlugin, if it exists. Before the ORB is
     * initialized, the plugin is queried each time this method is called. After the return of a valid plugin reference or the
     * completion of ORB initialization, the WLMPlugin reference will be stored for future return, without additional queries.
     */
    public WLMPlugin getWLMPlugin() {
        // Example: a call during setup (state ACTIVE) that finds no plugin leaves checked false,
        // so the next call queries again; once the state is INITIALIZED or later, even a null
        // result is cached.
        if (checkedWLMPlugin)
            return fWLMPlugin;

        // Throws for NOTREADY and DESTROYED but lets an INACTIVE, shut-down ORB through.
        int state = checkState(true);
        if (pluginRegistry != null)
            fWLMPlugin = (WLMPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.WLMPlugin");

        if ((fWLMPlugin != null) || (state > ACTIVE))
            checkedWLMPlugin = true;
        return fWLMPlugin;
    }

    /*
     * Return the ObjectResolver given in the initialization properties.
     */
    protected ObjectResolver getObjectResolver() {

        return objectResolver;

    } // getObjectResolver

    public void register(org.omg.CORBA.Object servant, Profile profile) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "register:1056", servant.getClass().getName());

        // Throws OBJ_ADAPTER before touching any subcontract when no ObjectResolver was supplied.
        if (objectResolver == null) {

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1062", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));

            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126548, CompletionStatus.COMPLETED_NO);
        }

        try {
            // Registered objects use server subcontract 1, while connect and internalConnect use
            // subcontract 0.
            ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(1);

            serverSubcontract.createObjref(null, servant, profile);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "register:1078", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + ex.toString(), 1229126539, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "register:1088");

    } // register

    public void register(org.omg.CORBA.Object servant, byte[] key, Profile profile) {

        // The raw key bytes are wrapped in a UserKeyImpl, so this overload follows the same checks
        // as the UserKey form.
        register(servant, new UserKeyImpl(key), profile);

    } // register

    public void register(org.omg.CORBA.Object servant, UserKey userKey, Profile profile) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "register:1117", servant.getClass().getName());

        if (objectResolver == null) {

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "register:1123", com.ibm.rmi.ras.Utility.getMessage("ORB.noObjectResolver"));

            throw new OBJ_ADAPTER("error registering - objectResolver is null", 1229126549, CompletionStatus.COMPLETED_NO);
        }

        try {
            // Any failure from the lookup or from createObjref is logged and rethrown as
            // OBJ_ADAPTER with COMPLETED_NO.
            ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(1);

            serverSubcontract.createObjref(userKey, servant, profile);
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L, this, "register:1140", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:" + ex.toString(), 1229126540, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "register:1150");

    } // register

    public void unregister(org.omg.CORBA.Object servant) {

        try {
            // Any exception from disconnect, including an OBJ_ADAPTER, is wrapped in a new
            // OBJ_ADAPTER with COMPLETED_MAYBE.
            disconnect(servant);
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L, this, "unregister:1168", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:" + ex.toString(), 1229126541, CompletionStatus.COMPLETED_MAYBE);
        }

    } // unregister

    protected void set_parameters(Applet applet, Properties props) {
        // The applet form never reads an ObjectResolver, so objectResolver stays null and register
        // fails unless something else sets it.
        isRunningInApplet = true;

        initApplet = applet;

        initProps = props;

        // With a null applet, appletHost stays empty and appletCodeBase stays null.
        if (applet != null) {
            appletHost = applet.getCodeBase().getHost();

            appletCodeBase = applet.getCodeBase();
        }

        this.orbParameters(null, applet, props);

    } // set_parameters

    protected void set_parameters(String[] args, Properties props) {
        isRunningInApplet = false;

        arguments = args;

        initProps = props;

        // The resolver is read before orbParameters so it is in place before plugins and initial
        // references are set up.
        if (props != null)
            objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");

        this.orbParameters(args, null, props);

        //   
        // If a listener port was specified, eagerly
        // initialize the transports.
        // 
        if (propList.getProperty("com.ibm.CORBA.ListenerPort") != null) {
            // Runs after orbParameters because propList exists only from then on. Setting a
            // ListenerPort starts the transports at once rather than on first use.
            getTransportManager().initTransports();
        }
    } // set_parameters

    /*
     * The props argument handles input that is not coming through a properties file.
     */
    protected void orbParameters(String[] args, Applet applet, Properties props) {

        // Set the initialization state to "InProgress".
        setState(ACTIVE);

        // The state is ACTIVE before any step below runs, because several of these steps call
        // checkState, which rejects NOTREADY.
        pluginRegistry = new PluginRegistry(this);

        interceptorManager = new InterceptorManager(this);

        interceptorList = new ArrayList();

        pluginList = new ArrayList();

        propManagers = new HashMap();

        // The built-in manager supplies propList. The cast needs this ORB to be a
        // com.ibm.CORBA.iiop.ORB.
        orbPropMgr = new BuiltinPropertyManager((com.ibm.CORBA.iiop.ORB) this);

        propList = orbPropMgr.getProperties();

        // 
        // Collect the Interceptor and Plugin class names,
        // skipping duplicates.
        // 
        extractPlugins(interceptorList, pluginList, getSystemPropertyList(), props);

        /*
         * Preliminary processing of various parameter-inputs to establish parameter values for storage
         */
        parseProperties(propList);

        // A fragmentSize of 0, or one equal to the default buffer size, gets no dedicated pool, so
        // getBufferPool then returns null.
        if (fragmentSize > 0 && fragmentSize != CDROutputStream.getDefaultBufferSize()) {
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
        }

        if (largeDataBufferSize > 0 && largeDataBufferSize != CDROutputStream.getDefaultBufferSize()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "orbParameters:1303", "Creating a pool of " + largeDataBufferSize + "-bytes buffers. The capacity of the pool is " + outputLargeDataBufferListSize);

            largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize, outputLargeDataBufferListSize);
        }

        // Prerequisite plugins load after parsing, so thread pool and transport plugins see the
        // parsed settings.
        initializePrereqPlugins(pluginList);

        // Defaults from the arguments are applied before those from the properties object.
        initialReferenceClient.setDefaultRefs(args);

        initialReferenceClient.setDefaultRefsFromProperties(props);

        // The POA and DynAny references are registered before interceptors run, so initializers
        // find them already present.
        initializePOA();
        
        initializeDynAnyFactory();

        initializeInterceptors (interceptorList);

        // The state becomes INITIALIZED only if every step above returned normally. An exception
        // leaves it at ACTIVE.
        initializePlugins(pluginList);
        
        // Set the initialization state to "Initialized".
        setState(INITIALIZED);

    }

    protected String[] getPropertyNames() {
        // Returns a copy, so callers cannot change the manager's own name array.
        String[] orbNames = orbPropMgr.getPropertyNames();
        int len = orbNames.length;
        String[] propertyNames = new String[len];
        System.arraycopy(orbNames, 0, propertyNames, 0, len);

        return propertyNames;
    }

    // ///////////
    //
    // Returns whether or not a given ORBID is a singleton or whether it
    // requires an operand from the command line.
    //
    // ORBID - input string beginning with -ORB
    //
    // output - boolean whether single string.
    //
    protected boolean singleParam(String ORBID) {

        // Always false here, so findPropertiesFromArgs always treats the next argument as the
        // option's value.
        return false;

    }

    // ///////////
    //
    // Reads the command line arguments for any properties of the ORB
    // and sets
    //
    // input - the properties table to add the properties to
    //
    // input - arguments to the ORB
    //
    // input - array of all valid property names processed by ORB
    //
    protected void findPropertiesFromArgs(Properties props, String[] args, String[] propertyNames) {
        // A null argument array adds nothing.
        if (args == null) {
            return;
        }

        for (int i = 0; i < args.length; i++) {
            // Only arguments starting with -ORB count. Every such pair is stored, whether or not
            // its name is in propertyNames.
            if (args[i] != null && args[i].startsWith("-ORB")) {
                if (singleParam(args[i])) {
                    // Because singleParam returns false, this branch is not reached here. It
                    // stores the flag itself as the value.
                    props.put("org.omg.CORBA." + args[i].substring(1), args[i]);

                    props.put("com.ibm.CORBA." + args[i].substring(4), args[i]);
                } else if (i + 1 < args.length && args[i + 1] != null) {

                    // Example: -ORBInitialPort 900 stores org.omg.CORBA.ORBInitialPort=900 and
                    // com.ibm.CORBA.InitialPort=900, since substring(1) drops the dash and
                    // substring(4) drops -ORB.
                    props.put("org.omg.CORBA." + args[i].substring(1), args[i + 1]);

                    props.put("com.ibm.CORBA." + args[i].substring(4), args[i + 1]);

                    // Skips the value just used. A trailing -ORB option with no value, or one
                    // followed by a null, is ignored.
                    i++;
                }
            }
        }
    }

    // ///////////
    //
    // Reads the applet parameters for any properties of the ORB and sets
    // applicable properties into the properties argument.
    //
    // input - the properties table to add the properties to
    //
    // input - the applet
    //
    // input - array of all valid property names processed by ORB
    //
    // input - array of the property names that are URLs
    //
    protected void findPropertiesFromApplet(Properties props, Applet applet, String[] propertyNames, String[] URLPropertyNames) {
        // A null applet adds nothing.
        if (applet == null) {
            return;
        }

        // Only names in propertyNames are looked up as applet parameters, and an applet value
        // overwrites one already in props.
        for (int i = 0; i < propertyNames.length; i++) {
            String applval = applet.getParameter(propertyNames[i]);

            if (applval != null) {
                props.put(propertyNames[i], applval);
            }
        }

        // resolve URL properties against the applet's document base
        for (int i = 0; i < URLPropertyNames.length; i++) {
            // URL properties that are present, from any source, are made absolute against the
            // applet's document base.
            String prop = props.getProperty(URLPropertyNames[i]);

            if (prop != null) {
                URL propURL;
                try {
                    // A relative value such as a bare file name becomes a full URL beside the
                    // applet's page. Malformed values stay as they were, and the error is dropped.
                    propURL = new URL(applet.getDocumentBase(), prop);

                    props.put(URLPropertyNames[i], propURL.toExternalForm());
                } catch (MalformedURLException e) {
                }
            }
        }
    }

    // //////
    //
    // Get System property value
    //
    //
    private static String getSystemProperty(final String prop) {
        // Reads inside doPrivileged so the lookup works under a security manager, as long as this
        // code's protection domain is allowed to read properties.
        return ((String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(prop);
            }
        }));
    }

    // //////
    //
    // Setup system property list
    //
    //
    private static Properties getSystemPropertyList() {
        return ((Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperties();
            }
        }));
    }

    // ///////
    //
    // Collects the given properties from the properties files, system
    // properties, initialization properties and arguments or applet.
    //
    // input - a PropertyManager
    //
    // input - an array of the property names handled by the manager
    //
    // input - an array of the valid property names that are URLs,
    // applicable only to applets
    //
    // output - the properties found.
    //
    protected Properties readProperties(PropertyManager mgr, String[] propertyNames, String[] URLPropertyNames) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "readProperties:1482", mgr == null ? null : mgr.getClass().getName());

        // A fresh table is filled from several sources in turn. Later sources overwrite earlier
        // values for the same name.
        Properties _orbProps = new Properties();

        // Null or empty passed in, return an empty Properties object
        if (propertyNames == null || propertyNames.length == 0)
            return _orbProps;

        // null PropertyManager passed in
        if (mgr == null) {
            // The empty-names check comes first, so a null manager is accepted when it has no
            // names to claim.
            throw new BAD_PARAM("PropertyManager is null", 1229124129, CompletionStatus.COMPLETED_NO);
        }

        // add each property name to the property manager map
        int len = propertyNames.length;

        // Each name may belong to only one manager. A duplicate throws BAD_PARAM, and names
        // registered before it in this call stay registered.
        for (int i = 0; i < len; i++) {
            if (propManagers.containsKey(propertyNames[i])) {
                throw new BAD_PARAM("Invalid property name: " + propertyNames[i] + " already managed by " + propManagers.get(propertyNames[i]), 1229124130, CompletionStatus.COMPLETED_NO);
            }

            propManagers.put(propertyNames[i], mgr);
        }

        // JDK properties file
        final String propFile = System.getProperty("java.home") + File.separator + "lib" + File.separator + Constants.orb_properties;

        // user properties file
        final String userPropFile = System.getProperty("user.home") + File.separator + Constants.orb_properties;

        // Application precedence, lowest to highest: JDK properties file, user properties file,
        // system properties, init properties, command-line -ORB options. Deprecated names are
        // mapped last.
        if (!isRunningInApplet) { // if application
            findPropertiesFromProperties(_orbProps, getPropertiesFromFile(propFile), propertyNames);
            findPropertiesFromProperties(_orbProps, getPropertiesFromFile(userPropFile), propertyNames);

            findORBPropertiesFromSystem(_orbProps, propertyNames);
            findPropertiesFromProperties(_orbProps, initProps, propertyNames);
            findPropertiesFromArgs(_orbProps, arguments, propertyNames);

            checkForDeprecatedProperties(_orbProps);
        } else {
            // Applets skip system properties and arguments. Their precedence is the JDK file, the
            // user file, init properties, then applet parameters.
            findPropertiesFromProperties(_orbProps, getPropertiesFromFile(propFile), propertyNames);
            findPropertiesFromProperties(_orbProps, getPropertiesFromFile(userPropFile), propertyNames);
            findPropertiesFromProperties(_orbProps, initProps, propertyNames);
            findPropertiesFromApplet(_orbProps, initApplet, propertyNames, URLPropertyNames);
            checkForDeprecatedProperties(_orbProps);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "readProperties:1529", _orbProps.toString().replace(' ', '\n'));

        return _orbProps;
    }

    // ///////////
    //
    // Reads a properties file.
    //
    // input - property file path/name
    //
    // output - the properties from the file
    //
    private Properties getPropertiesFromFile(String file) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getPropertiesFromFile:1540", "file: " + file);

        final String propFile = file;

        // The file is read under doPrivileged, so it can be read even when the calling code lacks
        // file permission.
        Properties props = (Properties) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Properties propList = new Properties();

                try {
                    File sysPropFile = new File(propFile);
                    // A missing file gives an empty table without any logging.
                    if (!sysPropFile.exists())
                        return propList;
                    FileInputStream propertyStream = new FileInputStream(sysPropFile);
                    try {
                        propList.load(propertyStream);
                    } finally {
                        propertyStream.close();
                    }
                } catch (Exception ex) {
                    // A read or parse error is logged, and the same Properties object is still
                    // returned, so the caller never gets null.
                    ORBRas.orbTrcLogger.exception(4104L, this, "getPropertiesFromFile:1572", ex);
                }

                return propList;
            }
        });

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getPropertiesFromFile:1584", "file successfully read");

        return props;
    }

    // //////////
    //
    // Reads the system properties for any properties of the ORB and sets
    // applicable properties into the properties argument.
    //
    // input - the properties table to add the properties to
    //
    // output - modified table
    //
    private void findORBPropertiesFromSystem(Properties props, String[] propertyNames) {
        String str;

        for (int i = 0; i < propertyNames.length; i++) {
            // Only names in propertyNames are looked up, so unrelated system properties never
            // reach the table.
            str = System.getProperty(propertyNames[i]);
            if (str != null)
                props.put(propertyNames[i], str);
        }
    }

    // ///////
    //
    // Reads the table of properties from a properties file and sets
    // applicable properties into the properties argument.
    //
    // input - the properties table to add the properties to
    //
    // input - a table containing the contents of a system properties file
    //
    // input - list of all valid property names
    //
    protected void findPropertiesFromProperties(Properties props, Properties sysProps, String[] propertyNames) {
        // A null source table adds nothing.
        if (sysProps == null) {
            return;
        }

        for (int i = 0; i < propertyNames.length; i++) {
            Object temp = sysProps.getProperty(propertyNames[i]);

            // Only String values are copied.
            if (temp != null && temp instanceof String) {
                props.put(propertyNames[i], temp);
            }
        }
    }

    // ///////
    //
    // Checks all property and system files for valid plugin names and
    // adds them to the lists if they are not already in them to
    // avoid duplicate names.
    //
    // input - list of current Interceptors.
    //
    // input - list of current Plugins.
    //
    // input - table containing system properties
    //
    // input - table containing application properties
    //
    protected void extractPlugins(List interceptors, List plugins, Properties systemProps, Properties applicationProps) {
        // Sources are scanned in this order, so a class name keeps the list position of its first
        // appearance and later repeats are skipped.
        final String propFile = getSystemProperty("java.home") + File.separator + "lib" + File.separator + Constants.orb_properties;

        final String userPropFile = getSystemProperty("user.home") + File.separator + Constants.orb_properties;

        // Extract plugins from JDK prop file.
        extractPlugins(interceptors, plugins, getPropertiesFromFile(propFile));

        // Extract plugins from user prop file.
        extractPlugins(interceptors, plugins, getPropertiesFromFile(userPropFile));

        // Extract plugins from system properties.
        extractPlugins(interceptors, plugins, systemProps);

        // Extract plugins from application props.
        extractPlugins(interceptors, plugins, applicationProps);
    }

    // ///////
    //
    // Adds the Interceptor and Plugin class names found in the
    // properties to the lists, skipping names already present.
    //
    // input - list of current Interceptors.
    //
    // input - list of current Plugins.
    //
    // input - table containing properties
    //
    protected void extractPlugins(List interceptors, List plugins, Properties props) {
        // A null table, for example when no init properties were given, contributes nothing.
        if (props == null) {
            return;
        }

        // propertyNames also lists keys from the table's defaults.
        Enumeration e = props.propertyNames();

        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();

            // Get Interceptors
            if (name.startsWith(INIT_CLASS)) {
                // Get class name.
                name = name.substring(INIT_CLASS.length());

                // Example: key com.ibm.CORBA.ORBPluginClass.a.B adds a.B to the plugin list, and
                // the property value is ignored. A key that is exactly the prefix gives an empty
                // name and is skipped.
                if (name.length() > 0) {

                    if (interceptors.contains(name)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "extractPlugins:1664", "Interceptor: " + name + " skipped, already specified ");
                    } else {
                        interceptors.add(name);
                    }
                }
            }
            // Get Plugins.
            else if (name.startsWith(PLUG_CLASS)) {
                // Get class name.
                name = name.substring(PLUG_CLASS.length());

                if (name.length() > 0) {

                    if (plugins.contains(name)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "extractPlugins:1676", "Plugin: " + name + " skipped, already specified ");
                    } else {
                        plugins.add(name);
                    }
                }
            }
        }
    }

    // ///////////
    //
    // If the new property has not been set, get the old=deprecated one.
    //
    // input - map containing the set properties
    //
    // input - new property name
    //
    // input - deprecated property name
    //
    protected void checkForDeprecatedProperty(Properties props, String newProp, String oldProp) {
        String value = props.getProperty(newProp);

        // The new name wins unless it is unset or empty. Example: BootstrapPort unset and
        // ORBInitialPort=900 gives BootstrapPort=900.
        if (value == null || value.equals("")) {
            value = props.getProperty(oldProp);

            if (value != null)
                props.put(newProp, value);
        }
    }

    //
    // Sets the new properties from any deprecated ones.
    //
    protected void checkForDeprecatedProperties(Properties props) {
        // Each standard or older key is copied to its com.ibm.CORBA replacement only when the
        // replacement is unset or empty.
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");
    }

    // ///////
    //
    // Sets applet property defaults.
    //
    protected void checkAppletPropertyDefaults(Properties props) {
        // An applet with no bootstrap host falls back to the host that served the applet, which is
        // empty if set_parameters got a null applet.
        String tempString = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (tempString == null || tempString.equals("")) {

            props.put("com.ibm.CORBA.BootstrapHost", appletHost);

        }
        tempString = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (tempString == null || tempString.equals("")) {
            props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));
        }
        tempString = props.getProperty("com.ibm.CORBA.LocalHost");
        if (tempString == null || tempString.equals("")) {
            // Looks up the local address, so a failed lookup raises INTERNAL here.
            props.put("com.ibm.CORBA.LocalHost", getLocalHost2());
        }
    }

    /*
     * Sets application property defaults.
     */
    protected void checkApplicationPropertyDefaults(Properties props) {
        String tempString = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (tempString == null || tempString.equals("")) {
            // An application with no bootstrap host falls back to its own address, so it
            // bootstraps against itself.
            props.put("com.ibm.CORBA.BootstrapHost", getLocalHost2());
        }
        tempString = props.getProperty("com.ibm.CORBA.BootstrapPort");
        if (tempString == null || tempString.equals("")) {
            props.put("com.ibm.CORBA.BootstrapPort", String.valueOf(defaultInitialServicesPort));
        }
        tempString = props.getProperty("com.ibm.CORBA.LocalHost");
        if (tempString == null || tempString.equals("")) {
            props.put("com.ibm.CORBA.LocalHost", getLocalHost2());
        }
    }

    /*
     * Helper method to check properties and set defaults.
     */
    protected void checkPropertyDefaults(Properties props) {
        // Chooses the applet or application default rules from the mode recorded by
        // set_parameters.
        if (isRunningInApplet) {
            checkAppletPropertyDefaults(props);
        } else {
            checkApplicationPropertyDefaults(props);
        }
    }

    /**
     * Preliminary processing of various parameter-inputs to establish parameter values for storage.
     */
    protected void parseProperties(Properties props) {
        
        // Logging starts first, because every later step here may write to ORBRas.orbTrcLogger.
        initializeORBRas(props.getProperty("com.ibm.CORBA.RasManager"), isRunningInApplet);

        if (props.getProperty("com.ibm.CORBA.Debug") != null)
            setDebug(true);
        if (props.getProperty("com.ibm.CORBA.Debug.Output") != null)
            setDebugFile();

        // Version logging runs after the loggers exist and after any debug output file is set.
        Version.logVersions();
        Version.checkVersions();

        // Parsed before InitialReferencesURL, which needs this flag. Anything other than a
        // case-insensitive "true" sets it to false.
        String value = props.getProperty("com.ibm.CORBA.SINOClient");
        if (value != null) {
            isSINOClient = Boolean.valueOf(value).booleanValue();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1809", "com.ibm.CORBA.SINOClient=" + isSINOClient);

        }

        value = props.getProperty("com.ibm.CORBA.MaxGIOPMinor");
        if (value != null) {
            // A value that fails to parse leaves -1, which fails the range check, so maxGIOPMinor
            // keeps its starting value.
            byte maxVersion = -1;
            try {
                maxVersion = Byte.parseByte(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1821", ex);
            }
            // Accepts 1 up to the current maxGIOPMinor. Example: "1" is stored, while "3" or "0"
            // only produce a trace message.
            if (maxVersion > maxGIOPMinor || maxVersion < 1) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1829", "com.ibm.CORBA.MAXGIOPMinor=" + value + " out of range, reset to " + maxGIOPMinor);

            } else {
                maxGIOPMinor = maxVersion;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1837", "com.ibm.CORBA.MAXGIOPMinor=" + maxGIOPMinor);
            }
        }

        value = props.getProperty("com.ibm.CORBA.BootstrapHost");
        if (value != null) {
            ORBInitialHost = value;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1850", "com.ibm.CORBA.BootstrapHost=" + ORBInitialHost);
        }

        value = props.getProperty("com.ibm.CORBA.BootstrapPort");

        if (value != null) {
            try {
                // A bad number is logged and ORBInitialPort keeps its old value, 0 on a first
                // parse.
                ORBInitialPort = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1862", ex);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1867", "com.ibm.CORBA.BootstrapPort=" + ORBInitialPort);
        }

        value = props.getProperty("com.ibm.CORBA.LocalHost");
        if (value != null) {
            ORBServerHost = value;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1878", "com.ibm.CORBA.LocalHost=" + ORBServerHost);
        }

        value = props.getProperty("com.ibm.CORBA.ListenerPort");
        if (value != null) {
            try {
                // A bad number is logged and ORBServerPort keeps its previous value.
                ORBServerPort = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1889", ex);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1895", "com.ibm.CORBA.ListenerPort=" + ORBServerPort);
        }

        value = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        if (value != null) {
            // The URL is honoured only when com.ibm.CORBA.SINOClient=false. With the default true
            // it is logged and ignored.
            if (isSINOClient()) {

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1905", "com.ibm.CORBA.InitialReferencesURL=" + value + " is not compatible with " + "com.ibm.CORBA.SINOClient=false");

            } else {
                URL props_url;
                try {

                    props_url = new URL(value);

                    // A malformed URL or an IOException from the client is logged, and no services
                    // URL is set.
                    initialReferenceClient.setServicesURL(props_url);

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1916", "com.ibm.CORBA.InitialReferencesURL=" + props_url);

                } catch (IOException ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:1921", ex);
                }
            }
        }

        value = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        if (value != null) {
            // The Java encoding name is mapped to a code set number. The result is checked against
            // three values that are not accepted as the native char code set.
            charEncoding = CodeSetMapping.mapFromJavaEncoding(value);
            if (charEncoding == 0 || charEncoding == 65792 || charEncoding == 65801) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1936", "Unrecognized ORBCharEncoding specificed: " + value);
                // A value mapped to 0 or to either listed value falls back to this fixed code set.
                charEncoding = 83951617;
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1945", "ORB Native Codeset (char) = " + CodeSetMapping.mapToJavaEncoding(charEncoding) + " (" + Integer.toHexString(charEncoding) + ")");
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:1951", "ORB Native Codeset (wchar) = " + CodeSetMapping.mapToJavaEncoding(wcharEncoding) + " (" + Integer.toHexString(wcharEncoding) + ")");

        value = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
        if (value != null) {
            // Any value other than UCS2, in any case, leaves wcharDefault at 0.
            if (value.equalsIgnoreCase("UCS2")) {
                wcharDefault = 65792;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1964", "com.ibm.CORBA.ORBWCharDefault=0x" + Integer.toHexString(wcharDefault));
            }
        }

        value = props.getProperty("com.ibm.CORBA.enableClientCallbacks");

        // The check is exact and case-sensitive, so "TRUE" turns callbacks off.
        if (value != null && value.equals("true")) {
            clientCallback = true;
        } else {
            clientCallback = false;
        }
        if (clientCallback) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1978", "com.ibm.CORBA.enableClientCallbacks=" + clientCallback);
        }

        value = props.getProperty("com.ibm.CORBA.enableLocateRequest");

        // Only the exact string "true" enables locate requests.
        if (value != null && value.equals("true")) {
            useLocateRequest = true;
        }

        if (useLocateRequest) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:1989", "com.ibm.CORBA.useLocateRequest=" + useLocateRequest);
        }

        value = props.getProperty("com.ibm.CORBA.NoLocalInterceptors");

        // Only the exact string "true" sets the flag, and parseProperties never clears it.
        if (value != null && value.equals("true")) {
            noLocalInterceptors = true;
        }

        if (noLocalInterceptors) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2000", "com.ibm.CORBA.NoLocalInterceptors=" + noLocalInterceptors);
        }

        value = props.getProperty("com.ibm.CORBA.BufferSize");

        if (value != null) {
            try {
                this.bufferSize = Integer.parseInt(value);

                // A parsed size below 24 becomes 24. An unparseable value leaves bufferSize
                // unchanged.
                if (bufferSize < 24)
                    bufferSize = 24;
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2020", ex);
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2025", "com.ibm.CORBA.BufferSize=" + bufferSize);
        }

        value = props.getProperty("com.ibm.CORBA.FragmentSize");
        if (value != null) {
            try {
                this.fragmentSize = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2041", ex);
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2046", "com.ibm.CORBA.FragmentSize=" + fragmentSize);

        }

        // Runs whether or not the property was set. Example: 100 becomes 96, 30 or a negative
        // value becomes 64, and 0 stays 0.
        if (fragmentSize != 0) { // Do not bother with fragmentSize == 0.
            if (fragmentSize < 64)
                fragmentSize = 64; // At least 64 bytes, aligned on 8 bytes.
            fragmentSize = 8 * (fragmentSize / 8);
        }

        // A bad number is logged and the pool capacity keeps its previous value.
        value = props.getProperty("com.ibm.CORBA.MaxBufferPoolSize");
        if (value != null) {
            try {
                this.outputBufferListSize = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2069", ex);
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "parseProperties:2074", "com.ibm.CORBA.MaxBufferPoolSize=" + outputBufferListSize);

        }

        value = props.getProperty("com.ibm.CORBA.LargeDataBufferSize");
        if (value != null) {
            try {
                this.largeDataBufferSize = Integer.parseInt(value);

                // Rounded down to a multiple of 8 and then raised to the CDROutputStream default
                // if smaller, so it never falls below the default.
                largeDataBufferSize = 8 * (largeDataBufferSize / 8);
                int defaultBufferSize = CDROutputStream.getDefaultBufferSize();
                if (largeDataBufferSize < defaultBufferSize)
                    largeDataBufferSize = defaultBufferSize;
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2096", ex);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2101", "LargeDataBufferSize set to " + largeDataBufferSize);
        }

        value = props.getProperty("com.ibm.CORBA.MaxLargeDataBufferPoolSize");
        if (value != null) {
            try {
                this.outputLargeDataBufferListSize = Integer.parseInt(value);

                // Zero or negative capacities reset to 20.
                if (outputLargeDataBufferListSize <= 0)
                    outputLargeDataBufferListSize = 20;
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2115", ex);
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2120", "MaxLargeDataBufferPoolSize set to " + outputLargeDataBufferListSize);

        }

        value = props.getProperty("com.ibm.CORBA.requestRetriesCount");

        if (value != null) {
            try {
                // Clamped to 1 through MAX_RETRY_COUNT. Example: 0 becomes 1 and 25 becomes 10.
                requestRetriesCount = Integer.parseInt(value);
                if (requestRetriesCount < 1) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2136", "requestRetriesCount was " + requestRetriesCount + "; set to 1");

                    requestRetriesCount = 1;
                }
                if (requestRetriesCount > MAX_RETRY_COUNT) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2145", "requestRetriesCount was " + requestRetriesCount + "; set to " + MAX_RETRY_COUNT);
                    requestRetriesCount = MAX_RETRY_COUNT;
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2153", ex);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2158", "com.ibm.CORBA.requestRetriesCount=" + requestRetriesCount);
        }

        value = props.getProperty("com.ibm.CORBA.requestRetriesDelay");
        if (value != null) {
            try {
                // Clamped to 0 through MAX_RETRY_DELAY. A bad number leaves the current value.
                requestRetriesDelay = Integer.parseInt(value);
                if (requestRetriesDelay < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2172", "requestRetriesDelay was " + requestRetriesDelay + "; set to 0");
                    requestRetriesDelay = 0;
                }
                if (requestRetriesDelay > MAX_RETRY_DELAY) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2181", "requestRetriesDelay was " + requestRetriesDelay + "; set to " + MAX_RETRY_DELAY);
                    requestRetriesDelay = MAX_RETRY_DELAY;
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2189", ex);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2194", "com.ibm.CORBA.requestRetriesDelay=" + requestRetriesDelay);
        }

        // Each timeout is read in seconds and stored in milliseconds. Only FragmentTimeout has a
        // non-zero default.
        requestTimeout = getTimeoutProperty(props, "com.ibm.CORBA.RequestTimeout", MAX_REQUEST_TIMEOUT, 0); // no
                                                                                                            // default

        locateRequestTimeout = getTimeoutProperty(props, "com.ibm.CORBA.LocateRequestTimeout", MAX_LOCATE_REQUEST_TIMEOUT, 0); // no
                                                                                                                                // default

        fragmentTimeout = getTimeoutProperty(props, "com.ibm.CORBA.FragmentTimeout", MAX_FRAGMENT_TIMEOUT, DEFAULT_FRAGMENT_TIMEOUT);

        connectTimeout = getTimeoutProperty(props, "com.ibm.CORBA.ConnectTimeout", MAX_CONNECT_TIMEOUT, 0); // no
                                                                                                            // default

        // Server Id
        value = props.getProperty("com.ibm.CORBA.ServerId");

        // ServerId is ignored in applets. A bad number is logged and leaves -1.
        if (value != null && !isRunningInApplet) {
            try {
                this.serverId = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2230", ex);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2235", "com.ibm.CORBA.ServerId=0x" + Integer.toHexString(serverId));
        }

        // High and low water marks for number of open connections
        highWaterMark = DEFAULT_HIGH_WATER_MARK;
        // Both marks reset to the defaults each time, so a re-parse starts from 240 and 100 and
        // not from earlier results.
        lowWaterMark = DEFAULT_LOW_WATER_MARK;

        try {
            String max = props.getProperty("com.ibm.CORBA.MaxOpenConnections");
            if (max != null && !max.equals("")) {
                int possibleHW = Integer.parseInt(max);

                // Only a maximum above 10 is used. Example: 8 keeps 240.
                if (possibleHW > MIN_HIGH_WATER_MARK)
                    highWaterMark = possibleHW;
            }
        } catch (NumberFormatException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2255", ex);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2261", "The value of the property com.ibm.CORBA.MaxOpenConnections" + "\" is " + props.getProperty("com.ibm.CORBA.MaxOpenConnections") + " The highWaterMark has been set to " + highWaterMark);

        try {
            String min = props.getProperty("com.ibm.CORBA.MinOpenConnections");
            if (min != null && !min.equals("")) {
                int possibleLW = Integer.parseInt(min);

                // Only a positive minimum is used.
                if (possibleLW > 0)
                    lowWaterMark = possibleLW;
            }
            // Runs even when the property is unset. Example: MaxOpenConnections=20 with the
            // default minimum 100 gives 100 >= 15, so lowWaterMark becomes 15.
            if (lowWaterMark >= highWaterMark - MIN_HIGH_LOW_DELTA)
                lowWaterMark = highWaterMark - MIN_HIGH_LOW_DELTA;
        } catch (NumberFormatException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2283", ex);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2289", "The value of the property \"com.ibm.CORBA.MinOpenConnections\" is " + props.getProperty("com.ibm.CORBA.MinOpenConnections") + " The lowWaterMark has been set to " + lowWaterMark);

        value = props.getProperty("com.ibm.CORBA.ServerSocketQueueDepth");
        if (value != null) {
            try {
                this.queueDepth = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2306", ex);
            }
            // Any value under 50, including an unparseable one that leaves 0, becomes 50.
            if (queueDepth < MIN_SOCKET_QUEUE_DEPTH)
                queueDepth = MIN_SOCKET_QUEUE_DEPTH;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2313", "ServerSocketQueueDepth is " + value + ". Value set to " + queueDepth);
        }

        // parse addressing setting and save on ORB
        value = props.getProperty("com.ibm.CORBA.GIOPAddressingDisposition");
        if (value != null) {
            try {
                addressingDisposition = Short.parseShort(value);
                // Only 0, 1 and 2 are kept. Other numbers reset to 0, and an unparseable value
                // leaves the previous setting.
                if (addressingDisposition < 0 || addressingDisposition > 2) {
                    addressingDisposition = 0;
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2329", ex);
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties2334", "AddressingDisposition is " + value + ". Value set to " + addressingDisposition);

        }

        // check Sending Context Run Time support
        value = props.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported");
        // Anything other than a case-insensitive "true" turns support off.
        if (value != null) {
            cbSupported = Boolean.valueOf(value).booleanValue();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2346", "com.ibm.CORBA.SendingContextRunTimeSupported=" + cbSupported);

        }

        // Check for proxy stubs
        value = props.getProperty("com.ibm.CORBA.DynamicStubs");
        // Only "true" or "always" change proxyStubs. Other values leave it as it was.
        if (value != null) {
            if (value.equals("true")) {
                proxyStubs = 1;
            } else if (value.equals("always")) {
                proxyStubs = 2;
            }

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2361", "Proxy stubs are enabled, value=" + value);

        }

        // Check for IsGrowable property set
        value = props.getProperty("com.ibm.CORBA.ThreadPool.IsGrowable");
        if (value != null) {
            // An empty value counts as true. Unknown strings set false and are always traced.
            if (value.equals("true") || value.equals("")) {
                tpIsGrowable = true;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2372", "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable + ".");
            } else if (value.equals("false")) {
                tpIsGrowable = false;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2383", "The value of the property com.ibm.CORBA.ThreadPool.IsGrowable is " + tpIsGrowable + ".");
            } else {
                tpIsGrowable = false;
                ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2393", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.IsGrowable. Property " + "has been set to false.");
            }
        }

        // Check for ThreadPool max size
        value = props.getProperty("com.ibm.CORBA.ThreadPool.MaximumSize");
        // Parsed after IsGrowable because a maximum of 0 is accepted only for a growable pool.
        if (value != null) {
            try {
                int max = Integer.parseInt(value);
                // A rejected value keeps the previous maximum, which starts at Integer.MAX_VALUE.
                if (max == 0 && tpIsGrowable == false) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2407", "Property com.ibm.CORBA.ThreadPool.MaximumSize cannot be set to " + value + " when property " + "com.ibm.CORBA.ThreadPool.IsGrowable is set to false." + " Property has been set to the default value (" + tpMaxSize + ").");
                } else if (max < 0) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2417", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.MaximumSize. Property " + "has been set to the default value (" + tpMaxSize + ").");
                } else {
                    tpMaxSize = max;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2429", "The value of the property com.ibm.CORBA.ThreadPool.MaximumSize is " + value + ".");
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2438", ex);
            }
        }

        // Check for ThreadPool min size
        value = props.getProperty("com.ibm.CORBA.ThreadPool.MinimumSize");
        // Parsed after MaximumSize so the minimum can be compared with the final maximum.
        if (value != null) {
            try {
                int min = Integer.parseInt(value);
                // Example: maximum 10 and minimum 15 store 10. Negative minimums keep the previous
                // value.
                if (min > tpMaxSize) {
                    tpMinSize = tpMaxSize;
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2450", "Value of property com.ibm.CORBA.MinimumSize cannot be " + value + " as this is larger than property " + "com.ibm.CORBA.MaximumSize. " + "Property has been set to MaximumSize (" + tpMaxSize + ").");

                } else if (min < 0) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2460", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.MinimumSize. Property " + "has been set to the default value (" + tpMinSize + ").");

                } else {
                    tpMinSize = min;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2471", "The value of the property com.ibm.CORBA.ThreadPool.MinimumSize is " + value + ".");
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2480", ex);
            }
        }

        // Check for ThreadPool time out
        value = props.getProperty("com.ibm.CORBA.ThreadPool.InactivityTimeout");
        if (value != null) {
            try {
                long to = Long.parseLong(value);
                // -1, the default, is accepted. Values below -1 are rejected and the old timeout
                // kept.
                if (to < -1) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2492", "Invalid value '" + value + "' specified for " + "com.ibm.CORBA.ThreadPool.InactivityTimout. Property " + "has been set to the default value (" + tpTimeOut + ").");
                } else {
                    tpTimeOut = to;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "parseProperties:2504", "The value of the property com.ibm.CORBA.ThreadPool.InactivityTimeout is " + value + ".");
                }
            } catch (NumberFormatException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "parseProperties:2513", ex);
            }
        }

    } // parseProperties

    private static int getTimeoutProperty(Properties props, String propName, int maxDuration, int defaultDuration) {
        String value = props.getProperty(propName);
        int duration = defaultDuration;
        if (value != null && value.length() > 0) {
            try {
                // The property is in seconds. Example: 30 gives 30000 ms.
                duration = Integer.parseInt(value) * 1000; // Property is specified
                                                            // in seconds
                if (duration < 0) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, thisClassName, "getTimeoutProperty:2541", propName + " was " + value + "ms; set to " + defaultDuration + "ms");
                    duration = defaultDuration;
                }
                // Example: 301 seconds gives 301000, which is capped at 300000 for the request
                // timeout.
                if (duration > maxDuration) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, thisClassName, "getTimeoutProperty:2550", propName + " was " + value + "ms; set to " + maxDuration + "ms");
                    duration = maxDuration;
                }
            } catch (NumberFormatException ex) {
                // A bad number is traced and defaultDuration is returned.
                ORBRas.orbTrcLogger.trace(4104L, thisClassName, "getTimeoutProperty:2558", propName + "=" + value + ":" + ex.toString());
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, thisClassName, "getTimeoutProperty:2566", propName + "=" + duration + "ms");
        return duration;
    }

    /*
     * return the ORBInitialHost
     */
    protected String getORBInitialHost() {
        return ORBInitialHost;
    }

    /*
     * return the ORBInitialPort
     */
    protected int getORBInitialPort() {
        return ORBInitialPort;
    }

    /*
     * return the CharEncoding
     */
    public int getCharEncoding() {
        return charEncoding;
    }

    /*
     * return the WCharEncoding
     */
    public int getWCharEncoding() {
        return wcharEncoding;
    }

    /*
     * return the WCharDefault
     */
    public int getWCharDefault() {
        return wcharDefault;
    }

    /*
     * return the ORBServerHost
     */
    public String getORBServerHost() {
        return ORBServerHost;
    }

    /*
     * return the BufferSize
     */
    protected int getBufferSize() {
        return bufferSize;
    }

    /*
     * return the ClientCallback
     */
    public boolean getClientCallback() {
        return clientCallback;
    }

    /*
     * return the FragmentSize
     */
    protected int getFragmentSize() {
        return fragmentSize;
    }

    /*
     * Retrieve the fragment Buffer pool
     */
    public BufferPool getBufferPool() {
        return bufferPool;
    }

    /*
     * Retrieve the large data Buffer pool
     */
    public BufferPool getLargeDataBufferPool() {
        return largeDataBufferPool;
    }

    /*
     * Return the LargeDataBuffer size
     */
    public int getLargeDataBufferSize() {
        return largeDataBufferSize;
    }

    // Get server socket queue depth
    protected int getSocketQueueDepth() {
        return this.queueDepth;
    }

    // check if we're using proxy stubs
    public boolean useProxyStubs() {
        // True for both "true" and "always". forceProxyStubs is true only for "always".
        return proxyStubs > 0;
    }

    // check if we're forcing proxy stubs
    public boolean forceProxyStubs() {
        return proxyStubs > 1;
    }

    /*
     * return the applet Host
     */
    protected String getAppletHost() {
        return appletHost;
    }

    /*
     * return the applet CodeBase
     */
    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }

    public OutputStream create_output_stream() {
        // Fails if the ORB is not initialized. Stream construction is left to the subclass
        // factory.
        checkState();
        return newOutputStream();
    }

    /**
     * Extended partner version sent in the partner service context. Changing it clears the cached
     * context.
     */
    private short extendedVersionId = 0;

    private ServiceContext partnerVersionCtx = null;

    private ServiceContext streamFormatCtx = null;

    /**
     * Clearing partnerVersionCtx makes the next getPartnerServiceCtx rebuild the context with the
     * new value.
     */
    protected void setPartnerExtended(short version) {
        extendedVersionId = version;
        partnerVersionCtx = null;
    }

    public short getPartnerExtended() {
        return extendedVersionId;
    }

    public int getPartnerVersion() {
        // The major version goes in the high 16 bits and the minor in the low. Example: major 1
        // and minor 5 give 0x10005.
        return (PartnerVersionUtil.getORB_MAJOR() << 16) + PartnerVersionUtil.getORB_MINOR();
    }

    protected ServiceContext getPartnerServiceCtx() {
        // Built once and cached until setPartnerExtended clears it. The body is an endian marker,
        // a ushort extended id and a ulong version.
        if (partnerVersionCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream stream = newOutputStream();
            stream.putEndian();
            stream.write_ushort(getPartnerExtended());
            stream.write_ulong(getPartnerVersion());
            partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874, stream.toByteArray());
            // The byte array is copied out by toByteArray before the stream's buffer is released.
            stream.releaseBuffer();
        }

        return partnerVersionCtx;
    }

    private CodeSetComponentInfo nativeCodeset = null;

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        // Built from the encodings at the first call and then reused, so later changes to
        // charEncoding are not reflected.
        if (nativeCodeset == null) {

            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());
        }
        return nativeCodeset;
    }

    protected ServiceContext getStreamFormatVersionCtx() {
        // Built once and never invalidated. The body is an endian marker followed by one octet.
        if (streamFormatCtx == null) {
            com.ibm.CORBA.iiop.CDROutputStream stream = newOutputStream();
            stream.putEndian();
            stream.write_octet((byte) 2);
            streamFormatCtx = new com.ibm.rmi.ServiceContext(17, stream.toByteArray());
            stream.releaseBuffer();
        }
        return streamFormatCtx;
    }

    protected String[] getArguments() {
        return arguments;
    }

    /**
     * Not implemented.
     */
    public Current get_current() {
        throw new NO_IMPLEMENT("get_current() not implemented", 1229125922, CompletionStatus.COMPLETED_NO);
    }

    // Common Connection parameters.
    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getLocateRequestTimeout() {
        return locateRequestTimeout;
    }

    public int getFragmentTimeout() {
        return fragmentTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    // Specifies if a LocateRequestMessage should be sent.
    public boolean getLocateRequest() {
        return useLocateRequest;
    }

    public boolean noLocalInterceptors() {
        return noLocalInterceptors;
    }

    public boolean getCbSupported() {
        return cbSupported;
    }

    public int getHighWaterMark() {
        return highWaterMark;
    }

    public int getLowWaterMark() {
        return lowWaterMark;
    }

    // GIOP 1.2 MessageHeader addressingDisposition.
    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    /**
     * Stores the value as given. The 0 to 2 range check happens only in parseProperties.
     */
    public void setAddressingDisposition(short disposition) {
        addressingDisposition = disposition;
    }

    public boolean isSINOClient() {
        return isSINOClient;
    }

    /*
     * Accessor for the client max GIOP minor level.
     */
    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    //
    // Get the ThreadPool attributes
    //
    public int getThreadPoolMaxSize() {
        return tpMaxSize;
    }

    public int getThreadPoolMinSize() {
        return tpMinSize;
    }

    public long getThreadPoolTimeOut() {
        return tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable() {
        return tpIsGrowable;
    }

    // ///////////////////////////////////////////////////////////////////
    /*
     * Dynamic Invocation Interface
     */
    // //////////////////////////////////////////////////////////////////

    public NVList create_list(int count) {
        checkState();
        // NVListImpl is created here with the requested count.
        return new NVListImpl(this, count);
    }

    public NVList create_operation_list(final org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", 1229125924, CompletionStatus.COMPLETED_NO);
    }

    public NamedValue create_named_value(String s, Any any, int flags) {
        checkState();
        return new NamedValueImpl(this, s, any, flags);
    }

    public ExceptionList create_exception_list() {
        checkState();
        return new ExceptionListImpl();
    }

    public ContextList create_context_list() {
        checkState();
        return new ContextListImpl(this);
    }

    public Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context() not implemented", 1229125926, CompletionStatus.COMPLETED_NO);
    }

    public Environment create_environment() {
        checkState();
        return new EnvironmentImpl();
    }

    public void send_multiple_requests_oneway(Request[] req) {
        checkState();
        // Requests are sent one after another on the caller's thread.
        for (int i = 0; i < req.length; i++) {
            req[i].send_oneway();
        }
    }

    public void send_multiple_requests_deferred(Request[] req) {
        checkState();
        // All requests go into the shared vector before any thread starts, so get_next_response
        // can see each one even if its reply comes at once.
        for (int i = 0; i < req.length; i++) {
            _dynamicRequests.addElement(req[i]);
        }

        // Each request runs on its own new thread, wrapped in an AsynchInvoke.
        for (int i = 0; i < req.length; i++) {
            AsynchInvoke invokeRequestWrapper = new AsynchInvoke(this, (RequestImpl) req[i], true);
            new Thread(invokeRequestWrapper).start();
        }
    }

    public boolean poll_next_response() {
        checkState();

        // The Vector is locked while it is scanned, as in get_next_response, which removes
        // requests from it.
        synchronized (_dynamicRequests) {
            // Reports whether any deferred request has a reply, without removing it.
            // get_next_response still returns it later.
            Enumeration e = _dynamicRequests.elements();
            while (e.hasMoreElements()) {
                Request request = (Request) e.nextElement();

                if (request.poll_response() == true) {
                    return true;
                }
            }
        }

        return false;
    }

    public Request get_next_response() throws WrongTransaction {
        checkState();

        // Loops until some deferred request has a reply. With no replies it blocks indefinitely.
        while (true) {
            synchronized (_dynamicRequests) {
                Enumeration e = _dynamicRequests.elements();
                while (e.hasMoreElements()) {
                    Request request = (Request) e.nextElement();

                    if (request.poll_response() == true) {
                        request.get_response();
                        // Only the returned request is removed. Its response is fetched first with
                        // get_response.
                        _dynamicRequests.removeElement(request);
                        return request;
                    }
                }
            }

            synchronized (_svResponseReceived) {
                // The flag is not reset before waiting, so a response that arrived after the scan
                // above ends the wait at once and is found by the next scan.
                while (_svResponseReceived.value() == false) {
                    try {
                        _svResponseReceived.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // The flag resets after each wakeup, and the outer loop scans the vector again.
                _svResponseReceived.reset();
            }
        }
    }

    /**
     * Called when a reply arrives. It sets the flag and wakes one thread waiting in
     * get_next_response.
     */
    synchronized void notifyResponse() {
        _svResponseReceived.set();
        _svResponseReceived.notify();
    }

    /**
     * Deferred requests that have not been collected yet. Access in this class is under a lock on
     * the vector.
     */
    private Vector _dynamicRequests;

    SynchVariable _svResponseReceived;

    // ///////////////////////////////////////////////////////////////////
    /*
     * Location Service Interfaces. IOR is the generic type that contains the actual RMI-IIOP objectReference. ObjectURL is a
     * mapping between operational string formats (such as corbaloc, file:, http:, etc) and the IOR.
     */
    // //////////////////////////////////////////////////////////////////

    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        // Throws BAD_PARAM for null before anything else.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "objectToIOR:3124", obj == null ? null : obj.getClass().getName());
        if (obj == null) {
            throw new BAD_PARAM("Cannot create IOR for null object reference", 1229124117, CompletionStatus.COMPLETED_NO);
        }

        com.ibm.CORBA.iiop.ClientSubcontract delegate = null;
        ObjectImpl objectImpl;

        // Unwrap the stub from possible DynamicStub objects.
        if (obj instanceof DynamicStub) {
            // A DynamicStub is replaced by the stub it wraps, so the delegate comes from the real
            // ObjectImpl.
            objectImpl = ((DynamicStub) obj).getStub();
        } else {
            objectImpl = (ObjectImpl) obj;
        }

        try {
            Delegate del = objectImpl._get_delegate();
            // A DisconnectedDelegate counts as no delegate, so the object is connected below.
            if (!(del instanceof DisconnectedDelegate)) {
                delegate = (com.ibm.CORBA.iiop.ClientSubcontract) del;
            }
        } catch (BAD_OPERATION bad_op) {
            // _get_delegate throws BAD_OPERATION when the stub
            // has no delegate; the object is connected below.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3152", bad_op.toString());
        }

        // get the object's IOR and return it.
        if (delegate == null) {
            // Plain objects are bound through connect. RMI stubs connect themselves, and a
            // RemoteException there is only traced.
            if (!(objectImpl instanceof Stub)) {
                connect(obj);
            } else {
                try {
                    ((Stub) objectImpl).connect(this);
                } // connect
                catch (RemoteException ex) {
                    // log object is not connected
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "objectToIOR:3167", ex.toString());
                }
            }

            // Read again after connecting. The IOR is then taken from this delegate by marshal.
            delegate = (com.ibm.CORBA.iiop.ClientSubcontract) objectImpl._get_delegate();
        }

        // Once you have the delegate then you can get the IOR
        // from the delegate
        IOR ior = delegate.marshal();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "objectToIOR:3181");
        return ior;
    }

    public org.omg.CORBA.Object IORToObject(IOR ior) {

        // Throws BAD_PARAM for a null IOR.
        if (ior == null) {
            throw new BAD_PARAM("Cannot create object from null IOR", 1229124139, CompletionStatus.COMPLETED_NO);
        }

        // The IOR is wrapped in an IorURL and resolved against this ORB as a
        // com.ibm.CORBA.iiop.ORB.
        IorURL iorURL = new IorURL(ior, this);
        return iorURL.resolve((com.ibm.CORBA.iiop.ORB) this);
    }

    // Prevent externalization of local objects
    public String object_to_string(org.omg.CORBA.Object obj) {
        // Rejects a LocalObject with MARSHAL before any IOR work.
        checkState();

        // must use instanceof test instead of isLocal() check
        //  since it is possible to construct a CORBA Object 
        //  that doesn't have a delegate.
        if ((obj != null) && (obj instanceof LocalObject)) {
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string", 1330446340, CompletionStatus.COMPLETED_NO);
        }

        // Null gives the string form of the null IOR rather than an exception.
        if (obj == null) {
            return com.ibm.rmi.IOR.NULL.stringify(this);
        }

        // A non-null object is converted through objectToIOR, which may connect it first.
        return objectToIOR(obj).stringify();
    }

    public org.omg.CORBA.Object string_to_object(final java.lang.String objectName) {
        checkState();
        // The string is parsed by the static createObjectURL and then resolved against this ORB.
        ObjectURL objectURL = createObjectURL(objectName);
        return objectURLToObject(objectURL);
    }

    public static ObjectURL createObjectURL(String objectString) {
        return createObjectURL(objectString, 0);
    }

    private static ObjectURL createObjectURL(String objectString, int recursionCount) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4100L, thisClassName, "createObjectURL:3250", objectString, Integer.toString(recursionCount));
        // Example: a URL whose body is another URL whose body is an IOR resolves at counts 0, 1
        // and 2. One more URL hop reaches 3 and throws.
        if (recursionCount > maxObjectURLIterations) {
            throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        if (objectString == null) {
            throw new BAD_PARAM("String is null", 1330446343, CompletionStatus.COMPLETED_NO);
        }

        // Leading and trailing whitespace is removed, so an IOR read from a file with a trailing
        // newline still parses.
        String name = objectString.trim();

        // The corbaloc and corbaname prefixes match in any case. The IOR: prefix must be upper
        // case.
        if (name.length() >= "corbaloc:".length() && "corbaloc:".equalsIgnoreCase(name.substring(0, "corbaloc:".length()))) {
            return new Corbaloc(name);
        } else if (name.length() >= "corbaname:".length() && "corbaname:".equalsIgnoreCase(name.substring(0, "corbaname:".length()))) {
            return new Corbaname(name);
        } else if (name.startsWith("IOR:")) {
            return new IorURL(name);
        } else // try loading it as a URL
        {
            URL url = null;

            try {
                // Strings that are not object URLs must parse as java.net.URL, or BAD_PARAM is
                // thrown.
                url = new URL(name);
            } catch (MalformedURLException ex) {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "createObjectURL:3305", ex);
                throw new BAD_PARAM(name + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                // Only the first line of the fetched content is used. Empty content gives null,
                // which the next call rejects as BAD_PARAM.
                name = reader.readLine();
            } catch (IOException ex) {
                ORBRas.orbTrcLogger.exception(4104L, thisClassName, "createObjectURL:3322", ex);
                throw new BAD_PARAM(name + ":" + ex.toString(), 1330446346, CompletionStatus.COMPLETED_NO);
            }
            // The fetched line is parsed again with the count increased by one.
            return createObjectURL(name, recursionCount + 1);
        }
    }

    public org.omg.CORBA.Object objectURLToObject(ObjectURL stringURL) {
        checkState();
        // Throws BAD_PARAM for null.
        if (stringURL == null) {
            throw new BAD_PARAM("Cannot create object from null ObjectURL", 1229124142, CompletionStatus.COMPLETED_NO);
        }

        // Once you have an objectURL, then you can resolve it.
        if (stringURL.isIOR()) {
            // IOR strings resolve through IorURL. Every other kind is cast to Corbaloc and
            // resolved through it.
            return ((IorURL) stringURL).resolve(this);
        } else {
            return ((Corbaloc) stringURL).resolve(this);
        }
    }

    public void connect(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:3364", obj.getClass().getName());
        checkState();

        // Bind the object with the bootstrap server subcontract.
        try {

            // Bootstrap server subcontract 0 binds the object with this ORB's server IIOP profile.
            ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(0);

            // Any failure is wrapped as OBJ_ADAPTER with COMPLETED_NO.
            serverSubcontract.createObjref(null, obj, getTransportManager().getServerIIOPProfile());
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L, this, "connect:3377", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:" + ex.toString(), 1229126543, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:3389");
    }

    /**
     * Internal connect method called by stub constructors. Without client callbacks this is a plain connect; with them the
     * object is bound without a profile.
     * 
     * @param obj
     *            - object to be connected
     */
    public void internalConnect(org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "internalConnect:3399", obj.getClass().getName());

        // Without client callbacks this is the same as connect.
        if (!clientCallback) {

            connect(obj);

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:3407");

            return;

        }

        try {
            ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(0);

            // With callbacks the object is bound with a null profile, which differs from connect.
            serverSubcontract.createObjref(null, obj, null);
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L, this, "internalConnect:3422", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:" + ex.toString(), 1229126544, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "internalConnect:3433");

    }

    public void disconnect(org.omg.CORBA.Object obj) {
        ObjectImpl objectImpl;
        checkState();

        // The stub cached for a tie is purged before the object is unbound.
        Utility.purgeStubForTie(obj);
        try {
            if (obj instanceof DynamicStub) {
                objectImpl = ((DynamicStub) obj).getStub();
            } else {
                objectImpl = (ObjectImpl) obj;
            }

            Delegate del = objectImpl._get_delegate();
            // Objects holding a DisconnectedDelegate were never bound, so nothing is destroyed.
            if (!(del instanceof DisconnectedDelegate)) {
                com.ibm.CORBA.iiop.ClientSubcontract delegate = (com.ibm.CORBA.iiop.ClientSubcontract) del;
                IOR ior = delegate.marshal();

                // The object key inside the IOR selects the server subcontract that created the
                // reference.
                ObjectKey key = ior.getProfile().getObjectKeyObject();
                ServerSubcontract serverSubcontract = getSubcontractRegistry().getServerSubcontract(key);

                // No subcontract for the key raises OBJ_ADAPTER, which the catch below rethrows
                // unchanged.
                if (serverSubcontract == null) {
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key " + key, 1229126534, CompletionStatus.COMPLETED_MAYBE);
                }

                // A stub without a delegate throws BAD_OPERATION and is ignored. Other failures
                // become OBJ_ADAPTER with COMPLETED_MAYBE.
                serverSubcontract.destroyObjref(obj);
            }
        } catch (BAD_OPERATION ex) {
            // A BAD_OPERATION exception is thrown if _get_delegate
            // is called and the stub contains no delegate.
        } catch (OBJ_ADAPTER ex) {
            // rethrow OBJ_ADAPTER as is
            throw ex;
        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L, this, "disconnect:3481", ex);

            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + ex.toString(), 1229126545, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    /*
     * CORBA TypeCode support.
     */
    // //////////////////////////////////////////////////////////////////

    public TypeCode get_primitive_tc(TCKind kind) {
        checkState();
        // Primitive TypeCodes come from a static TypeCodeImpl method rather than a new instance.
        return TypeCodeImpl.get_primitive_tc(kind);
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminator_type, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode original_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original_type);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    public TypeCode create_string_tc(int bound) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode element_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    public TypeCode create_array_tc(int length, TypeCode element_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }

    public TypeCode create_native_tc(String id, String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    public TypeCode create_abstract_interface_tc(String id, String name) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    public TypeCode create_fixed_tc(short digits, short scale) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    public TypeCode create_value_tc(String id, String name, short type_modifier, TypeCode concrete_base, ValueMember[] members) {
        checkState();

        // A null concrete base is replaced by a tk_null TypeCode, so the value TypeCode always has
        // a base.
        if (concrete_base == null) {
            concrete_base = new TypeCodeImpl(TCKind._tk_null);
        }

        return new TypeCodeImpl(this, TCKind._tk_value, id, name, type_modifier, concrete_base, members);
    }

    public TypeCode create_recursive_tc(String id) {
        checkState();
        // A recursive placeholder holds only the repository id.
        return new TypeCodeImpl(this, id);
    }

    public TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type) {
        checkState();
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxed_type);
    }

    public Any create_any() {
        checkState();
        return new AnyImpl(this);
    }

    /**
     * Uses the static map shared by all instances. The first id stays in this instance's fields
     * until a second registration.
     */
    public synchronized void setTypeCode(String id, TypeCodeImpl tc) {
        // The Hashtable is only created once a second entry is added.

        if (typeCodeMap == null) {
            // Example: the first call stores id A in savedId and returns. The second call builds a
            // 64-slot map, moves A into it, then adds B.
            if (savedId == null) {
                savedId = id;
                savedCode = tc;

                return;
            }

            typeCodeMap = new Hashtable(64);
            typeCodeMap.put(savedId, savedCode);
            savedId = null;
            savedCode = null;
        }

        // A repeated id replaces the earlier TypeCode.
        typeCodeMap.put(id, tc);
    }

    public TypeCodeImpl getTypeCode(String id) {
        // No map and no saved entry means nothing is registered yet, so null is returned.
        if (typeCodeMap == null) {
            if (savedId == null) {
                return null;
            }

            // Before the map exists only the single saved id can match.
            return ((id.equals(savedId)) ? savedCode : null);
        }

        return (TypeCodeImpl) typeCodeMap.get(id);
    }

    //
    // Return a list of all the initial services.
    //
    public String[] list_initial_services() {
        checkState();

        // Listing and resolving are delegated to the initial reference client after the state
        // check.
        return initialReferenceClient.list_initial_services();
    }

    //
    // This will resolve an initial service to an object reference. 
    //
    public org.omg.CORBA.Object resolve_initial_references(String srvc_name) throws InvalidName {
        checkState();
        return initialReferenceClient.resolve_initial_references(srvc_name);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String srvc_name, String[] args) throws InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(srvc_name, args);
    }

    protected String[] list_initial_services_remote(String[] args) {
        return initialReferenceClient.list_initial_services_remote(args);
    }

    public void run() {
        checkState();

        synchronized (shutdownObj) {
            try {
                // Blocks until shutdownObj is notified elsewhere. An interrupt also ends the wait
                // and returns.
                shutdownObj.wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    /*
     * CORBA ORB deprecated methods.
     */
    public boolean work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented", 1229125929, CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented", 1229125930, CompletionStatus.COMPLETED_NO);
    }

    /*
     * ValueType support
     */

    /**
     * Add repositoryId, valueFactory pair to the valueFactory cache, replacing any previous factory for repositoryId.
     * 
     * @param repositoryId
     *            valid repositoryId
     * @param valueFactory
     *            valid ValueFactory
     * @return ValueFactory that has been replaced.
     * @see #unregister_value_factory( String )
     */
    public ValueFactory register_value_factory(String repositoryId, ValueFactory valueFactory) {
        // Null arguments throw BAD_PARAM, and the message names which one was missing.
        if (repositoryId == null || valueFactory == null) {
            throw new BAD_PARAM((repositoryId == null ? "repositoryID" : repositoryId + ":valueFactory") + " is null", 1330446337, CompletionStatus.COMPLETED_NO);
        }

        // When a J2EE container plugin is present it may refuse the registration with
        // NO_PERMISSION, which is logged and rethrown.
        J2EEContainerPlugin j2EEPlugin = getJ2EEContainerPlugin();
        try {
            // Without a plugin, no check is made.
            if (null != j2EEPlugin) {
                j2EEPlugin.checkRegister_value_factory(repositoryId);
            }
        } catch (NO_PERMISSION e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "register_value_factory:3926", e);
            throw e;
        }
        // Returns the factory that was replaced, or null if repositoryId was new.
        return (ValueFactory) valueFactoryCache.put(repositoryId, valueFactory);
    }

    /**
     * Remove repositoryId from the value factory cache.
     * 
     * @param repositoryId
     *            valid repositoryId
     * @see #register_value_factory(String, ValueFactory)
     */
    public void unregister_value_factory(String repositoryId) {
        // Checks follow the same order as register_value_factory: null test, plugin permission,
        // then the cache change.
        if (repositoryId == null) {
            throw new BAD_PARAM("repositoryID is null", 1330446337, CompletionStatus.COMPLETED_NO);
        }

        J2EEContainerPlugin j2EEPlugin = getJ2EEContainerPlugin();
        try {
            // Without a plugin, no check is made.
            if (null != j2EEPlugin) {
                j2EEPlugin.checkUnregister_value_factory(repositoryId);
            }
        } catch (NO_PERMISSION e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "unregister_value_factory:3960", e);
            throw e;
        }
        // Removing an id that is not cached throws BAD_PARAM.
        if (valueFactoryCache.remove(repositoryId) == null)
            throw new BAD_PARAM(repositoryId + " not in value factory cache", 1330446337, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Find repositoryId in the valueFactoryCache, if not found look for it in the class path.
     * 
     * @param repositoryId
     *            valid repositoryId
     * @see #register_value_factory(String, ValueFactory)
     * @return ValueFactory for the given repositoryId, else throw BAD_PARAM exception.
     */
    public ValueFactory lookup_value_factory(String repositoryId) {
        // Registered factories take priority over loading one from the class path.
        ValueFactory factory = (ValueFactory) valueFactoryCache.get(repositoryId);
        if (factory != null) {
            return factory;
        } else {
            // Try to load the factory by its repository ID.
            try {
                // A load failure surfaces as MARSHAL, which is turned into BAD_PARAM.
                return Utility.getFactory(null, null, null, repositoryId);
            } catch (MARSHAL ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "lookup_value_factory:3994", ex);
                throw new BAD_PARAM(repositoryId + ":" + ex.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    // Returns the IOR of the codebase servant, created on first use;
    //  one is kept for partners that use wchar and one for the others.
    protected IOR getServantIOR(PartnerVersion partnerVersion) {
        // Partners for which useWChar is true share servantIOROld, and all others share
        // servantIORNew.
        boolean isOldRef = PartnerVersionUtil.useWChar(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor());

        // Each IOR is built by the first caller of its group. Later callers get that IOR even if
        // their partner version differs.
        if (isOldRef) {
            if (servantIOROld == null) {
                servantIOROld = createServantIOR(partnerVersion);
            }

            return servantIOROld;
        } else {
            if (servantIORNew == null) {
                servantIORNew = createServantIOR(partnerVersion);
            }

            return servantIORNew;
        }
    }

    private IOR createServantIOR(PartnerVersion partnerVersion) {
        // The codebase implementation is configured with the partner's version and extended id
        // before being wrapped in its tie.
        FVDCodeBaseImpl fvdImpl = new FVDCodeBaseImpl();
        fvdImpl.setPartnerVersion(partnerVersion.getPartnerMajor(), partnerVersion.getPartnerMinor());
        fvdImpl.setPartnerExtended(partnerVersion.getPartnerExtended());

        // The codebase object that is written out is the Tie.
        org.omg.CORBA.Object servant = new CodeBase_Tie(fvdImpl);

        // connect binds the tie with the bootstrap subcontract. This gives it the delegate that is
        // marshalled below.
        this.connect(servant);

        return ((com.ibm.CORBA.iiop.ClientSubcontract) ((ObjectImpl) servant)._get_delegate()).marshal();
    }

    //
    // Register an object as an initial service. 
    //

    protected void register_initial_reference(String service, org.omg.CORBA.Object obj) throws InvalidName {
        // Delegated to the initial reference client, which may throw InvalidName.
        initialReferenceClient.register_initial_reference(service, obj);
    }

    /**
     * The registered PolicyFactories by PolicyType.
     */
    private Map policyFactories = Collections.synchronizedMap(new HashMap());

    /**
     * <code>register_policy_factory<code> is called by an Interceptor
     * to register a PolicyFactory for the PolicyType specified.
     *
     * @param <code>policyType</code> A PolicyType for the PolicyFactory being registered.
     * @param <code>policyFactory</code> The PolicyFactory being registered.
     */
    public void register_policy_factory(int policyType, PolicyFactory policyFactory) {
        // One factory per PolicyType. A second registration throws BAD_INV_ORDER.
        Integer type = new Integer(policyType);
        // The check and put are done under the map's own lock so two registrations cannot both
        // succeed.
        synchronized (policyFactories) {
            if (policyFactories.containsKey(type))
                throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + policyType, 1330446348, CompletionStatus.COMPLETED_NO);
            else
                policyFactories.put(type, policyFactory);
        }
    }

    /**
     * Returns a <code>PolicyFactory</code> for a given <code>PolicyType</code>, or <code>null</code> if none exists.
     *
     * @param <code>policyType</code> A PolicyType for the PolicyFactory being looked up.
     */
    public PolicyFactory get_policy_factory(int policyType) {
        // Returns null when no factory is registered for the type.
        Integer type = new Integer(policyType);
        return (PolicyFactory) policyFactories.get(type);
    }

    /**
     * <code>create_policy<code> is called by an Interceptor
     * to create a Policy of the specified type with the specified value.
     *
     * @param <code>type</code> The PolicyType for this Policy object.
     * @param <code>val</code> The value to be set for this Policy.
     */
    public Policy create_policy(int type, Any val) throws PolicyError {
        checkState();
        Integer policyType = new Integer(type);

        // A type with no factory raises PolicyError. Otherwise the factory builds the policy from
        // val.
        if (!policyFactories.containsKey(policyType))
            throw new PolicyError("A PolicyFactory does not exist for PolicyType " + type, (short) 0);
        else {
            return ((PolicyFactory) policyFactories.get(policyType)).create_policy(type, val);
        }
    }

    // INS stuff.
    private INSRegistry insRegistry = null;

    protected void publishINSService(String name, org.omg.CORBA.Object obj) {
        // LocalObjects are not published.
        if (obj instanceof LocalObject) {
            return;
        }

        // The INS registry is created on first use and attached to the subcontract registry so it
        // can serve requests.
        if (insRegistry == null) {
            insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
            ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setINSRegistry(insRegistry);
        }

        // The service is registered under its name.
        insRegistry.registerService(name, obj);
    }

    public PMIPlugin getPMIServer() {
        // Caches on the same rules as getWLMPlugin.
        if (checkedPMIPlugin)
            return pmiServer;

        int state = checkState(true);
        if (pluginRegistry != null)
            pmiServer = (PMIPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.PMIPlugin");

        if ((pmiServer != null) || (state > ACTIVE))
            checkedPMIPlugin = true;
        return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
        if (checkedLSDPlugin)
            return lsdPlugin;

        int state = checkState(true);
        if (pluginRegistry != null)
            lsdPlugin = (LSDPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");

        if ((lsdPlugin != null) || (state > ACTIVE))
            checkedLSDPlugin = true;
        return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        // Caches on the same rules as getWLMPlugin. The value factory methods call it on every
        // registration and removal.
        if (checkedJ2EEPlugin)
            return j2EEPlugin;

        int state = checkState(true);
        if (pluginRegistry != null)
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getPlugin("com.ibm.CORBA.iiop.J2EEContainerPlugin");

        if ((j2EEPlugin != null) || (state > ACTIVE))
            checkedJ2EEPlugin = true;
        return j2EEPlugin;
    }

    /*
     * Get the active Plugin based on the name passed.
     */
    public Plugin getPlugin(String pluginName) {
        // Returns null rather than throwing if the registry has not been created.
        checkState();
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugin(pluginName);
    }

    /*
     * Get the active Plugins based on the name passed.
     */
    public Plugin[] getPlugins(String pluginName) {
        checkState();
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugins(pluginName);
    }

    /*
     * Get all active Plugins.
     */
    public Plugin[] getPlugins() {
        checkState();
        if (pluginRegistry == null)
            return null;

        return pluginRegistry.getPlugins();
    }

    // Fast invoke stub mgmt.
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    public void setProxyServantInvoke(ServantObject servant) {
        // The servant is stored per thread in a static ThreadLocal, shared by all ORB instances.
        proxyInvoke.set(servant);
    }

    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyInvoke.get();
    }

    public void clearProxyServantInvoke() {
        // Clears this thread's entry.
        proxyInvoke.set(null);
    }

    /*
     * These states for the ORB object's state member.
     */
    public static final int NOTREADY = 0;

    /**
     * Set by orbParameters while setup is running. checkState accepts it, so setup steps can use
     * checked operations.
     */
    public static final int ACTIVE = 1;

    public static final int INITIALIZED = 2;

    public static final int SHUTDOWN = 3;

    /**
     * checkState rejects INACTIVE unless allowShutdown is true.
     */
    public static final int INACTIVE = 4;

    public static final int DESTROYED = 5;

    /**
     * Starts at NOTREADY, so every checked operation fails until orbParameters runs.
     */
    private int orbState = NOTREADY;

    public int getState() {
        return orbState;
    }

    protected void setState(int newState) {
        // No transition rules are enforced here. Callers set states in order.
        orbState = newState;
    }

    protected void checkState() {
        checkState(false);
    }

    protected int checkState(boolean allowShutdown) {
        // ACTIVE, INITIALIZED and SHUTDOWN pass. Only NOTREADY, DESTROYED and, without
        // allowShutdown, INACTIVE throw.
        int state = getState();

        switch (state) {
        case NOTREADY:
            // NOTREADY raises BAD_INV_ORDER.
            throw new BAD_INV_ORDER("ORB has not been initialized", 1229123845, CompletionStatus.COMPLETED_NO);

        case DESTROYED:
            throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);

        // An INACTIVE ORB passes only when allowShutdown is true, which the plugin getters use.
        case INACTIVE:
            if (!allowShutdown) {
                throw new BAD_INV_ORDER("ORB has been shut down", 1330446340, CompletionStatus.COMPLETED_NO);
            }
            break;

        default:
            break;
        }

        return state;
    }

    //
    // Common Subcontract support, used internally in the Stub and Tie.
    //
    public SubcontractRegistry getSubcontractRegistry() {
        // Created in the constructor, so it is never null.
        return subcontractRegistry;
    }

    //
    // Abstract factory methods implemented by the transport specific ORB.
    //
    protected abstract ClientGIOP getClientGIOP();

    /**
     * Stream and GIOP factories that the transport-specific subclass must provide.
     */
    protected abstract CDRInputStream newInputStream(byte[] buffer, int length);

    protected abstract CDRInputStream newInputStream(byte[] buffer, int offset, int size, int bufManagerID);

    protected abstract CDRInputStream newInputStream(byte[] bb, int size, boolean littleendian);

    protected abstract CDRInputStream newInputStream(byte[] bb, int size, boolean littleendian, int majorVersion, int minorVersion);

    /**
     * getPartnerServiceCtx and getStreamFormatVersionCtx use this factory.
     */
    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int configuredBufferSize, int configuredStreamFormatVersion);

} // ORB
