/*
 * Static helpers for working with maps; the only shared state is one ObjectMapper used for JSON
 * output. Typed getters all read through getString, which turns String arrays and other objects
 * into text, and then pass that text and the default to OTHERGetterUtils. Other groups sort
 * entries or keys by value, and fill multimaps whose inner map or list is created the first time a
 * key is seen. The rest convert maps to and from "key=value" text, JSON, and XML entry nodes read
 * with dom4j.
 */
package org.fennolor.other.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.data.MapEntry;
import org.fennolor.other.core.data.collection.UniqueList;
import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jgroups.util.Tuple;

public class OTHERMapUtils {

	/**
	 * Supplies the list that addObjectToListedMapTree stores when a key is seen for the first
	 * time, so callers choose the list type.
	 */
	public static interface ListBuilder<V> {
		List<V> buildList();
	}

	/**
	 * The class arguments only fix K and V for the caller; they are not used to build the map.
	 */
	public static <K, V> Map<K, V> newHashMap(Class<K> clzk, Class<V> clzv) {
		return new HashMap<K, V>();
	}

	public static <K, V> Map<K, V> newConcurrentHashMap(Class<K> clzk,
			Class<V> clzv) {
		return new ConcurrentHashMap<K, V>();
	}

	public static <K, V extends Comparable<? super V>> List<MapEntry<K, V>> entriesSortedByValuesASC(
			Map<K, V> map) {

		// Each entry is copied into a new list, so the map itself is never reordered or changed.
		List<MapEntry<K, V>> sortedEntries = new ArrayList<MapEntry<K, V>>();
		for (Map.Entry<K, V> men : map.entrySet()) {
			sortedEntries.add(new MapEntry<K, V>(men.getKey(), men.getValue()));
		}
		// Collections.sort is stable, so entries with equal values keep the map's iteration order;
		// for example {a=2, b=1} gives b=1 then a=2.
		Collections.sort(sortedEntries, new Comparator<MapEntry<K, V>>() {
			@Override
			public int compare(MapEntry<K, V> e1, MapEntry<K, V> e2) {
				return e1.getValue().compareTo(e2.getValue());
			}
		});
		return sortedEntries;
	}

	public static <K, V extends Comparable<? super V>> Map<K, V> convertEntriesToMap(
			List<MapEntry<K, V>> lentries) {
		// Converts every entry, since the cap equals the list size.
		return convertEntriesToMap(lentries, lentries.size());
	}

	public static <K, V extends Comparable<? super V>> Map<K, V> convertEntriesToMap(
			List<MapEntry<K, V>> lentries, int top) {
		// A HashMap is used, so the order of a sorted input list is not kept in the result.
		Map<K, V> map = new HashMap<K, V>();
		for (MapEntry<K, V> mapentry : lentries) {
			// The cap counts distinct keys, not entries read: with top 2 and entries a=1, a=2,
			// b=3, a ends as 2 and b is still added. A top of zero or less gives an empty map.
			if (map.size() >= top) {
				break;
			}
			map.put(mapentry.getKey(), mapentry.getValue());
		}
		return map;
	}

	public static <K, V extends Comparable<? super V>> List<MapEntry<K, V>> entriesSortedByValuesDESC(
			Map<K, V> map) {

		List<MapEntry<K, V>> sortedEntries = new ArrayList<MapEntry<K, V>>();
		for (Map.Entry<K, V> men : map.entrySet()) {
			sortedEntries.add(new MapEntry<K, V>(men.getKey(), men.getValue()));
		}
		Collections.sort(sortedEntries, new Comparator<MapEntry<K, V>>() {
			@Override
			public int compare(MapEntry<K, V> e1, MapEntry<K, V> e2) {
				// The reversed comparison puts the largest value first, and ties keep iteration
				// order because the sort is stable.
				return e2.getValue().compareTo(e1.getValue());
			}
		});
		return sortedEntries;
	}

	public static <K, V> void copy(Map<K, V> master,
			Map<? super K, ? super V> copy) {
		// Clearing first makes the target an exact copy rather than a union; passing one map as
		// both arguments leaves it empty.
		copy.clear();
		merge(master, copy);
	}

	public static boolean getBoolean(Map<String, ?> map, String key) {
		return getBoolean(map, key, false);
	}

	public static boolean getBoolean(Map<String, ?> map, String key,
			boolean defaultValue) {
		// The default is turned into text so getString can return it for a missing key, and the
		// same default is also handed to OTHERGetterUtils with the text.
		return OTHERGetterUtils.getBoolean(
				getString(map, key, String.valueOf(defaultValue)), defaultValue);
	}

	public static double getDouble(Map<String, ?> map, String key) {
		return getDouble(map, key, 0);
	}

	public static double getDouble(Map<String, ?> map, String key,
			double defaultValue) {
		return OTHERGetterUtils.getDouble(
				getString(map, key, String.valueOf(defaultValue)), defaultValue);
	}

	public static int getInteger(Map<String, ?> map, String key) {
		return getInteger(map, key, 0);
	}

	public static int getInteger(Map<String, ?> map, String key,
			int defaultValue) {
		return OTHERGetterUtils.getInteger(
				getString(map, key, String.valueOf(defaultValue)), defaultValue);
	}

	public static long getLong(Map<Long, Long> map, long key) {
		return getLong(map, key, 0);
	}

	public static long getLong(Map<Long, Long> map, long key, long defaultValue) {
		// The long key is boxed for the lookup, so a missing key and a key mapped to null both
		// give the default.
		Long value = map.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public static long getLong(Map<String, ?> map, String key) {
		return getLong(map, key, 0);
	}

	public static long getLong(Map<String, ?> map, String key, long defaultValue) {
		return OTHERGetterUtils.getLong(
				getString(map, key, String.valueOf(defaultValue)), defaultValue);
	}

	public static short getShort(Map<String, ?> map, String key) {
		return getShort(map, key, (short) 0);
	}

	public static short getShort(Map<String, ?> map, String key,
			short defaultValue) {
		return OTHERGetterUtils.getShort(
				getString(map, key, String.valueOf(defaultValue)), defaultValue);
	}

	public static String getString(Map<String, ?> map, String key) {
		return getString(map, key, "");
	}

	public static String getString(Map<String, ?> map, String key,
			String defaultValue) {
		Object value = map.get(key);
		if (value != null) {
			// Only the first element of a String array is read; an empty array falls through to
			// the default.
			if (value instanceof String[]) {
				String[] array = (String[]) value;
				if (array.length > 0) {
					return OTHERGetterUtils.getString(array[0], defaultValue);
				}
			} else if (value instanceof String) {
				return OTHERGetterUtils.getString((String) value, defaultValue);
			} else {
				// Any other type, such as a Number, is read through its String.valueOf text.
				return OTHERGetterUtils.getString(String.valueOf(value),
						defaultValue);
			}
		}
		return defaultValue;
	}

	public static <K, V> void merge(Map<K, V> master,
			Map<? super K, ? super V> copy) {
		copy.putAll(master);
	}

	public static <T> LinkedHashMap<String, T> toLinkedHashMap(String[] params) {
		return toLinkedHashMap(params, ":");
	}

	// Each param is "key<delimiter>value" or "key<delimiter>value<delimiter>type".
	public static <T> LinkedHashMap<String, T> toLinkedHashMap(String[] params,
			String delimiter) {
		// Values of mixed types are gathered in an Object map and cast to T on return, so T is not
		// checked against the parsed values; insertion order follows params.
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		for (String param : params) {
			String[] kvp = OTHERStringUtils.split(param, delimiter);
			// With the default ":" delimiter, "name:abc" stores the String "abc"; parameters that
			// split into other than two or three parts are skipped.
			if (kvp.length == 2) {
				map.put(kvp[0], kvp[1]);
			} else if (kvp.length == 3) {
				String type = kvp[2];
				// A type matches either the primitive word in any case or the exact wrapper class
				// name, so "port:8080:int" stores Integer 8080. A malformed number in these
				// branches throws NumberFormatException out of the method.
				if (type.equalsIgnoreCase("boolean")
						|| type.equals(Boolean.class.getName())) {
					map.put(kvp[0], Boolean.valueOf(kvp[1]));
				} else if (type.equalsIgnoreCase("double")
						|| type.equals(Double.class.getName())) {
					map.put(kvp[0], new Double(kvp[1]));
				} else if (type.equalsIgnoreCase("int")
						|| type.equals(Integer.class.getName())) {
					map.put(kvp[0], new Integer(kvp[1]));
				} else if (type.equalsIgnoreCase("long")
						|| type.equals(Long.class.getName())) {
					map.put(kvp[0], new Long(kvp[1]));
				} else if (type.equalsIgnoreCase("short")
						|| type.equals(Short.class.getName())) {
					map.put(kvp[0], new Short(kvp[1]));
				} else if (type.equals(String.class.getName())) {
					map.put(kvp[0], kvp[1]);
				} else {
					// Any other type is loaded by name and built through a public constructor
					// taking one String; if that fails, the exception is logged and the key is
					// left out.
					try {
						Class<?> clazz = Class.forName(type);
						Constructor<?> constructor = clazz
								.getConstructor(String.class);
						map.put(kvp[0], constructor.newInstance(kvp[1]));
					} catch (Exception e) {
						OTHERWebSystemInstance.log(e);
					}
				}
			}
		}
		return (LinkedHashMap<String, T>) map;
	}

	public static <K> List<K> sortCountMapTreeASC(Map<K, Integer> map) {
		return sortCountMapTree(map, false);
	}

	public static <K> List<K> sortCountMapTreeDESC(Map<K, Integer> map) {
		return sortCountMapTree(map, true);
	}

	private static <K> List<K> sortCountMapTree(Map<K, Integer> map,
			final boolean desc) {

		List<K> result = new ArrayList<K>();
		// Each key is paired with its count in a jgroups Tuple for sorting; only the keys are
		// returned.
		List<Tuple<K, Integer>> tupleList = new ArrayList<Tuple<K, Integer>>();
		for (Map.Entry<K, Integer> mapEntry : map.entrySet()) {
			tupleList.add(new Tuple<K, Integer>(mapEntry.getKey(), mapEntry
					.getValue()));
		}
		Collections.sort(tupleList, new Comparator<Tuple<K, Integer>>() {
			@Override
			public int compare(Tuple<K, Integer> o1, Tuple<K, Integer> o2) {
				// desc reverses the subtraction: counts a=3, b=1 give [a, b] for DESC and [b, a]
				// for ASC.
				if (desc) {
					return o2.getVal2() - o1.getVal2();
				} else {
					return o1.getVal2() - o2.getVal2();
				}
			}
		});
		for (Tuple<K, Integer> tuple : tupleList) {
			result.add(tuple.getVal1());
		}

		return result;
	}

	public static <K> void addObjectToCountMapTree(Map<K, Integer> map, K key,
			int diff) {
		// A missing key starts at diff, and a negative diff decrements; two calls with diff 1
		// leave the count at 2.
		if (map.containsKey(key)) {
			int current = map.get(key);
			map.put(key, current + diff);
		} else {
			map.put(key, diff);
		}
	}

	public static <K> void addObjectToCountMapTree(Map<K, Integer> map, K key) {
		addObjectToCountMapTree(map, key, 1);
	}

	public static <K, Vk, Vp> void addObjectToMappedMapTree(
			Map<K, Map<Vk, Vp>> map, K key, Vk valueKey, Vp valueValue,
			boolean concurrent) {
		// A null map or key makes the call do nothing.
		if (map == null || key == null) {
			return;
		}
		// An existing inner map is reused whatever its type; the concurrent flag only picks the
		// type of an inner map created here.
		if (map.containsKey(key)) {
			Map<Vk, Vp> vv = map.get(key);
			vv.put(valueKey, valueValue);
		} else {
			Map<Vk, Vp> vv = concurrent ? new ConcurrentHashMap<Vk, Vp>()
					: new HashMap<Vk, Vp>();
			vv.put(valueKey, valueValue);
			map.put(key, vv);
		}
	}

	public static <K, Vk, Vp> void addObjectToMappedMapTree(
			Map<K, Map<Vk, Vp>> map, K key, Vk valueKey, Vp valueValue) {
		addObjectToMappedMapTree(map, key, valueKey, valueValue, false);
	}

	public static <K, V> void addObjectToUniqueListedMapTree(
			Map<K, List<V>> map, K key, V value) {
		if (map == null || key == null) {
			return;
		}
		// An existing list is appended to as it is; only a list created here is a UniqueList.
		if (map.containsKey(key)) {
			List<V> lvalue = map.get(key);
			lvalue.add(value);
		} else {
			List<V> lvalue = new UniqueList<V>();
			lvalue.add(value);
			map.put(key, lvalue);
		}
	}

	public static <K, V> void addObjectToListedMapTree(Map<K, List<V>> map,
			K key, V value) {
		if (map == null || key == null) {
			return;
		}
		if (map.containsKey(key)) {
			List<V> lvalue = map.get(key);
			lvalue.add(value);
		} else {
			// A key seen for the first time gets a LinkedList.
			List<V> lvalue = new LinkedList<V>();
			lvalue.add(value);
			map.put(key, lvalue);
		}
	}

	public static <K, V> void addObjectToListedMapTree(Map<K, List<V>> map,
			K key, V value, ListBuilder<V> builder) {
		if (map == null || key == null) {
			return;
		}
		if (map.containsKey(key)) {
			List<V> lvalue = map.get(key);
			lvalue.add(value);
		} else {
			// builder is only called for a key not yet in the map.
			List<V> lvalue = builder.buildList();
			lvalue.add(value);
			map.put(key, lvalue);
		}
	}

	public static <Tp> List<Tp> keyList(Map<Tp, ?> map) {
		// The keys are copied, so later changes to the map do not alter the returned list.
		List<Tp> keyList = new LinkedList<Tp>();
		keyList.addAll(map.keySet());
		return keyList;
	}

	/**
	 * One mapper is shared by every toJSONString call.
	 */
	private static final ObjectMapper mapper = OTHERObjectMapperUtils.newObjectMapper();

	public static String toJSONString(Map<String,?> map) {
		try {
			return mapper.writeValueAsString(map);
		} catch (IOException ex) {
			// A serialization failure returns OTHERStringPool.BLANK_JSON instead of throwing.
			return OTHERStringPool.BLANK_JSON;
		}
	}

	// Parses the "{k1=v1, k2=v2}" form produced by toString(Map).
	public static <Vp> Map<String, Vp> fromString(String mapstr,
			Class<Vp> clzv) {
		Map<String, Vp> map = new HashMap<String, Vp>();
		if (OTHERStringUtils.isNotEmpty(mapstr)) {
			String text = mapstr.trim();
			// Text that is not wrapped in braces after trimming yields an empty map.
			if (OTHERStringUtils.isNotEmpty(text)
					&& text.startsWith("{") && text.endsWith("}")) {
				text = text.substring(1, text.length() - 1);
				// The split is on a ", " that a key and '=' follow, so a value may hold ", ".
				// For example, "{a=1, b=}" with Integer gives a=1 and b=null.
				String[] splitedArray = text.isEmpty() ? new String[0] : text.split(", (?=[^,=]*=)");
				for (String s : splitedArray) {
					int indexOfEqual = s.indexOf('=');
					// An entry ending in '=' maps its key to null instead of converting empty
					// text.
					if (indexOfEqual == s.length() - 1) {
						map.put(s.substring(0, s.length() - 1), null);
					} else {
						// ConvertUtils from Commons BeanUtils converts the value text to clzv; the
						// cast to Vp is unchecked.
						map.put(s.substring(0, indexOfEqual),
								(Vp) ConvertUtils.convert(
										s.substring(indexOfEqual + 1), clzv));
					}
				}
			}
		}
		return map;
	}

	public static <Vp> String toString(Map<String, Vp> map) {
		// A null or empty map is written as "{}".
		if (map != null && !map.isEmpty()) {
			OTHERStringBuilder sb = new OTHERStringBuilder(
					map.size() * 4 + 1);
			sb.append("{");
			for (Map.Entry<String, Vp> entry : map.entrySet()) {
				// Entries with an empty key are left out of the text.
				if (OTHERStringUtils.isEmpty(entry.getKey())) {
					continue;
				}
				sb.append(entry.getKey());
				sb.append("=");
				Object value = entry.getValue();
				if (value != null) {
					// Array and List values are joined with "," and wrapped in brackets, giving
					// for example k=[x,y]; a null value writes nothing after '='.
					if (value instanceof String[]) {
						String valueString = OTHERStringUtils.merge(
								(String[]) value, ",");
						sb.append("[".concat(valueString).concat("]"));
					} else if (value instanceof List) {
						String valueString = OTHERStringUtils.merge(
								(List) value, ",");
						sb.append("[".concat(valueString).concat("]"));
					} else {
						sb.append(value.toString());
					}
				}
				// Each written entry is followed by ", " before the closing brace is placed.
				sb.append(", ");
			}
			sb.setStringAt("}", sb.index() - 1);
			return sb.toString();
		} else {
			return "{}";
		}
	}

	public static Map<String, String> readXmlMapDocument(Element xmlDoc,
			String rootEntrySelector) throws Exception {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// rootEntrySelector is evaluated as a dom4j XPath against xmlDoc, and each selected
			// element is one map entry.
			List<Element> mapEntryList = (List<Element>) xmlDoc
					.selectNodes(rootEntrySelector);
			for (Element mapEntryNode : mapEntryList) {
				String key = null;
				String value = null;
				// The key is the text of a child key element, falling back to a key attribute when
				// that child is absent or its text is empty.
				if (mapEntryNode.selectSingleNode("key") == null) {
					key = mapEntryNode.attributeValue("key");
				} else {
					key = mapEntryNode.selectSingleNode("key").getText();
					if (OTHERStringUtils.isEmpty(key)) {
						key = mapEntryNode.attributeValue("key");
					}
				}
				// Entries with no key at all are skipped.
				if (OTHERStringUtils.isEmpty(key)) {
					continue;
				}
				// The value is found the same way, and a missing value becomes "" so no null is
				// stored; a repeated key keeps the later value.
				if (mapEntryNode.selectSingleNode("value") == null) {
					value = mapEntryNode.attributeValue("value");
				} else {
					value = mapEntryNode.selectSingleNode("value").getText();
					if (OTHERStringUtils.isEmpty(value)) {
						value = mapEntryNode.attributeValue("value");
					}
				}
				if(OTHERStringUtils.isEmpty(value)){
					value = "";
				}
				map.put(key, value);
			}
			return map;
		} catch (Exception ex) {
			// Exceptions are rethrown unchanged.
			throw ex;
		}
	}

	public static Map<String, String> readXmlMapFile(File xml,
			String rootEntrySelector) throws Exception {
		try {
			SAXReader saxReader = new SAXReader();
			// External general and parameter entities are turned off before read, so entity
			// references to outside resources are not fetched while parsing.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmlDoc = saxReader.read(xml);
			// Entries are selected relative to the document's root element.
			return readXmlMapDocument(xmlDoc.getRootElement(),
					rootEntrySelector);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static Map<String, String> readXmlMapStream(InputStream xml,
			String rootEntrySelector) throws Exception {
		try {
			// Same parser settings as readXmlMapFile; only the input source differs.
			SAXReader saxReader = new SAXReader();
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document xmlDoc = saxReader.read(xml);
			return readXmlMapDocument(xmlDoc.getRootElement(),
					rootEntrySelector);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public static List<String> toMappedTags(Map<String,?> map) {
		return toMappedTags(map, false);
	}

	/**
	 * Each entry becomes "key=value" with the value trimmed; {a=" x ", b=null} gives ["a=x",
	 * "b="], and with withoutEmpty true only ["a=x"].
	 */
	public static List<String> toMappedTags(Map<String,?> map, boolean withoutEmpty) {
		List<String> ms = new ArrayList<String>();
		for (Map.Entry<String, ?> me : map.entrySet()) {
			// A null value gives "key=" unless withoutEmpty drops it.
			if (me.getValue() == null) {
				if(!withoutEmpty){
					ms.add(me.getKey() + "=" + "");
				}
				continue;
			}
			String valueString = me.getValue().toString().trim();
			if (!withoutEmpty) {
				ms.add(me.getKey() + "=" +  valueString);
			} else if(OTHERStringUtils.isNotEmpty(valueString)){
				ms.add(me.getKey() + "=" +  valueString);
			} 
		}
		return ms;
	}

}
