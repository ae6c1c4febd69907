/*
 * Builds CORBA type descriptions for Java classes sent over RMI-IIOP: TypeCodes for objects and
 * classes, FullValueDescriptions, and the ValueMember arrays both rely on, plus mappings from a
 * member's TypeCode kind back to a Java type or signature letter. getTypeCode picks a cache: one
 * shared weak-keyed map for com.ibm.rmi.ORB instances, otherwise a per-ORB table. It returns a
 * cached result when present and otherwise calls createTypeCodeForClass, which chooses an
 * interface, value box, alias, helper-derived or value TypeCode. Value TypeCodes are built under a
 * per-class ValueUtilityLock, which makes other threads wait and turns re-entry by the same thread
 * into a recursive TypeCode. Building members and superclasses calls back into getTypeCode, so
 * cache and lock are shared across that recursion.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA.AttributeDescription;
import com.ibm.org.omg.CORBA.Initializer;
import com.ibm.org.omg.CORBA.OperationDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA._IDLTypeStub;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ObjectImpl;

public class ValueUtility {
    private static final String thisClassName = "com.ibm.rmi.io.ValueUtility";
    public static final short PRIVATE_MEMBER = 0;
    public static final short PUBLIC_MEMBER = 1;
    /**
     * Indexed by a TypeCode kind's TCKind integer value, giving the Java signature letter for
     * primitive kinds. For example tk_long (3) gives "I", and tk_ulong (5) also gives "I", because
     * unsigned kinds map to the signed Java type of the same width. Object-carrying kinds hold
     * null here because getSignature resolves them through the member's repository id instead.
     */
    private static final String[] primitiveConstants = new String[]{null, null, "S", "I", "S", "I", "F", "D", "Z", "C", "B", null, null, null, null, null, null, null, null, null, null, null, null, "J", "J", "D", "C", null, null, null, null, null, null};
    /**
     * Same indexing as primitiveConstants but yielding Class objects; object-carrying kinds give
     * Object. objectClass is declared below with no initializer, so the value assigned here during
     * class initialization is not later reset to null.
     */
    private static final Class[] primitiveTypes = new Class[]{null, null, Short.TYPE, Integer.TYPE, Short.TYPE, Integer.TYPE, Float.TYPE, Double.TYPE, Boolean.TYPE, Character.TYPE, Byte.TYPE, ValueUtility.objectClass == null ? (ValueUtility.objectClass = loadClassLiteral("java.lang.Object")) : ValueUtility.objectClass, null, null, ValueUtility.objectClass == null ? (ValueUtility.objectClass = loadClassLiteral("java.lang.Object")) : ValueUtility.objectClass, null, null, null, null, null, null, ValueUtility.objectClass == null ? (ValueUtility.objectClass = loadClassLiteral("java.lang.Object")) : ValueUtility.objectClass, null, Long.TYPE, Long.TYPE, Double.TYPE, Character.TYPE, null, null, ValueUtility.objectClass == null ? (ValueUtility.objectClass = loadClassLiteral("java.lang.Object")) : ValueUtility.objectClass, ValueUtility.objectClass == null ? (ValueUtility.objectClass = loadClassLiteral("java.lang.Object")) : ValueUtility.objectClass, null, ValueUtility.objectClass == null ? (ValueUtility.objectClass = loadClassLiteral("java.lang.Object")) : ValueUtility.objectClass};
    /**
     * Used for every com.ibm.rmi.ORB instance, which therefore share TypeCodes; the synchronized
     * wrapper lets getTypeCode and createTC read and write it from any thread.
     */
    private static Map classToTypeCodeCache = Collections.synchronizedMap(new WeakHashMap(16));
    /**
     * Maps each other ORB to its own Hashtable from class to TypeCode; read and written only
     * inside synchronized getCache.
     */
    private static HashMap orbCache = new HashMap(4);
    /**
     * Shared empty arrays for the reflective lookup and invocation of a Helper's type() method.
     */
    private static final Class[] kNoParamTypes = new Class[0];
    private static final Object[] kNoArgs = new Object[0];
    /**
     * Class literals loaded lazily on first use through the "x == null ? (x =
     * loadClassLiteral(...)) : x" pattern.
     */
    static Class objectClass;
    static Class remoteClass;
    static Class serializableClass;
    static Class corbaObjectClass;
    static Class stringClass;
    static Class idlEntityClass;
    static Class classClass;
    static Class classDescClass;

    /**
     * Object-carrying kinds resolve the member's repository id to a Class and ask
     * ObjectStreamClass for its signature; all other kinds read primitiveConstants, so for example
     * a tk_short member yields "S" and a kind with no table entry yields null.
     */
    public static String getSignature(ValueMember member) throws ClassNotFoundException {
        int kind = member.type.kind().value();
        switch(kind) {
        // These are the CORBA kinds any, objref, alias, value, value box and abstract interface,
        // which have no primitive letter.
        case 11:
        case 14:
        case 21:
        case 29:
        case 30:
        case 32:
            RepositoryId rid = RepositoryId.cache.getId(member.id);
            Class type = rid.getClassFromType();
            return ObjectStreamClass.getSignature(type);
        default:
            return primitiveConstants[kind];
        }
    }

    /**
     * Reads primitiveTypes by kind, so object-carrying kinds give Object rather than the real
     * class, and kinds with no entry give null.
     */
    public static Class getType(ValueMember member) {
        return primitiveTypes[member.type.kind().value()];
    }

    /**
     * Describes osc's class for the target partner: name, ids and version come from its repository
     * id, members come from osc.getFields(), and the type comes from getTypeCode. Operations,
     * attributes and initializers are always empty, and the value is never marked truncatable.
     */
    public static FullValueDescription translate(ORB orb, ObjectStreamClass osc, PartnerVersion targetVersion) {
        FullValueDescription result = new FullValueDescription();
        RepositoryId id = RepositoryId.cache.getId(RepositoryId.createForAnyType(osc.forClass()));
        result.name = id.getUnqualifiedName();
        result.id = RepositoryId.createForJavaType(osc.forClass());
        result.is_abstract = osc.isAbstractInterface();
        result.is_custom = osc.isCustomMarshaled();
        result.defined_in = id.getDefinedInId();
        result.version = id.getSerialVersionUID();
        // With no serialVersionUID in the id, the version is the id's version string without its
        // first character.
        if (result.version == null) {
            result.version = id.getVersionString().substring(1);
        }

        result.operations = new OperationDescription[0];
        result.attributes = new AttributeDescription[0];
        result.members = getMembers(orb, osc, false, targetVersion);
        result.initializers = new Initializer[0];
        Class[] supportedInterfaces = osc.forClass().getInterfaces();
        // Two passes over the interfaces: the first counts so abstract_base_values can be sized,
        // the second fills it in the same order. An interface counts when it is not a
        // java.rmi.Remote subtype or is not public. For example, a class implementing Serializable
        // and a public Remote interface gets two supported_interfaces but one abstract_base_values
        // entry.
        int abstractCount = 0;
        result.supported_interfaces = new String[supportedInterfaces.length];

        int idx;
        for(idx = 0; idx < supportedInterfaces.length; ++idx) {
            result.supported_interfaces[idx] = RepositoryId.createForAnyType(supportedInterfaces[idx]);
            if (!(remoteClass == null ? (remoteClass = loadClassLiteral("java.rmi.Remote")) : remoteClass).isAssignableFrom(supportedInterfaces[idx]) || !Modifier.isPublic(supportedInterfaces[idx].getModifiers())) {
                ++abstractCount;
            }
        }

        result.abstract_base_values = new String[abstractCount];
        int index = 0;

        for(int i = 0; i < supportedInterfaces.length; ++i) {
            if (!(remoteClass == null ? (remoteClass = loadClassLiteral("java.rmi.Remote")) : remoteClass).isAssignableFrom(supportedInterfaces[i]) || !Modifier.isPublic(supportedInterfaces[i].getModifiers())) {
                result.abstract_base_values[index++] = RepositoryId.createForAnyType(supportedInterfaces[i]);
            }
        }

        result.is_truncatable = false;
        Class superClass = osc.forClass().getSuperclass();
        // The superclass becomes the base value only when it is itself Serializable; otherwise
        // base_value is the empty string.
        if ((serializableClass == null ? (serializableClass = loadClassLiteral("java.io.Serializable")) : serializableClass).isAssignableFrom(superClass)) {
            result.base_value = RepositoryId.createForJavaType(superClass);
        } else {
            result.base_value = "";
        }

        result.type = getTypeCode(orb, osc.forClass(), targetVersion);
        return result;
    }

    /**
     * classOnly picks the class's local fields (used by createTC, whose base TypeCode covers the
     * superclass) or osc.getFields() (used by translate). Each member gets the field's repository
     * id, defined_in from that id, a fixed version "1.0" and an access flag.
     */
    private static ValueMember[] getMembers(ORB orb, ObjectStreamClass osc, boolean classOnly, PartnerVersion targetVersion) {
        ObjectStreamField[] fields;
        if (classOnly) {
            fields = osc.getLocalFields();
        } else {
            fields = osc.getFields();
        }

        int length = fields.length;
        ValueMember[] members = new ValueMember[length];

        for(int i = 0; i < length; ++i) {
            RepositoryId id = RepositoryId.cache.getId(RepositoryId.createForJavaType(fields[i].getClazz()));
            members[i] = new ValueMember();
            members[i].name = fields[i].getName();
            members[i].id = RepositoryId.createForJavaType(fields[i].getClazz());
            members[i].defined_in = id.getDefinedInId();
            members[i].version = "1.0";
            members[i].type_def = new _IDLTypeStub();
            // A field with no reflective Field object is treated as private; only a public
            // reflective field is marked PUBLIC_MEMBER.
            if (fields[i].getField() == null) {
                members[i].access = PRIVATE_MEMBER;
            } else if (Modifier.isPublic(fields[i].getField().getModifiers())) {
                members[i].access = PUBLIC_MEMBER;
            } else {
                members[i].access = PRIVATE_MEMBER;
            }

            // Signature letters map to fixed primitive TypeCodes; Java int becomes tk_long and
            // long becomes tk_longlong because CORBA long is 32 bits wide.
            switch (fields[i].getTypeCode()) {
            case 'B':
                members[i].type = orb.get_primitive_tc(TCKind.tk_octet);
                break;
            case 'C':
                // char becomes tk_wchar unless a target version is known and that partner does not
                // use wchar, so a null targetVersion always gives wchar.
                if (targetVersion != null && !PartnerVersionUtil.useWChar(targetVersion.getPartnerMajor(), targetVersion.getPartnerMinor())) {
                    members[i].type = orb.get_primitive_tc(TCKind.tk_char);
                } else {
                    members[i].type = orb.get_primitive_tc(TCKind.tk_wchar);
                }
                break;
            case 'D':
                members[i].type = orb.get_primitive_tc(TCKind.tk_double);
                break;
            case 'F':
                members[i].type = orb.get_primitive_tc(TCKind.tk_float);
                break;
            case 'I':
                members[i].type = orb.get_primitive_tc(TCKind.tk_long);
                break;
            case 'J':
                members[i].type = orb.get_primitive_tc(TCKind.tk_longlong);
                break;
            case 'S':
                members[i].type = orb.get_primitive_tc(TCKind.tk_short);
                break;
            case 'Z':
                members[i].type = orb.get_primitive_tc(TCKind.tk_boolean);
                break;
            default:
                // Object and array fields recurse into getTypeCode, which returns a recursive
                // TypeCode when the field's class is the one currently being built. The member id
                // is then rebuilt from getType().
                members[i].type = getTypeCode(orb, fields[i].getClazz(), targetVersion);
                members[i].id = RepositoryId.createForAnyType(fields[i].getType());
            }
        }

        return members;
    }

    /**
     * Synchronized on the class so two threads cannot create separate tables for the same ORB.
     */
    private static synchronized Hashtable getCache(ORB orb) {
        Hashtable table = (Hashtable)orbCache.get(orb);
        if (table == null) {
            table = new Hashtable(16);
            orbCache.put(orb, table);
        }

        return table;
    }

    public static TypeCode getTypeCode(ORB orb, Object object) {
        return getTypeCode(orb, object, null);
    }

    /**
     * The cache is keyed by the object's runtime class. CORBA object references become interface
     * TypeCodes named by their first repository id, and a DynamicStub reports the ids of the stub
     * it wraps. Serializable objects go through createTypeCodeForClass; anything else is rejected
     * as not serializable.
     */
    public static TypeCode getTypeCode(ORB orb, Object object, PartnerVersion targetVersion) {
        TypeCode result = null;
        Class key = object.getClass();
        Map cache = null;
        if (orb instanceof com.ibm.rmi.ORB) {
            cache = classToTypeCodeCache;
        } else {
            cache = getCache(orb);
        }

        result = (TypeCode)cache.get(key);
        if (result != null) {
            return result;
        } else {
            if (object instanceof org.omg.CORBA.Object) {
                String[] ids = null;
                if (object instanceof DynamicStub) {
                    ids = ((DynamicStub)object).getStub()._ids();
                } else {
                    ids = ((ObjectImpl)object)._ids();
                }

                result = orb.create_interface_tc(ids[0], "");
                cache.put(key, result);
                return result;
            } else if (object instanceof Serializable) {
                return createTypeCodeForClass(orb, key, cache, targetVersion);
            } else {
                Utility.throwNotSerializableForCorba(key.getName());
                // Gives the method a throwing end for the compiler; it is reached only if the call
                // above returns.
                throw new INTERNAL("reached unreachable path!", 1229125047, CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    public static TypeCode getTypeCode(ORB orb, Class key) {
        return getTypeCode(orb, key, null);
    }

    /**
     * Any class assignable to org.omg.CORBA.Object gets an interface TypeCode named by its
     * repository id. Every other class goes to createTypeCodeForClass without the Serializable
     * check that the Object-based variant makes.
     */
    public static TypeCode getTypeCode(ORB orb, Class key, PartnerVersion targetVersion) {
        TypeCode result = null;
        Map cache = null;
        if (orb instanceof com.ibm.rmi.ORB) {
            cache = classToTypeCodeCache;
        } else {
            cache = getCache(orb);
        }

        result = (TypeCode)cache.get(key);
        if (result != null) {
            return result;
        } else {
            if ((corbaObjectClass == null ? (corbaObjectClass = loadClassLiteral("org.omg.CORBA.Object")) : corbaObjectClass).isAssignableFrom(key)) {
                result = orb.create_interface_tc(RepositoryId.createForAnyType(key), "");
                cache.put(key, result);
                return result;
            } else {
                return createTypeCodeForClass(orb, key, cache, targetVersion);
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: remote interface, array, String,
     * any-mapped class, IDLEntity, abstract interface, then plain value. Every branch except the
     * plain value caches its result under clazz here; the plain value is cached inside
     * ValueUtilityLock.
     */
    private static TypeCode createTypeCodeForClass(ORB orb, Class clazz, Map cache, PartnerVersion targetVersion) {
        Object result = null;
        ObjectStreamClass osc = ObjectStreamClass.lookup(clazz);
        if (osc.isRemoteInterface()) {
            result = orb.create_interface_tc(RepositoryId.createForJavaType(clazz), "");
        } else if (clazz.isArray()) {
            // An array becomes a value box around an unbounded sequence (bound 0) of its component
            // TypeCode. For example String[][] is a box of a sequence of String[]'s box, which is
            // a box of a sequence of the String wstring box. Object components go through
            // two-argument getTypeCode, which passes no partner version.
            Class componentClass = clazz.getComponentType();
            TypeCode componentTC = null;
            if (componentClass.isPrimitive()) {
                componentTC = getPrimitiveTypeCodeForClass(orb, componentClass);
            } else {
                componentTC = getTypeCode(orb, componentClass);
            }

            TypeCode seqTC = orb.create_sequence_tc(0, componentTC);
            result = orb.create_value_box_tc(RepositoryId.createForJavaType(clazz), "", seqTC);
        } else if (clazz == (stringClass == null ? (stringClass = loadClassLiteral("java.lang.String")) : stringClass)) {
            // A String is a value box around an unbounded wstring.
            TypeCode wstringTC = orb.create_wstring_tc(0);
            result = orb.create_value_box_tc(RepositoryId.createForJavaType(clazz), "", wstringTC);
        } else if (osc.isAny()) {
            result = orb.create_alias_tc(RepositoryId.createForJavaType(clazz), "", orb.get_primitive_tc(TCKind.tk_any));
        } else if ((idlEntityClass == null ? (idlEntityClass = loadClassLiteral("org.omg.CORBA.portable.IDLEntity")) : idlEntityClass).isAssignableFrom(clazz)) {
            result = getTypeFromHelper(orb, clazz);
        } else {
            String id = RepositoryId.createForJavaType(clazz);
            if (osc.isAbstractInterface()) {
                result = orb.create_abstract_interface_tc(id, "");
            } else {
                // the lock caches the finished type code itself; a recursive placeholder must not be cached
                return ValueUtility.ValueUtilityLock.createValueTC(orb, clazz, id, osc, cache, targetVersion);
            }
        }

        cache.put(clazz, result);
        return (TypeCode)result;
    }

    /**
     * Uses the same primitive mapping as getMembers, except that char always becomes tk_wchar here
     * regardless of partner version; any other class, including void, throws INTERNAL.
     */
    private static TypeCode getPrimitiveTypeCodeForClass(ORB orb, Class clazz) {
        if (clazz == Integer.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_long);
        } else if (clazz == Byte.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_octet);
        } else if (clazz == Long.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_longlong);
        } else if (clazz == Float.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_float);
        } else if (clazz == Double.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_double);
        } else if (clazz == Short.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_short);
        } else if (clazz == Character.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_wchar);
        } else if (clazz == Boolean.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_boolean);
        } else {
            throw new INTERNAL("Class is not primitive type", 1229125020, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Loads the class named clazz's name plus "Helper" through clazz's loader and finds its public
     * no-argument type() inside a privileged block. It invokes that method statically and wraps
     * the result in a value box under clazz's repository id; for example a.b.Foo uses
     * a.b.FooHelper.type().
     */
    private static TypeCode getTypeFromHelper(ORB orb, Class clazz) {
        TypeCode result = null;

        TypeCode fallback;
        try {
            try {
                final Class helper = Utility.loadClassForClass(clazz.getName() + "Helper", (String)null, clazz.getClassLoader(), clazz, clazz.getClassLoader());
                Method typeMethod = (Method)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws NoSuchMethodException {
                        return helper.getMethod("type", ValueUtility.kNoParamTypes);
                    }
                });
                result = (TypeCode)typeMethod.invoke(null, kNoArgs);
                result = orb.create_value_box_tc(RepositoryId.createForJavaType(clazz), "", result);
                return result;
            } catch (ClassNotFoundException e) {
                // Failures are only logged, after which execution falls through to the fallback
                // TypeCode below.
                ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.io.ValueUtility", "getTypeCodeFromHelper:583", e);
            } catch (PrivilegedActionException e) {
                // A missing type() method arrives here, wrapped by doPrivileged.
                ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.io.ValueUtility", "getTypeCodeFromHelper:587", e.getException());
            } catch (InvocationTargetException e) {
                Throwable inner = e.getTargetException();
                // ThreadDeath raised inside type() is passed on rather than logged.
                if (inner instanceof ThreadDeath) {
                    throw (ThreadDeath)inner;
                }

                if (inner instanceof Exception) {
                    ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.io.ValueUtility", "getTypeCodeFromHelper:595", (Exception)inner);
                } else {
                    ORBRas.orbTrcLogger.trace(4104L, "com.ibm.rmi.io.ValueUtility", "getTypeCodeFromHelper:599", inner.getMessage(), inner);
                }
            } catch (IllegalAccessException e) {
                ORBRas.orbTrcLogger.exception(4104L, "com.ibm.rmi.io.ValueUtility", "getTypeCodeFromHelper:603", e);
            }

            // The fallback is a value TypeCode for the generic ValueBase id, with tk_null as base
            // and no members.
            fallback = orb.create_value_tc("IDL:omg.org/CORBA/ValueBase:1.0", "", (short)0, orb.get_primitive_tc(TCKind.tk_null), new ValueMember[0]);
        } catch (Throwable thrown) {
            // Anything else thrown, checked or not, propagates unchanged through rethrow rather
            // than wrapped.
            throw rethrow(thrown);
        }

        return fallback;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the lazy class-literal
     * expressions need no checked-exception handling.
     */
    static Class loadClassLiteral(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // rethrows any throwable unchecked
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the original throwable
        // propagates as is; the RuntimeException return type lets callers write "throw
        // rethrow(x)".
        throw (T) thrown;
    }

    /**
     * Coordinates building a value TypeCode per class. A lock stays in inProgress while count is
     * above zero, and each path through createTC releases once per getLock. recursive marks that
     * the holding thread is inside createTC for this class.
     */
    private static class ValueUtilityLock {
        private static HashMap inProgress = new HashMap(16);
        private boolean recursive = false;
        private int count = 0;

        private ValueUtilityLock() {
        }

        /**
         * Synchronized on the class, as releaseLock is, so lookup, creation and counting of locks
         * never interleave.
         */
        private static synchronized ValueUtilityLock getLock(Class key) {
            ValueUtilityLock result = (ValueUtilityLock)inProgress.get(key);
            if (result == null) {
                result = new ValueUtilityLock();
                inProgress.put(key, result);
            }

            ++result.count;
            return result;
        }

        private static synchronized void releaseLock(Class key, ValueUtilityLock lock) {
            --lock.count;
            if (lock.count == 0) {
                inProgress.remove(key);
            }

        }

        public static TypeCode createValueTC(ORB orb, Class clazz, String id, ObjectStreamClass osc, Map cache, PartnerVersion targetVersion) {
            ValueUtilityLock lock = getLock(clazz);
            return lock.createTC(orb, clazz, id, osc, cache, targetVersion);
        }

        /**
         * A second thread building the same class blocks on this monitor until the first finishes,
         * then finds the result in the cache. The same thread re-entering, which Java monitors
         * allow, sees recursive set and gets a recursive TypeCode instead of looping. For example,
         * for class Node with a Node field, building members calls getTypeCode(Node), misses the
         * cache, returns here with recursive true and receives create_recursive_tc with Node's id.
         */
        private synchronized TypeCode createTC(ORB orb, Class clazz, String id, ObjectStreamClass osc, Map cache, PartnerVersion targetVersion) {
            TypeCode result = (TypeCode)cache.get(clazz);
            if (result != null) {
                releaseLock(clazz, this);
                return result;
            } else if (this.recursive) {
                // re-entered by the same thread while building this class: refer back to it
                releaseLock(clazz, this);
                return orb.create_recursive_tc(id);
            } else {
                // Set before members and the superclass are built so that re-entry for this class
                // is recognized; the finally block clears it and releases the lock even when
                // building throws.
                this.recursive = true;

                Class describedClass;
                try {
                    // java.lang.Class is described through javax.rmi.CORBA.ClassDesc's stream
                    // class, while id and cache key stay those of clazz.
                    if (clazz == (classClass == null ? (classClass = ValueUtility.loadClassLiteral("java.lang.Class")) : classClass)) {
                        describedClass = classDescClass == null ? (classDescClass = ValueUtility.loadClassLiteral("javax.rmi.CORBA.ClassDesc")) : classDescClass;
                        osc = ObjectStreamClass.lookup(describedClass);
                    } else {
                        describedClass = clazz;
                    }

                    short valueMod;
                    // CORBA ValueModifier values: 1 (custom) for custom-marshaled Serializable
                    // classes, 0 (none) for other Serializable ones, 2 (abstract) for classes that
                    // are not Serializable.
                    if ((ValueUtility.serializableClass == null ? (ValueUtility.serializableClass = ValueUtility.loadClassLiteral("java.io.Serializable")) : ValueUtility.serializableClass).isAssignableFrom(describedClass)) {
                        if (osc.isCustomMarshaled()) {
                            valueMod = 1;
                        } else {
                            valueMod = 0;
                        }
                    } else {
                        valueMod = 2;
                    }

                    Class superClazz = describedClass.getSuperclass();
                    TypeCode superTC = null;
                    // A superclass other than Object becomes the base TypeCode, possibly a
                    // recursive reference; a class extending Object directly, or with no
                    // superclass, gets tk_null.
                    if (superClazz != (objectClass == null ? (objectClass = ValueUtility.loadClassLiteral("java.lang.Object")) : objectClass) && superClazz != null) {
                        superTC = getTypeCode(orb, superClazz, targetVersion);
                    } else {
                        superTC = orb.get_primitive_tc(TCKind.tk_null);
                    }

                    ValueMember[] members = ValueUtility.getMembers(orb, osc, true, targetVersion);
                    result = orb.create_value_tc(id, "", valueMod, superTC, members);
                    // Cached before the finally clears recursive, so a waiting thread finds the
                    // finished TypeCode instead of building it again.
                    cache.put(clazz, result);
                    return result;
                } finally {
                    this.recursive = false;
                    releaseLock(clazz, this);
                }
            }
        }
    }
}
