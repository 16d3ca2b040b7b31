/*
 * Receives intercepted method and constructor calls through equals, which is overridden to act as
 * a call channel. The caller passes an Object[] naming a plugin type and a packed argument array.
 * The handler registered under that type via addHandler is looked up. It is given the invoker and
 * its class first, then the reflected Method or Constructor with the call arguments. Handlers must
 * be added before calls arrive, and equals returns the identity result whatever the dispatch does.
 */
package com.callarel.jacoco.starter.core;

import com.callarel.bridge.tools.util.ReflectUtil;
import com.callarel.jacoco.starter.plugins.BasicInstrumentation;
import com.callarel.jacoco.starter.plugins.handle.ProbeHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javassist.runtime.Desc;

/** Hiiso的探针拓展 */
public class CallarelProbe {

  /** 动态访问属性的名字 */
  public static String probeName = "$callarelProbe";
  /** 按插桩类型注册的探针处理器 */
  private Map<String, ProbeHandler> handlers;

  public CallarelProbe() {
    handlers = new HashMap<>();
  }

  /**
   * Handlers are keyed by the instrumentation's type string, so registering a second handler for
   * the same type replaces the first.
   */
  public void addHandler(BasicInstrumentation instrumentation, ProbeHandler probeHandler) {
    handlers.put(instrumentation.getType(), probeHandler);
  }

  @Override
  public boolean equals(Object obj) {
    // A null argument carries no call and can never be equal, so it returns before any dispatch.
    if(obj == null){
      return false;
    }
    try {
      // Only Object[] arguments are treated as probe calls; any other object falls straight
      // through to the identity comparison at the end.
      if(obj instanceof Object[]){
        // Makes javassist Desc resolve class names with the thread context class loader, so
        // application classes loaded outside the agent's loader can be found.
        Desc.useContextClassLoader = true;
        if (!handlers.isEmpty()) {
          Object[] args = (Object[]) obj;
          if (args.length == 2) {
            String pluginType = (String) args[0];
            ProbeHandler handler = handlers.get(pluginType);
            if (handler != null) {
              // Layout: [0] kind "method" or "constructor", [1] the string "true" for a static
              // call, [2] class name if static else the invoking instance, [3] call arguments, [4]
              // element name, [5] JVM descriptor.
              Object[] handleArgs = (Object[]) args[1];
              String type = (String) handleArgs[0];
              boolean isStaticMethod = handleArgs[1].equals("true");
              // 调用者
              Object invoker = null;
              // 调用者类
              String invokerClass = null;
              if (isStaticMethod) {
                invokerClass = (String) handleArgs[2];
              } else {
                invoker = handleArgs[2];
              }
              Object[] elementArgs = (Object[]) handleArgs[3];
              String elementName = (String) handleArgs[4];
              String elementDesc = (String) handleArgs[5];
              // 通用处理
              Class<?> invokerType =
                  invoker == null ? Desc.getClazz(invokerClass) : invoker.getClass();
              // For a static call the invoker passed here is null and the class comes from the
              // name in handleArgs[2].
              handler.handle(invoker, invokerType);
              // 差异化处理
              switch (type) {
                case "method":
                  {
                    // Parameter types are parsed from the descriptor, so overloaded methods are
                    // told apart by signature.
                    Method method =
                        ReflectUtil.getMethod(invokerType, elementName, Desc.getParams(elementDesc));
                    handler.handle(method, elementArgs);
                    break;
                  }
                case "constructor":
                  {
                    Constructor<?> constructor =
                        ReflectUtil.getConstructor(invokerType, Desc.getParams(elementDesc));
                    handler.handle(constructor, elementArgs);
                    break;
                  }
                // Any other kind gets only the common invoker call above.
                default:
                  break;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Bad casts, short arrays or failed reflection lookups are printed and swallowed, so the
      // intercepted call is never interrupted.
      System.out.println(String.format("精准拦截失败: %s", e.getMessage()));
    }
    return super.equals(obj);
  }
}
