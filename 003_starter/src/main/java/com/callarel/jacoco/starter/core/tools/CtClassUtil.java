/*
 * Searches Javassist class hierarchies: existSuperClass follows the superclass chain and
 * existInterface recurses through declared interfaces, comparing names after turning slashes into
 * dots so internal and dotted forms both match. A lookup failure, such as a type missing from the
 * pool, ends the search with false instead of throwing.
 */
package com.callarel.jacoco.starter.core.tools;

import javassist.CtClass;

public class CtClassUtil {

    public static boolean existSuperClass(CtClass ctClass, String superClassName) {
        if (ctClass == null) {
            return false;
        }
        if (ctClass.getName().replace("/", ".").equals(superClassName.replace("/", "."))) {
            return true;
        }

        CtClass superClass;
        try {
            superClass = ctClass.getSuperclass();
        } catch (Exception e) {
            return false;
        }
        return existSuperClass(superClass, superClassName);
    }

    public static boolean existInterface(CtClass ctClass, String interfaceClassName) {
        if (ctClass == null) {
            return false;
        }
        // Only an interface can match by name here; a class is matched through the interfaces it
        // declares, and each of those through its own super-interfaces.
        if (ctClass.isInterface() && ctClass.getName().replace("/", ".")
                .equals(interfaceClassName.replace("/", "."))) {
            return true;
        }

        CtClass[] interfaces;
        try {
            interfaces = ctClass.getInterfaces();
            if (interfaces == null) {
                return false;
            }

            for (CtClass item : interfaces) {
                if (existInterface(item, interfaceClassName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
