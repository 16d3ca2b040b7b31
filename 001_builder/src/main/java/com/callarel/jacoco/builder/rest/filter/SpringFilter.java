/*
 * Turns Spring controller classes, read as bytecode through Javassist, into RestBean descriptions
 * of their endpoints. isRestClass accepts a class carrying one of the controller annotations, and
 * resolve then joins the class-level mapping paths with each method-level mapping's paths,
 * producing one RestBean per pair. For each bean it fills the URL, name, headers, HTTP methods,
 * parameters and a request type derived from those parameters. Parameters of non-basic types are
 * expanded recursively into their instance fields. The expanding set is shared across that
 * recursion and is empty again after every top-level call, because each add is paired with a
 * remove in a finally block.
 */
package com.callarel.jacoco.builder.rest.filter;

import com.callarel.bridge.tools.collection.CollUtil;
import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.builder.core.annont.RestScan;
import com.callarel.jacoco.builder.rest.bean.BeanAnnotation;
import com.callarel.jacoco.builder.rest.bean.BeanField;
import com.callarel.jacoco.builder.rest.bean.BeanMethod;
import com.callarel.jacoco.builder.rest.bean.BeanParam;
import com.callarel.jacoco.builder.rest.bean.RestBean;
import com.callarel.jacoco.builder.rest.bean.RestParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;

@RestScan("spring")
public class SpringFilter extends DefaultRestFilter {
    /**
     * Full names of the class annotations that make isRestClass return true.
     */
    private final static List<String> controllers = Arrays.asList(
            "org.springframework.web.bind.annotation.RestController",
            "org.springframework.stereotype.Controller");
    /**
     * Full names of the annotations treated as request mappings, on classes and on methods alike;
     * getAnnotationMethods derives a default HTTP method from the simple name of each one.
     */
    private final static List<String> mappings = Arrays.asList(
            "org.springframework.web.bind.annotation.RequestMapping",
            "org.springframework.web.bind.annotation.PostMapping",
            "org.springframework.web.bind.annotation.PatchMapping",
            "org.springframework.web.bind.annotation.DeleteMapping",
            "org.springframework.web.bind.annotation.GetMapping",
            "org.springframework.web.bind.annotation.PutMapping");

    /** 正在展开字段的类型，自引用的字段不再展开 */
    private final Set<String> expanding = new HashSet<>();

    public SpringFilter(ClassPool classPool) {
        super(classPool);
    }

    /**
     * True only when some class annotation's name is in controllers; a class with no annotations
     * returns false.
     */
    @Override
    public boolean isRestClass(CtClass ctClass) throws Exception {
        List<BeanAnnotation> annotations = getClassAnnotations(ctClass);
        if (CollUtil.isEmpty(annotations)) {
            return false;
        }
        for (BeanAnnotation annotation : annotations) {
            if (controllers.contains(annotation.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the first class annotation whose name is in mappings, in the order
     * getClassAnnotations lists them, or null when there is none.
     */
    private BeanAnnotation getMappingAnnotation(CtClass ctClass) throws Exception {
        List<BeanAnnotation> annotations = getClassAnnotations(ctClass);
        for (BeanAnnotation annotation : annotations) {
            if (mappings.contains(annotation.getName())) {
                return annotation;
            }
        }
        return null;
    }

    private boolean isMapping(BeanAnnotation beanAnnotation) {
        return mappings.contains(beanAnnotation.getName());
    }


    @Override
    public List<RestBean> resolve(CtClass ctClass) throws Exception {
        List<RestBean> restBeans = new ArrayList<>();
        BeanAnnotation mappingAnnotation = getMappingAnnotation(ctClass);
        List<String> parentPaths = new ArrayList<>();
        if (mappingAnnotation != null) {
            Annotation annotation = mappingAnnotation.getAnnotation();
            List<String> annotationValues = getAnnotationValues(annotation);
            if (CollUtil.isNotEmpty(annotationValues)) {
                parentPaths.addAll(annotationValues);
            }
        }

        // The empty placeholder keeps the inner loop running once for classes without a mapping
        // path; a blank parentPath takes the branch that uses the method path alone.
        if (CollUtil.isEmpty(parentPaths)) {
            parentPaths.add("");
        }

        // 获取类方法
        List<BeanMethod> methods = getMethods(ctClass);

        if (CollUtil.isNotEmpty(methods)) {
            for (BeanMethod beanMethod : methods) {
                CtMethod method = beanMethod.getMethod();
                List<BeanAnnotation> methodAnnotations = getMethodAnnotations(method);
                if (CollUtil.isEmpty(methodAnnotations)) {
                    continue;
                }
                for (BeanAnnotation beanAnnotation : methodAnnotations) {
                    if (!isMapping(beanAnnotation)) {
                        continue;
                    }
                    Annotation annotation = beanAnnotation.getAnnotation();
                    List<String> annotationValues = getAnnotationValues(annotation);
                    // A method mapping with no value or path stands for the class path itself, so
                    // "/" is used and later dropped when a parent path exists.
                    if (CollUtil.isEmpty(annotationValues)) {
                        annotationValues = new ArrayList<>();
                        annotationValues.add("/");
                    }
                    for (String path : annotationValues) {
                        for (String parentPath : parentPaths) {
                            // 初始化REST Bean
                            RestBean restBean = initRestBean(ctClass, method);
                            if (StrUtil.isBlank(parentPath)) {
                                restBean.setUrl(path);
                            } else {
                                // "/" is not appended, so the URL is the parent path without a
                                // trailing slash.
                                restBean.setUrl(parentPath + ("/".equals(path) ? "" : path));
                            }
                            // 获取方法名称
                            List<String> names = new ArrayList<>();
                            String annotationName = getAnnotationName(annotation);
                            if (StrUtil.isNotBlank(annotationName)) {
                                names.add(annotationName);
                            }
                            // 设置headers，names
                            restBean.setHeaders(getAnnotationStringArray("headers", annotation));

                            restBean.setNames(names);
                            // 获取请求方法
                            restBean.setRequestMethods(getAnnotationMethods(annotation));

                            // 方法参数
                            resolveParams(method, restBean);
                            // 是否含有使用文件参数
                            List<RestParam> requestParams = restBean.getRequestParams();
                            // Any GET among the request methods gives "params". Otherwise, with
                            // parameters present, the type starts as "x-www-form-urlencoded" and
                            // each body or file parameter overwrites it in order, so the last such
                            // parameter decides: a file followed by a body gives "raw". With no
                            // parameters and no GET, no request type is set here.
                            if (!isGetRequest(restBean)) {
                                // 如果含有参数信息
                                if (CollUtil.isNotEmpty(requestParams)) {
                                    restBean.setRequestType("x-www-form-urlencoded");
                                    for (RestParam restParam : requestParams) {
                                        if (restParam.isBody()) {
                                            restBean.setRequestType("raw");
                                        }
                                        if (restParam.isFile()) {
                                            restBean.setRequestType("form-data");
                                        }
                                    }
                                }
                            } else {
                                restBean.setRequestType("params");
                            }
                            restBeans.add(restBean);
                        }
                    }
                }
            }
        }
        return restBeans;
    }

    /**
     * True when any listed method equals "get" ignoring case, so a mapping that allows both GET
     * and POST counts as GET; an empty list, as for a plain RequestMapping, gives false.
     */
    private boolean isGetRequest(RestBean restBean) {
        List<String> requestMethods = restBean.getRequestMethods();
        if (CollUtil.isNotEmpty(requestMethods)) {
            for (String requestMethod : requestMethods) {
                if ("get".equalsIgnoreCase(requestMethod)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 解析请求参数
    private void resolveParams(CtMethod method, RestBean restBean) throws Exception {
        // Starts from a fresh list, so every bean in resolve gets its own parameters.
        restBean.setRequestParams(new ArrayList<>());
        List<BeanParam> beanParams = getParams(method);
        if (CollUtil.isNotEmpty(beanParams)) {
            for (BeanParam beanParam : beanParams) {
                if (isSkipParam(beanParam)) {
                    continue;
                }
                RestParam restParam = resolveRestParam(beanParam);
                // Params is null for basic types, files, and types already being expanded; those
                // are added as they are.
                if (restParam.getParams() != null) {
                    String type = restParam.getType();
                    if ("object".equals(type)) {
                        // An unannotated object parameter is flattened: its fields become
                        // top-level request parameters. An annotated one, such as a request body,
                        // stays a single parameter holding its fields as children. Array
                        // parameters are never flattened.
                        if (CollUtil.isEmpty(beanParam.getAnnotations())) {
                            restBean.getRequestParams().addAll(restParam.getParams());
                        } else {
                            restBean.getRequestParams().add(restParam);
                        }
                    } else {
                        restBean.getRequestParams().add(restParam);
                    }
                } else {
                    restBean.getRequestParams().add(restParam);
                }
            }
        }
    }

    /**
     * Builds the description of one parameter or field: name and flags from its annotations first,
     * then its type and any child fields.
     */
    private RestParam resolveRestParam(BeanParam beanParam) throws Exception {
        RestParam restParam = new RestParam();
        // 注解信息
        initRestParam(beanParam, restParam);
        // 是否是普通类型
        if (isBasicClass(beanParam.getType())) {
            // Basic types keep only the last segment of the class name, so "java.lang.String"
            // becomes "String". Arrays get " array" appended, so "java.lang.String[]" becomes
            // "String array".
            String[] split = beanParam.getType().getName().replace("[]", "").split("\\.");
            // The last segment after splitting on dots; for a type with no package the whole name
            // is kept.
            restParam.setType(split[split.length - 1]);
            if (beanParam.getType().isArray()) {
                restParam.setType(restParam.getType() + " array");
            }
        } else {
            // 填充对象类型
            fill(beanParam, restParam);
        }
        return restParam;
    }

    private boolean isFileBean(BeanParam beanParam) {
        // An array of files counts too: its name ends in "[]".
        return "org.springframework.web.multipart.MultipartFile".equals(beanParam.getType().getName().replace("[]", ""));
    }


    /**
     * File parameters get no child fields; an array of files is typed "file array".
     */
    private void fillFile(BeanParam beanParam, RestParam restParam) {
        restParam.setFile(true);

        if (beanParam.getType().isArray()) {
            restParam.setType("file array");
        } else {
            restParam.setType("file");
        }
    }

    /**
     * Types resolved here are "array" or "object" unless they are files.
     */
    private void fill(BeanParam beanParam, RestParam restParam) throws Exception {
        if (isFileBean(beanParam)) {
            fillFile(beanParam, restParam);
            return;
        }
        if (beanParam.getType().isArray()) {
            restParam.setType("array");
        } else {
            restParam.setType("object");
        }
        // Array and object parameters list the fields of their own type as children. A type that is
        // already being expanded, such as a field of its own class, lists them only once.
        String typeName = beanParam.getType().getName();
        // Set.add returns false when the type is already on the current expansion path; for a
        // class Node with a field next of type Node, next is typed "object" and gets no children.
        if (!expanding.add(typeName)) {
            return;
        }
        try {
            List<RestParam> restParams = resolveRestParams(beanParam.getType());
            restParam.setParams(restParams);
        } finally {
            expanding.remove(typeName);
        }
    }

    /**
     * The name defaults to the declared parameter name. RequestPart and RequestParam may replace
     * it with their value or name member, set required, and stop the loop. RequestBody clears the
     * name, marks the parameter as body and lets the loop go on. When none of these is present,
     * required is not set here.
     */
    private void initRestParam(BeanParam beanParam, RestParam restParam) {
        restParam.setName(beanParam.getName());
        List<BeanAnnotation> annotations = beanParam.getAnnotations();
        if (CollUtil.isNotEmpty(annotations)) {
            for (BeanAnnotation beanAnnotation : annotations) {
                if ("org.springframework.web.bind.annotation.RequestPart".equals(beanAnnotation.getName())) {
                    String value = getRequestAnnotationValue(beanAnnotation.getAnnotation());
                    if (StrUtil.isNotBlank(value)) {
                        restParam.setName(value);
                    }
                    restParam.setRequired(getRequestAnnotationRequired(beanAnnotation.getAnnotation()));
                    break;
                } else if ("org.springframework.web.bind.annotation.RequestParam".equals(beanAnnotation.getName())) {
                    String value = getRequestAnnotationValue(beanAnnotation.getAnnotation());
                    if (StrUtil.isNotBlank(value)) {
                        restParam.setName(value);
                    }
                    restParam.setRequired(getRequestAnnotationRequired(beanAnnotation.getAnnotation()));
                    break;
                } else if ("org.springframework.web.bind.annotation.RequestBody".equals(beanAnnotation.getName())) {
                    restParam.setName("");
                    restParam.setBody(true);
                }
            }
        }
    }

    /**
     * The member is read as a BooleanMemberValue through the base class helper.
     */
    private boolean getRequestAnnotationRequired(Annotation annotation) {
        Boolean required = getAnnotationValue("required", annotation,
                memberValue -> ((BooleanMemberValue) memberValue).getValue());
        // A missing required member reads as true, the framework's default.
        return required == null ? true : required.booleanValue();
    }

    /**
     * Reads value first and falls back to name when value is blank; the result can still be blank,
     * and callers then keep the default name.
     */
    private String getRequestAnnotationValue(Annotation annotation) {
        String value = getAnnotationString("value", annotation);
        if (StrUtil.isBlank(value)) {
            value = getAnnotationString("name", annotation);
        }
        return value;
    }

    /**
     * Lists the fields returned by getFields as child parameters, each resolved like a parameter
     * without annotations, so nested types expand in turn.
     */
    private List<RestParam> resolveRestParams(CtClass ctClass) throws Exception {
        List<RestParam> restParams = new ArrayList<>();
        List<BeanField> fields = getFields(ctClass);
        if (CollUtil.isNotEmpty(fields)) {
            for (BeanField beanField : fields) {
                CtField field = beanField.getField();
                int modifiers = field.getModifiers();
                // Static, native, final, strict, transient and volatile fields are left out of the
                // child list.
                if (Modifier.isStatic(modifiers) ||
                        Modifier.isNative(modifiers) ||
                        Modifier.isFinal(modifiers) ||
                        Modifier.isStrict(modifiers) ||
                        Modifier.isTransient(modifiers) ||
                        Modifier.isVolatile(modifiers)) {
                    continue;
                }
                BeanParam beanParam = new BeanParam();
                beanParam.setName(field.getName());
                beanParam.setType(field.getType());
                RestParam restParam = resolveRestParam(beanParam);
                restParams.add(restParam);
            }
        }
        return restParams;
    }

    /**
     * Servlet request and response parameters and PathVariable parameters are left out, so path
     * variables never appear among the request parameters.
     */
    private boolean isSkipParam(BeanParam beanParam) {
        CtClass type = beanParam.getType();
        String name = type.getName();
        if ("javax.servlet.http.HttpServletRequest".equals(name)) {
            return true;
        }
        if ("javax.servlet.http.HttpServletResponse".equals(name)) {
            return true;
        }
        List<BeanAnnotation> annotations = beanParam.getAnnotations();
        if (CollUtil.isNotEmpty(annotations)) {
            for (BeanAnnotation beanAnnotation : annotations) {
                String annotationName = beanAnnotation.getName();
                if (("org.springframework.web.bind.annotation.PathVariable".equals(annotationName))) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getAnnotationName(Annotation annotation) {
        return getAnnotationString("name", annotation);
    }

    /**
     * GetMapping gives "GET" from its simple name; RequestMapping gives "REQUEST", which is
     * dropped. Values of the method member are uppercased and added too, and the set removes
     * duplicates. The returned order follows the HashSet and is not fixed.
     */
    private List<String> getAnnotationMethods(Annotation annotation) {
        Set<String> values = new HashSet<>();
        String typeName = annotation.getTypeName();
        String[] split = typeName.split("\\.");
        String defaultMethod = split[split.length - 1].replace("Mapping", "").toUpperCase();
        if (!"REQUEST".equals(defaultMethod)) {
            values.add(defaultMethod);
        }
        List<String> methods = getAnnotationArray("method", annotation,
                memberValue -> ((EnumMemberValue) memberValue).getValue());
        for (String methodValue : methods) {
            if (StrUtil.isNotBlank(methodValue)) {
                values.add(methodValue.toUpperCase());
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * Returns the mapping's paths with blanks dropped and a leading slash added where missing, so
     * "users" becomes "/users".
     */
    private List<String> getAnnotationValues(Annotation annotation) {
        List<String> values = new ArrayList<>();
        List<String> rawValues = getAnnotationStringArray("value", annotation);
        // path is an alias of value and is read when value is not given.
        if (rawValues.isEmpty()) {
            rawValues = getAnnotationStringArray("path", annotation);
        }
        for (String value : rawValues) {
            if (StrUtil.isNotBlank(value)) {
                if (!value.startsWith("/")) {
                    value = "/" + value;
                }
                values.add(value);
            }
        }
        return values;
    }
}
