/*
 * Encrypts MyBatis statement parameters before they are written and decrypts results after they
 * are read, handing all AES work to the injected AesService. saveDataEncrypt and getDataDecrypt
 * choose a path by the runtime type of the value. Maps go through doParam. Lists, arrays and plain
 * objects have their EncryptField-annotated String fields rewritten in place. A bare String is
 * processed and then written back into the intercepted call's arguments. For map and String
 * parameters, the statement id is split into a class and a method name, and reflection on that
 * method's parameter annotations decides which values are transformed; the strings "EN" and "DE"
 * select the direction throughout.
 */
package org.nortatec.mybatis.extensions.encrypt;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.plugin.Invocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.nortatec.model.annotations.EncryptField;

@Component
public class EncryptManager {

    private static final Logger log = LoggerFactory.getLogger(EncryptManager.class);

    /**
     * Performs every string and field transformation; no branch below changes data without going
     * through it.
     */
    @Autowired
    private AesService aesService;

    /**
     * 是否为基本类型.
     *
     * @param object
     * @return true：是;false：不是
     */
    public static boolean isWrappedType(Object object) {
        // Boxed numbers, Boolean, Character and Date are reported as simple values so callers
        // leave them untouched; a null argument would throw, which is why both callers test for
        // null first.
        return (object.getClass().isPrimitive()
                || object instanceof Long
                || object instanceof Boolean
                || object instanceof Character
                || object instanceof Byte
                || object instanceof Short
                || object instanceof Integer
                || object instanceof Double
                || object instanceof Float
                || object instanceof Date);
    }

    /**
     * Encrypts the parameter of a write according to its runtime type, where id is the statement
     * id in "package.Class.method" form and is used only for Map and String parameters; every path
     * returns null, since all changes happen in place or in the invocation arguments.
     */
    public String saveDataEncrypt(Invocation invocation, String id, Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            doParam("EN", id, map);
        } else if (obj instanceof List) {
            // Elements of a list are entities whose annotated fields are encrypted in place, so
            // the list itself need not be replaced.
            List li = (List) obj;
            aesService.encryptFields(li.toArray(new Object[li.size()]));
        } else if (isWrappedType(obj)) {
            // 基本类型不处理
        } else if (obj instanceof String) {
            // A String cannot be changed in place, so the processed copy replaces the second
            // intercepted argument, the slot holding the statement parameter, and the call
            // proceeds with it.
            String s = doParamString("EN", id, obj);
            Object[] args = invocation.getArgs();
            args[1] = s;
        } else {
            // Any other object is treated as a single entity.
            aesService.encryptFields(new Object[]{obj});
        }
        return null;
    }

    /**
     * Mirrors saveDataEncrypt for reads with "DE", adding a branch for Object[] results; entity
     * fields are decrypted in place.
     */
    public void getDataDecrypt(Invocation invocation, String id, Object obj) {
        if (obj == null) {
            return;
        }

        if (obj instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) obj;
            doParam("DE", id, map);
        } else if (obj instanceof List) {
            List li = (List) obj;
            warpperDE(li.toArray(new Object[li.size()]));
        } else if (obj instanceof Object[]) {
            warpperDE((Object[]) obj);
        } else if (isWrappedType(obj)) {
            // 基本类型不处理
        } else if (obj instanceof String) {
            String s = doParamString("DE", id, obj);
            Object[] args = invocation.getArgs();
            args[1] = s;
        } else {
            warpperDE(new Object[]{obj});
        }
    }

    /**
     * 处理map类型的参数.
     *
     * @param id
     * @param map
     */
    private void doParam(String doAction, String id, Map<String, Object> map) {
        // Map parameters come in two shapes: wrapper maps whose "list" holds entities or whose
        // "et" holds one entity, handled in this loop, and named-parameter maps, passed to
        // doParamAndEncryptField only when neither entity shape was found.
        if (id == null || map == null) {
            return;
        }

        // Set once an entity was processed, which suppresses the annotated-parameter pass at the
        // end.
        boolean flag = false;
        for (Iterator<String> keyIterator = map.keySet().iterator(); keyIterator.hasNext(); ) {
            String key = keyIterator.next();
            Object jo = map.get(key);
            // A list whose first element is a String holds plain values, not entities, so it is
            // left for the parameter-annotation pass; an empty list does not set the flag.
            if ("list".equals(key) && jo != null && jo instanceof List) {
                List li = (List) jo;
                if (li.size() > 0) {
                    if (li.get(0) instanceof String) {
                        continue;
                    }
                    flag = true;
                }

                // The elements are copied to an array, processed, and stored back under the same
                // key; replacing the value of an existing key adds no key, so the key iterator is
                // not invalidated.
                Object[] objs = new Object[li.size()];
                for (int i = 0; i < li.size(); i++) {
                    objs[i] = li.get(i);
                }
                if ("EN".equals(doAction)) {
                    aesService.encryptFields(objs);
                } else if ("DE".equals(doAction)) {
                    warpperDE(objs);
                }
                map.put(key, Arrays.asList(objs));
            } else if ("et".equals(key) && jo != null) {
                flag = true;
                if ("EN".equals(doAction)) {
                    aesService.encryptFields(new Object[]{jo});
                } else if ("DE".equals(doAction)) {
                    warpperDE(new Object[]{jo});
                }
                continue;
            }
        }

        if (flag) {
            return;
        }

        // Only reached for maps without entities, where encryption is driven by annotations on the
        // mapper method's parameters.
        this.doParamAndEncryptField(doAction, id, map);
    }

    /**
     * 处理mapper类型的参数.
     */
    private void doParamAndEncryptField(String doAction, String id, Map<String, Object> map) {
        // For id "a.b.UserMapper.findByPhone" the class is "a.b.UserMapper" and the method
        // "findByPhone"; an id without a dot makes lastIndexOf return -1 and substring throw.
        String className = id.substring(0, id.lastIndexOf("."));
        String classMethodName = id.substring(id.lastIndexOf(".") + 1, id.length());
        try {
            Class clazz = Class.forName(className);
            Method[] methods = clazz.getDeclaredMethods();
            // Every declared overload with the matching name is scanned, so an annotation on any
            // of them applies.
            for (Method method : methods) {
                if (method.getName().equals(classMethodName)) {
                    Parameter[] parameters = method.getParameters();
                    for (int i = 0; i < parameters.length; i++) {
                        Parameter p = parameters[i];
                        EncryptField encryptField = p.getAnnotation(EncryptField.class);
                        Param param = p.getAnnotation(Param.class);
                        if (encryptField != null) {
                            Set<String> set = map.keySet();
                            // A "param1" key marks MyBatis's generic parameter names, so the value
                            // of the parameter at index i is under "param" + (i + 1), e.g.
                            // "param3" for index 2.
                            if (set.contains("param1")) {
                                Object obj = map.get("param" + (i + 1));
                                if (obj != null) {
                                    if (obj instanceof String) {
                                        String[] li = action(doAction, new String[]{obj
                                                .toString()});
                                        map.put("param" + (i + 1), li[0]);
                                        // The @Param name is a second key for the same argument,
                                        // so it is updated too, or the SQL would still read the
                                        // old value under that name.
                                        if (param != null) {
                                            map.put(param.value(), li[0]);
                                        }
                                    } else if (obj instanceof List) {
                                        //是一个集合的情况
                                        List<String> lis = (List<String>) obj;
                                        String[] s = action(doAction, lis.toArray(new String[lis.size()]));
                                        List<String> list = Arrays.asList(s);
                                        map.put("param" + (i + 1), list);
                                        if (param != null) {
                                            map.put(param.value(), list);
                                        }
                                    } else if (obj instanceof String[]) {
                                        String[] li = (String[]) obj;
                                        String[] s = action(doAction, li);
                                        map.put("param" + (i + 1), s);
                                        if (param != null) {
                                            map.put(param.value(), s);
                                        }
                                    }
                                }
                            } else if (set.contains("array")) {
                                String[] arrs = (String[]) map.get("array");
                                String[] li = action(doAction, arrs);
                                map.put("array", li);

                                if (param != null) {
                                    map.put(param.value(), arrs);
                                }
                            } else if (set.contains("list")) {
                                List<String> lis = (List<String>) map.get("list");
                                String[] li = action(doAction, lis.toArray(new
                                        String[lis.size()]));
                                List<String> list = Arrays.asList(li);
                                map.put("list", li);
                                // MyBatis also exposes a collection argument as "collection", so
                                // that key receives the processed list too.
                                map.put("collection", list);

                                if (param != null) {
                                    map.put(param.value(), list);
                                }
                            }

                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unresolvable class leaves the map as it was.
            e.printStackTrace();
        }
    }

    /**
     * 处理String类型的参数.
     *
     * @param id
     * @param obj
     */
    private String doParamString(String doAction, String id, Object obj) {
        // Returns null for a null id or value; otherwise the value is transformed once per
        // annotated parameter of the named method, and comes back unchanged when none is
        // annotated.
        if (id == null || obj == null) {
            return null;
        }

        String className = id.substring(0, id.lastIndexOf("."));
        String classMethodName = id.substring(id.lastIndexOf(".") + 1, id.length());
        try {
            Class clazz = Class.forName(className);
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals(classMethodName)) {
                    Parameter[] parameters = method.getParameters();
                    for (int i = 0; i < parameters.length; i++) {
                        Parameter p = parameters[i];
                        EncryptField encryptField = p.getAnnotation(EncryptField.class);
                        if (encryptField != null) {
                            // A second annotated parameter sees an already prefixed value when
                            // encrypting, or a prefix-free one when decrypting, so AesService
                            // returns it unchanged instead of transforming it twice.
                            String[] s = action(doAction, new String[]{obj.toString()});
                            obj = s[0];
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * 调用加密解密方法.
     *
     * @param strs 被处理的字符串
     */
    private String[] action(String doAction, String[] strs) {
        // Any action other than "DE" or "EN" returns the input array itself.
        String[] st = strs;
        if ("DE".equals(doAction)) {
            st = aesService.decrypt(strs);
        } else if ("EN".equals(doAction)) {
            st = aesService.encrypt(strs);
        }
        return st;
    }

    /**
     * 解密加密的字段.
     *
     * @param objects 被处理的对象
     * @return
     */
    private Object[] warpperDE(Object[] objects) {
        // Fields are modified on the given objects; the returned array is the same one passed in.
        return aesService.decryptFields(objects);
    }
}
