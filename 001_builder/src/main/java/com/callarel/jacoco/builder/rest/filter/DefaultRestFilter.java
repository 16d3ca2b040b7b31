/*
 * Provides the shared base for REST filters, reading class metadata through a Javassist ClassPool
 * rather than loading classes. Concrete subclasses call the protected helpers to list a class's
 * declared fields and methods, to collect class, method and parameter annotations, to read
 * parameter names from debug info and to read annotation member values. initRestBean then records
 * the class, method, first line and descriptor of a method. Every annotation list puts
 * class-retention (invisible) annotations before runtime-visible ones. The RestFilter callbacks
 * for non-class files and the project name are no-ops that subclasses may override.
 */
package com.callarel.jacoco.builder.rest.filter;

import com.callarel.jacoco.builder.core.annont.RestScan;
import com.callarel.jacoco.builder.rest.RestFilter;
import com.callarel.jacoco.builder.rest.bean.BeanAnnotation;
import com.callarel.jacoco.builder.rest.bean.BeanField;
import com.callarel.jacoco.builder.rest.bean.BeanMethod;
import com.callarel.jacoco.builder.rest.bean.BeanParam;
import com.callarel.jacoco.builder.rest.bean.RestBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.Descriptor;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

public abstract class DefaultRestFilter implements RestFilter {

    /**
     * Pool handed in by the constructor and shared with subclasses; every CtClass lookup in this
     * class goes through it.
     */
    protected ClassPool classPool;

    @Override
    public String getName() {
        // The concrete subclass must carry @RestScan with runtime retention; otherwise
        // getAnnotation returns null and reading value throws NullPointerException.
        RestScan restScan = this.getClass().getAnnotation(RestScan.class);
        return restScan.value();
    }

    /**
     * Membership is by exact class name, arrays by their element's. Primitives are matched by their
     * bare names, such as "int", which is how CtClass names them.
     */
    private static final List<String> basicClassNames = Arrays.asList(
            String.class.getName(),
            int.class.getName(),
            Integer.class.getName(),
            Double.class.getName(),
            double.class.getName(),
            Float.class.getName(),
            float.class.getName(),
            Long.class.getName(),
            long.class.getName(),
            Byte.class.getName(),
            byte.class.getName(),
            Boolean.class.getName(),
            boolean.class.getName(),
            Character.class.getName(),
            char.class.getName(),
            Short.class.getName(),
            short.class.getName()
    );


    public DefaultRestFilter(ClassPool classPool) {
        this.classPool = classPool;
    }


    /**
     * Turns any lookup failure, such as a class missing from the pool, into a null result instead
     * of an exception.
     */
    private CtClass getCtClass(String className) {
        try {
            return classPool.get(className);
        } catch (Exception e) {
            return null;
        }
    }

    protected List<BeanField> getFields(CtClass ctClass) {
        List<BeanField> beanFields = new ArrayList<>();
        loadCtFields(ctClass ,beanFields);
        return beanFields;
    }

    /**
     * Only fields declared by this class are listed, not inherited ones. Duplicates are skipped
     * through List.contains, which relies on BeanField's equals; the id is the CtField's toString
     * form.
     */
    private void loadCtFields(CtClass ctClass, List<BeanField> beanFields) {
        CtField[] fields = ctClass.getDeclaredFields();
        if (fields == null) return;
        for (CtField ctField : fields) {
            BeanField beanField = new BeanField();
            beanField.setId(ctField.toString());
            beanField.setField(ctField);
            if(!beanFields.contains(beanField)){
                beanFields.add(beanField);
            }
        }
    }

    /**
     * Gives an empty list when the class file has neither annotation attribute; otherwise
     * invisible annotations come first, then visible ones, each in class-file order.
     */
    protected List<BeanAnnotation> getClassAnnotations(CtClass ctClass) throws Exception {
        List<BeanAnnotation> result = new ArrayList<>();
        ClassFile ccFile = ctClass.getClassFile2();
        AnnotationsAttribute invisibleAttribute = (AnnotationsAttribute) ccFile.getAttribute(AnnotationsAttribute.invisibleTag);
        AnnotationsAttribute visibleAttribute = (AnnotationsAttribute) ccFile.getAttribute(AnnotationsAttribute.visibleTag);
        // A null list marks an absent attribute so that the merge step below skips it.
        List<BeanAnnotation> invisibleAnnotations = invisibleAttribute == null ? null : new ArrayList<>();
        List<BeanAnnotation> visibleAnnotations = visibleAttribute == null ? null : new ArrayList<>();
        if (invisibleAnnotations != null) {
            for (Annotation annotation :
                    invisibleAttribute.getAnnotations()) {
                invisibleAnnotations.add(toBeanAnnotation(annotation));
            }
        }
        if (visibleAnnotations != null) {
            for (Annotation annotation :
                    visibleAttribute.getAnnotations()) {
                visibleAnnotations.add(toBeanAnnotation(annotation));
            }
        }
        if (invisibleAnnotations != null) {
            result.addAll(invisibleAnnotations);
        }
        if (visibleAnnotations != null) {
            result.addAll(visibleAnnotations);
        }
        return result;
    }

    /**
     * Same merge as for classes, applied to a method or constructor's MethodInfo.
     */
    protected List<BeanAnnotation> getMethodAnnotations(CtBehavior ctBehavior) throws Exception {
        List<BeanAnnotation> result = new ArrayList<>();
        MethodInfo methodInfo = ctBehavior.getMethodInfo2();
        AnnotationsAttribute invisibleAttribute = (AnnotationsAttribute) methodInfo.getAttribute(AnnotationsAttribute.invisibleTag);
        AnnotationsAttribute visibleAttribute = (AnnotationsAttribute) methodInfo.getAttribute(AnnotationsAttribute.visibleTag);
        List<BeanAnnotation> invisibleAnnotations = invisibleAttribute == null ? null : new ArrayList<>();
        List<BeanAnnotation> visibleAnnotations = visibleAttribute == null ? null : new ArrayList<>();
        if (invisibleAnnotations != null) {
            for (Annotation annotation :
                    invisibleAttribute.getAnnotations()) {
                invisibleAnnotations.add(toBeanAnnotation(annotation));
            }
        }
        if (visibleAnnotations != null) {
            for (Annotation annotation :
                    visibleAttribute.getAnnotations()) {
                visibleAnnotations.add(toBeanAnnotation(annotation));
            }
        }
        if (invisibleAnnotations != null) {
            result.addAll(invisibleAnnotations);
        }
        if (visibleAnnotations != null) {
            result.addAll(visibleAnnotations);
        }
        return result;
    }

    /**
     * Returns one list per parameter, with invisible annotations before visible ones. Any
     * exception yields null rather than a thrown error.
     */
    protected List<List<BeanAnnotation>> getParameterAnnotations(CtBehavior ctBehavior) {
        try {
            MethodInfo methodInfo = ctBehavior.getMethodInfo2();
            ParameterAnnotationsAttribute invisibleAttribute = (ParameterAnnotationsAttribute) methodInfo.getAttribute(ParameterAnnotationsAttribute.invisibleTag);
            ParameterAnnotationsAttribute visibleAttribute = (ParameterAnnotationsAttribute) methodInfo.getAttribute(ParameterAnnotationsAttribute.visibleTag);
            // The parameter count comes from the invisible attribute if present, else from the
            // visible one, else from the descriptor. For example, (Ljava/lang/String;I)V with no
            // parameter annotations gives 2 and so two empty lists.
            int numParameters;
            if (invisibleAttribute != null) {
                numParameters = invisibleAttribute.numParameters();
            } else {
                if (visibleAttribute != null) {
                    numParameters = visibleAttribute.numParameters();
                } else {
                    numParameters = Descriptor.numOfParameters(ctBehavior.getMethodInfo2().getDescriptor());
                }
            }
            // Raw-typed list sized to the count; each pass adds row i first so that result.get(i)
            // below refers to this parameter.
            List<List<BeanAnnotation>> result = new ArrayList(numParameters);
            for (int i = 0; i < numParameters; i++) {
                result.add(new ArrayList<>());
                List<BeanAnnotation> invisibleAnnotations = invisibleAttribute == null ? null : new ArrayList<>();
                List<BeanAnnotation> visibleAnnotations = visibleAttribute == null ? null : new ArrayList<>();
                if (invisibleAnnotations != null) {
                    for (Annotation annotation :
                            invisibleAttribute.getAnnotations()[i]) {
                        invisibleAnnotations.add(toBeanAnnotation(annotation));
                    }
                }
                if (visibleAnnotations != null) {
                    for (Annotation annotation :
                            visibleAttribute.getAnnotations()[i]) {
                        visibleAnnotations.add(toBeanAnnotation(annotation));
                    }
                }
                if (invisibleAnnotations != null) {
                    result.get(i).addAll(invisibleAnnotations);
                }
                if (visibleAnnotations != null) {
                    result.get(i).addAll(visibleAnnotations);
                }
            }
            return result;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * The name is the annotation type's fully qualified name, and the Javassist annotation is kept
     * for reading member values later. Null input gives null.
     */
    private BeanAnnotation toBeanAnnotation(Annotation annotation) {
        if (annotation == null) return null;
        BeanAnnotation beanAnnotation = new BeanAnnotation();
        beanAnnotation.setName(annotation.getTypeName());
        beanAnnotation.setAnnotation(annotation);
        return beanAnnotation;
    }

    /**
     * Appends to the caller's list in class-file order; a null attribute or a null annotation
     * array leaves the list unchanged.
     */
    private void loadClassOrMethodAnnotations(AnnotationsAttribute annotationAttr, List<BeanAnnotation> annotations) {
        if (annotationAttr == null) return;
        Annotation[] classAnnotations = annotationAttr.getAnnotations();
        if (classAnnotations == null) return;
        for (Annotation annont : classAnnotations) {
            BeanAnnotation annotation = new BeanAnnotation();
            annotation.setName(annont.getTypeName());
            annotation.setAnnotation(annont);
            annotations.add(annotation);
        }
    }

    protected List<BeanMethod> getMethods(CtClass ctClass) {
        List<BeanMethod> methods = new ArrayList<>();
        loadCtMethods(ctClass, methods);
        return methods;
    }


    /**
     * getDeclaredMethods covers only methods declared in this class, not constructors or inherited
     * methods. Duplicates are dropped through BeanMethod's equals, with the CtMethod's toString
     * form as the id.
     */
    private void loadCtMethods(CtClass ctClass, List<BeanMethod> methods) {
        CtMethod[] ctMethods = ctClass.getDeclaredMethods();
        if (ctMethods == null) return;
        for (CtMethod ctMethod : ctMethods) {
            BeanMethod beanMethod = new BeanMethod();
            beanMethod.setId(ctMethod.toString());
            beanMethod.setMethod(ctMethod);
            if(!methods.contains(beanMethod)){
                methods.add(beanMethod);
            }
        }
    }

    /**
     * Returns null when the member is not written in the class file, which includes members left
     * at their default. A member that is not a string throws ClassCastException from the cast.
     */
    protected String getAnnotationString(String name, Annotation annotation) {
        MemberValue memberValue = annotation.getMemberValue(name);
        if (memberValue == null) return null;
        return ((StringMemberValue) memberValue).getValue();
    }

    protected List<String> getAnnotationStringArray(String name, Annotation annotation) {
        return getAnnotationArray(name, annotation, memberValue -> ((StringMemberValue) memberValue).getValue());
    }

    /**
     * Gives an empty list when the member is absent or not an array; otherwise each element is
     * mapped through the handler in order. For example, paths={"a","b"} read through
     * getAnnotationStringArray("paths", ...) yields ["a", "b"].
     */
    protected <T> List<T> getAnnotationArray(String name, Annotation annotation, MemberValueHandler<T> memberValueHandler) {
        List<T> result = new ArrayList<>();
        MemberValue memberValue = annotation.getMemberValue(name);
        if (memberValue == null) return result;
        if (memberValue instanceof ArrayMemberValue) {
            ArrayMemberValue arrayMemberValue = (ArrayMemberValue) memberValue;
            MemberValue[] values = arrayMemberValue.getValue();
            if(values != null){
                for (MemberValue value : values) {
                    result.add(memberValueHandler.handle(value));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the member is not written in the class file; otherwise hands the raw value
     * to the handler without checking its kind.
     */
    protected <T> T getAnnotationValue(String name, Annotation annotation, MemberValueHandler<T> memberValueHandler){
        MemberValue memberValue = annotation.getMemberValue(name);
        if(memberValue == null) return null;
        return memberValueHandler.handle(memberValue);
    }

    /**
     * Converts one raw Javassist member value into the caller's type; the string helpers pass a
     * lambda that casts to StringMemberValue.
     */
    public interface MemberValueHandler<T>{
        T handle(MemberValue memberValue);
    }

    /**
     * Default no-op hooks, so subclasses override only the RestFilter callbacks they need.
     */
    @Override
    public void handleNotClassFile(File file) throws Exception{}

    @Override
    public void handleProjectName(String projectName){}

    /**
     * Returns an empty list when the class carries no LocalVariableTable. Any exception, including
     * one from a method without code or from a null annotation list, stops the loop and returns
     * the parameters collected so far.
     */
    protected List<BeanParam> getParams(CtMethod ctMethod) {
        List<BeanParam> result = new ArrayList<>();
        try {
            MethodInfo methodInfo = ctMethod.getMethodInfo2();
            CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
            LocalVariableAttribute variableAttribute = (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag);
            if (variableAttribute == null) return result;
            // Instance methods keep this at entry 0, so names start one entry later. For example,
            // an instance method foo(String a, int b) takes its names from entries 1 and 2.
            int pos = Modifier.isStatic(ctMethod.getModifiers()) ? 0 : 1;
            CtClass[] paramTypes = ctMethod.getParameterTypes();
            if(paramTypes == null || paramTypes.length == 0) return result;
            // Indexed in step with paramTypes, so entry i holds the annotations of parameter i.
            List<List<BeanAnnotation>> parameterAnnotations = getParameterAnnotations(ctMethod);
            for (int i = 0; i < paramTypes.length; i++) {
                BeanParam beanParam = new BeanParam();
                beanParam.setName(variableAttribute.variableName(i + pos));
                beanParam.setType(paramTypes[i]);
                beanParam.setAnnotations(parameterAnnotations.get(i));
                result.add(beanParam);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Strips every "[]" before the lookup, so "java.lang.String[][]" and "int[]" both count as
     * basic, while "java.util.List" does not.
     */
    protected boolean isBasicClass(CtClass ctClass){
        return basicClassNames.contains(ctClass.getName().replace("[]", ""));
    }

    /**
     * The method line is the source line mapped to bytecode offset 0, the method's first
     * executable line. The method description is its JVM descriptor, such as
     * (Ljava/lang/String;)V.
     */
    protected RestBean initRestBean(CtClass ctClass, CtMethod ctMethod) {
        RestBean restBean = new RestBean();
        restBean.setClassName(ctClass.getName());
        restBean.setMethodLine(ctMethod.getMethodInfo2().getLineNumber(0));
        restBean.setMethodName(ctMethod.getName());
        restBean.setMethodDesc(ctMethod.getSignature());
        return restBean;
    }

}
