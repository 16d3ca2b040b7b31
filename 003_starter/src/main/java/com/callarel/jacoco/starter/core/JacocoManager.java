/*
 * Central singleton holding the agent's shared state: Instrumentation, config, RuntimeData,
 * store-name service, cache manager, probe and a class body. The other classes fill it through
 * setters and read it through getters. getExecutionData serializes RuntimeData with JaCoCo's
 * ExecutionDataWriter. When a DataCacheManager is set and the config enables caching, a reset
 * deletes the cache file; otherwise the cached bytes are merged with the fresh ones. Merging
 * parses both arrays with ExecFileLoader, unions per-class probe arrays and re-serializes them
 * with the current session infos.
 */
package com.callarel.jacoco.starter.core;

import com.callarel.bridge.tools.io.IoUtil;
import com.callarel.jacoco.common.config.JacocoConfig;
import com.callarel.jacoco.common.runtime.IStoreNameService;
import com.callarel.jacoco.common.runtime.RuntimeData;
import com.callarel.jacoco.starter.core.data.ExecutionData;
import com.callarel.jacoco.starter.core.data.ExecutionDataStore;
import com.callarel.jacoco.starter.core.data.SessionInfoStore;
import com.callarel.jacoco.starter.core.tools.ExecFileLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jacoco.core.data.ExecutionDataWriter;

/** jacoco中心管理 */
public class JacocoManager {

  /** 私有构造，只能通过getInstance获取实例 */
  private JacocoManager() {}

  /** 静态实例对象 */
  private static JacocoManager self;

  /** 获取单例 */
  public static synchronized JacocoManager getInstance() {
    // getInstance is synchronized, so concurrent first calls still create only one instance.
    if (self == null) {
      self = new JacocoManager();
    }
    return self;
  }
  /** instrumentation */
  private Instrumentation instrumentation;
  /** ClassLoader */
  private Map<String, ClassLoader> classLoaderMap = new ConcurrentHashMap<>();
  /** 配置 */
  private JacocoConfig config;
  /** runtimeData */
  private RuntimeData runtimeData;
  /** 存储方法的服务类 */
  private IStoreNameService storeNameService;
  /** 数据缓存 */
  private DataCacheManager dataCacheManager;
  /** Hiiso探针拓展 */
  private CallarelProbe callarelProbe;
  /** 错误信息打印类-字节数组 */
  private byte[] unknownErrorClassBody;

  public void setUnknownErrorClassBody(byte[] unknownErrorClassBody) {
    this.unknownErrorClassBody = unknownErrorClassBody;
  }

  public byte[] getUnknownErrorClassBody() {
    return unknownErrorClassBody;
  }

  public void setProbe(CallarelProbe callarelProbe) {
    this.callarelProbe = callarelProbe;
  }

  public CallarelProbe getProbe() {
    return callarelProbe;
  }

  public void setStoreNameService(IStoreNameService storeNameService) {
    this.storeNameService = storeNameService;
  }

  public IStoreNameService getStoreNameService() {
    return storeNameService;
  }

  public void setConfig(JacocoConfig config) {
    this.config = config;
  }

  public void setInstrumentation(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
  }

  public JacocoConfig getConfig() {
    return config;
  }

  public Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public void addClassLoader(ClassLoader classLoader) {
    if (classLoader == null) {
      return;
    }
    // Loaders are keyed by their class name, so only the first loader of each loader class is
    // kept; later instances of the same class are ignored.
    String classLoaderName = classLoader.getClass().getName();
    if (!classLoaderMap.containsKey(classLoaderName)) {
      classLoaderMap.put(classLoaderName, classLoader);
    }
  }

  public Map<String, ClassLoader> getClassLoaderMap() {
    return classLoaderMap;
  }

  public RuntimeData getRuntimeData() {
    return runtimeData;
  }

  public void setRuntimeData(RuntimeData runtimeData) {
    this.runtimeData = runtimeData;
  }

  public DataCacheManager getDataCacheManager() {
    return dataCacheManager;
  }

  public void setDataCacheManager(DataCacheManager dataCacheManager) {
    this.dataCacheManager = dataCacheManager;
  }

  /** 重置方法 */
  public void resetExecutionData(String username) {
    // setRuntimeData must have been called first; the call is passed to RuntimeData unchanged.
    runtimeData.reset(username);
  }

  /** 获取执行数据 */
  public byte[] getExecutionData(String username, boolean reset) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      ExecutionDataWriter writer = new ExecutionDataWriter(buffer);
      // The writer serves as both the execution-data visitor and the session-info visitor, so both
      // kinds of record land in the same buffer.
      runtimeData.collect(writer, writer, username, reset);
    } catch (IOException e) {
      // An IOException is not expected while writing into an in-memory buffer, so it is raised as
      // an AssertionError rather than declared.
      throw new AssertionError(e);
    }
    byte[] executionData = buffer.toByteArray();
    // Checks run in order: no cache manager or caching disabled returns the fresh bytes untouched,
    // before any file access.
    if (dataCacheManager == null) {
      return executionData;
    }
    // 如果没有开启数据缓存，就不需要进行缓存
    if (!config.isSupportDataCache()) {
      return executionData;
    }
    // On reset the cached history is dropped along with the in-memory counts, so later calls start
    // from zero; only the current snapshot is returned.
    if (reset) {
      // 删除文件中的数据
      dataCacheManager.delete();
      return executionData;
    }
    // 需要更新,处理存储文件夹中的内容
    byte[] historyExecutionData = dataCacheManager.read();
    return mergeData(historyExecutionData, executionData);
  }

  /**
   * 合并两个数据，执行取结果取并集
   *
   * @param bytes1 历史执行数据
   * @param bytes2 本次执行数据
   */
  private static byte[] mergeData(byte[] bytes1, byte[] bytes2) {
    // read returns null when no cache file exists; the fresh bytes are then returned as they are.
    if (bytes1 == null) {
      return bytes2;
    }
    if (bytes2 == null) {
      return bytes1;
    }
    ExecFileLoader execFileLoader1 = readExecFileLoader(bytes1);
    ExecFileLoader execFileLoader2 = readExecFileLoader(bytes2);

    ExecutionDataStore executionDataStore1 = execFileLoader1.getExecutionDataStore();
    ExecutionDataStore executionDataStore2 = execFileLoader2.getExecutionDataStore();
    // 处理覆盖执行数据
    executionDataStore1 = mergeData(executionDataStore1, executionDataStore2);
    // Session infos come only from the current data; sessions recorded in the history are not
    // carried over.
    return readEc(executionDataStore1, execFileLoader2.getSessionInfoStore());
  }

  public static ExecFileLoader readExecFileLoader(byte[] bytes) {
    InputStream inputStream = null;
    try {
      inputStream = new ByteArrayInputStream(bytes);
      ExecFileLoader execFileLoader = new ExecFileLoader();
      execFileLoader.load(inputStream);
      return execFileLoader;
    } catch (Exception e) {
      // Parse failures are rethrown unchecked, so a corrupt cache file makes getExecutionData
      // throw instead of returning partial data.
      throw new RuntimeException(e);
    } finally {
      IoUtil.close(inputStream);
    }
  }

  /** 将数据转成ec二进制流 */
  public static byte[] readEc(ExecutionDataStore executionDataStore, SessionInfoStore infoStore) {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      com.callarel.jacoco.starter.core.data.ExecutionDataWriter writer =
          new com.callarel.jacoco.starter.core.data.ExecutionDataWriter(buffer);
      // Execution data is written before session info, using the project's own ExecutionDataWriter
      // rather than JaCoCo's.
      executionDataStore.accept(writer);
      infoStore.accept(writer);
      return buffer.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * 合并两个执行结果数据
   *
   * @param baseExecutionDataStore 基础执行数据
   * @param targetExecutionDataStore 待合的执行数据
   */
  private static ExecutionDataStore mergeData(
      ExecutionDataStore baseExecutionDataStore, ExecutionDataStore targetExecutionDataStore) {
    // 1.构建hashMap结构
    Map<String, ExecutionData> baseExecutionDataMap = new HashMap<>();
    // Maps are keyed by class name; a duplicate name within one store keeps the later entry. Ids
    // are compared below.
    Map<String, ExecutionData> targetExecutionDataMap = new HashMap<>();
    for (ExecutionData executionData : baseExecutionDataStore.getContents()) {
      baseExecutionDataMap.put(executionData.getName(), executionData);
    }
    for (ExecutionData executionData : targetExecutionDataStore.getContents()) {
      targetExecutionDataMap.put(executionData.getName(), executionData);
    }
    // 2.构建新的执行数据
    Set<String> keys = new HashSet<>();
    // The key set is the union of class names from both sides, so classes seen on only one side
    // still appear in the result.
    if (!baseExecutionDataMap.isEmpty()) {
      keys.addAll(baseExecutionDataMap.keySet());
    }
    if (!targetExecutionDataMap.isEmpty()) {
      keys.addAll(targetExecutionDataMap.keySet());
    }

    // 3.遍历key，获取并集
    ExecutionDataStore executionDataStore = new ExecutionDataStore();
    for (String key : keys) {
      ExecutionData hisInfo = baseExecutionDataMap.get(key);
      ExecutionData curInfo = targetExecutionDataMap.get(key);
      // 哪个不为空直接设置哪个
      if (hisInfo == null) {
        if (curInfo != null) {
          executionDataStore.put(curInfo);
        }
        continue;
      }
      // A class present only in the history keeps its old probes.
      if (curInfo == null) {
        executionDataStore.put(hisInfo);
        continue;
      }
      // A different id means the class changed since the history was saved; its old probes no
      // longer fit, so the current data replaces them.
      if (hisInfo.getId() != curInfo.getId()) {
        executionDataStore.put(curInfo);
        continue;
      }
      // For a class on both sides with the same id the history entry is kept, with probes ORed in
      // place, e.g. [T,F,F] with [F,F,T] gives [T,F,T].
      boolean[] hisInfoProbes = hisInfo.getProbes();
      boolean[] curInfoProbes = curInfo.getProbes();
      // The loop runs over the history array's length and indexes the current array with the same
      // positions.
      for (int i = 0; i < hisInfoProbes.length; i++) {
        // 执行结果取并集，只需要保证历史的信息不改变，然后转为boolean或运算就可以了
        hisInfoProbes[i] = hisInfoProbes[i] || curInfoProbes[i];
      }
      // 执行存储
      executionDataStore.put(hisInfo);
    }
    return executionDataStore;
  }
}
