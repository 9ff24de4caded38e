/*
 * Reflection helpers that see past Spring proxies, map primitives to wrappers, find @Id and
 * constant fields, list methods and describe a type as JSON. buildClassInfoReference and
 * buildTypeReference call each other. They share one set of the classes on the current path, which
 * stops recursion on cyclic types.
 */
package org.fennolor.other.core.utils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Id;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ClassUtils;

public final class OTHERReflectionUtils {

	/**
	 * Maps each primitive class to its wrapper, void included, and is filled once in the static
	 * block.
	 */
	private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPERS = new HashMap<Class<?>, Class<?>>();

	static {
		PRIMITIVE_WRAPPERS.put(boolean.class, Boolean.class);
		PRIMITIVE_WRAPPERS.put(byte.class, Byte.class);
		PRIMITIVE_WRAPPERS.put(char.class, Character.class);
		PRIMITIVE_WRAPPERS.put(short.class, Short.class);
		PRIMITIVE_WRAPPERS.put(int.class, Integer.class);
		PRIMITIVE_WRAPPERS.put(long.class, Long.class);
		PRIMITIVE_WRAPPERS.put(float.class, Float.class);
		PRIMITIVE_WRAPPERS.put(double.class, Double.class);
		PRIMITIVE_WRAPPERS.put(void.class, Void.class);
	}

	/**
	 * The user class behind a JDK or CGLIB proxy.
	 */
	public static Class<?> getOriginalClassWithoutProxy(Object object) {
		// Proxies are unwrapped first so that the class of the innermost target is reported.
		return AopUtils.getTargetClass(unwrapProxy(object));
	}

	/**
	 * The object behind a Spring proxy, the object itself otherwise.
	 */
	public static Object unwrapProxy(Object object) {
		// Loops to peel off nested proxies. A null target or an exception stops it at the last
		// object reached.
		while (AopUtils.isAopProxy(object) && object instanceof Advised) {
			try {
				Object target = ((Advised) object).getTargetSource().getTarget();
				if (target == null) {
					break;
				}
				object = target;
			} catch (Exception e) {
				OTHERWebSystemInstance.log(e);
				break;
			}
		}
		return object;
	}

	/**
	 * Primitives, their wrappers and String.
	 */
	public static boolean isPrimitive(Class<?> clz) {
		// Null gives false. int, Integer and String give true, while BigDecimal gives false.
		return clz != null && (ClassUtils.isPrimitiveOrWrapper(clz) || String.class.equals(clz));
	}

	public static Class<?> getPrimativeWrapperClass(Class<?> clz) {
		Class<?> wrapper = PRIMITIVE_WRAPPERS.get(clz);
		// Non-primitives come back unchanged: int gives Integer, and String gives String.
		return wrapper == null ? clz : wrapper;
	}

	/**
	 * The field marked @Id on the class or one of its superclasses, or null.
	 */
	public static Field getIdFieldFromClass(Class<?> clz) {
		// Searches from the class upward, so an @Id in a subclass wins over one in a superclass.
		// setAccessible lets callers read a private field.
		for (Class<?> c = clz; c != null && !Object.class.equals(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		return null;
	}

	public static Map<String, Field> getPublicFinalStaticFieldOfClass(Class<?> clz) {
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		// getFields already includes inherited public fields and interface constants. A later
		// field with a repeated name overwrites the earlier entry.
		for (Field field : clz.getFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
				fields.put(field.getName(), field);
			}
		}
		return fields;
	}

	/**
	 * Describes a type for API clients: its name, and the properties of a bean, the values of an
	 * enum or the items of an array, recursively. A class met again on the way is only named.
	 */
	public static JSONObject buildClassInfoReference(Class<?> clz, Type[] typeArguments, Set<Class<?>> referenceSet) {
		JSONObject info = new JSONObject();
		info.put("type", clz.getName());
		if (typeArguments != null && typeArguments.length > 0) {
			JSONArray generics = new JSONArray();
			for (Type argument : typeArguments) {
				generics.put(buildTypeReference(argument, referenceSet));
			}
			info.put("generics", generics);
		}
		// Primitives, String and JDK classes are only named. Arrays pass this check because their
		// names start with "[", so int[] is described with items of int.
		if (isPrimitive(clz) || clz.getName().startsWith("java.") || clz.getName().startsWith("javax.")) {
			return info;
		}
		if (clz.isArray()) {
			info.put("items", buildClassInfoReference(clz.getComponentType(), null, referenceSet));
			return info;
		}
		if (clz.isEnum()) {
			JSONArray values = new JSONArray();
			for (Object constant : clz.getEnumConstants()) {
				values.put(((Enum<?>) constant).name());
			}
			info.put("enum", values);
			return info;
		}
		// The set holds the classes on the current path, so for a Node with a Node property the
		// inner Node is marked as a reference.
		if (!referenceSet.add(clz)) {
			info.put("reference", true);
			return info;
		}
		try {
			// Stopping at Object leaves out getClass. Only properties with both a getter and a
			// setter are listed.
			BeanInfo beanInfo = Introspector.getBeanInfo(clz, Object.class);
			JSONObject properties = new JSONObject();
			for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
				if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
					properties.put(descriptor.getName(), buildTypeReference(descriptor.getReadMethod().getGenericReturnType(), referenceSet));
				}
			}
			info.put("properties", properties);
		} catch (Exception e) {
			// If introspection fails, the error is logged and properties are left out.
			OTHERWebSystemInstance.log(e);
		}
		// Removing the class on the way out cuts only cycles, so a class used by two sibling
		// properties is expanded both times.
		referenceSet.remove(clz);
		return info;
	}

	public static Object buildParameterizedTypeReference(ParameterizedType type, Set<Class<?>> referenceSet) {
		// For List<Foo>, the raw List is only named and Foo is described under generics.
		return buildClassInfoReference((Class<?>) type.getRawType(), type.getActualTypeArguments(), referenceSet);
	}

	private static Object buildTypeReference(Type type, Set<Class<?>> referenceSet) {
		if (type instanceof Class) {
			return buildClassInfoReference((Class<?>) type, null, referenceSet);
		}
		if (type instanceof ParameterizedType) {
			return buildParameterizedTypeReference((ParameterizedType) type, referenceSet);
		}
		// Type variables, wildcards and generic arrays are only named.
		return new JSONObject().put("type", type.getTypeName());
	}

	/**
	 * The simple name with a lower case first letter.
	 */
	public static String getClassNameFromClass(Class<?> clz) {
		// MyService gives myService, while URLHelper stays as it is because its first two letters
		// are capitals.
		return Introspector.decapitalize(clz.getSimpleName());
	}

	/**
	 * The public methods by name, inherited ones included.
	 */
	public static Map<String, Method> getAllMethodOfClass(Class<?> clz) {
		Map<String, Method> methods = new HashMap<String, Method>();
		for (Method method : clz.getMethods()) {
			// Methods declared by Object are skipped. Overloads share one key, so only the last
			// one returned survives.
			if (!Object.class.equals(method.getDeclaringClass())) {
				methods.put(method.getName(), method);
			}
		}
		return methods;
	}
}
