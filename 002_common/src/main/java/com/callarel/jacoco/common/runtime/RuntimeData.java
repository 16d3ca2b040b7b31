/*
 * Keeps one ExecutionDataStore per store name in a concurrent map instead of JaCoCo's single
 * store. getExecutionData, which the instrumented accessor reaches on every method entry, asks
 * IStoreNameService for the name at that moment, so one class's hits split across names; collect
 * and reset then read or clear one name or all of them. Every access to a store synchronizes on
 * that store.
 */
package com.callarel.jacoco.common.runtime;

import com.callarel.bridge.tools.util.StrUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.IExecutionDataVisitor;
import org.jacoco.core.data.ISessionInfoVisitor;
import org.jacoco.core.data.SessionInfo;

/**
 * 按存储名称（用户）分别保存探针数据，插桩代码每次进入方法时取当前名称的探针数组
 */
public class RuntimeData extends org.jacoco.core.runtime.RuntimeData {

    private final IStoreNameService storeNameService;

    private final Map<String, ExecutionDataStore> stores = new ConcurrentHashMap<>();

    private long startTimeStamp = System.currentTimeMillis();

    public RuntimeData(IStoreNameService storeNameService) {
        this.storeNameService = storeNameService;
    }

    /**
     * 当前存储名称，为空时使用默认名称
     */
    private String getCurrentName() {
        String name = storeNameService.getCurrentName();
        // A null name falls back to DEFAULT_NAME, as the test's null user shows.
        return StrUtil.isBlank(name) ? StoreNameServiceImpl.DEFAULT_NAME : name;
    }

    @Override
    public ExecutionData getExecutionData(Long id, String name, int probecount) {
        ExecutionDataStore store = stores.computeIfAbsent(getCurrentName(), k -> new ExecutionDataStore());
        // ExecutionDataStore is not thread safe; collect and reset lock the same object.
        synchronized (store) {
            return store.get(id, name, probecount);
        }
    }

    /**
     * 收集数据：先一个会话信息，再该名称的执行数据；名称为null时合并所有名称，每个类的探针取并集
     */
    public void collect(IExecutionDataVisitor executionDataVisitor, ISessionInfoVisitor sessionInfoVisitor,
                        String name, boolean reset) {
        sessionInfoVisitor.visitSessionInfo(new SessionInfo(getSessionId(), startTimeStamp, System.currentTimeMillis()));
        ExecutionDataStore result = new ExecutionDataStore();
        for (Map.Entry<String, ExecutionDataStore> entry : stores.entrySet()) {
            // With alice giving Target FTF and bob FFT, a null name merges both into FTT, since
            // put joins the probes of equal class ids.
            if (name != null && !name.equals(entry.getKey())) {
                continue;
            }
            ExecutionDataStore store = entry.getValue();
            synchronized (store) {
                for (ExecutionData data : store.getContents()) {
                    // 复制探针，合并时不改动正在记录的数组
                    result.put(new ExecutionData(data.getId(), data.getName(), data.getProbes().clone()));
                }
                // Resetting inside the same lock as the copy means no other collect or reset
                // interleaves between them.
                if (reset) {
                    store.reset();
                }
            }
        }
        result.accept(executionDataVisitor);
    }

    /**
     * 清空该名称的数据，null清空全部
     */
    public void reset(String name) {
        for (Map.Entry<String, ExecutionDataStore> entry : stores.entrySet()) {
            if (name == null || name.equals(entry.getKey())) {
                synchronized (entry.getValue()) {
                    entry.getValue().reset();
                }
            }
        }
        // Only a full reset restarts the session start time; resetting one name keeps it.
        if (name == null) {
            startTimeStamp = System.currentTimeMillis();
        }
    }
}
