/*
 * Tests how JacocoManager merges the on-disk data cache with live RuntimeData. It points
 * java.io.tmpdir at a temp folder, saves one round of probes through DataCacheManager, resets the
 * runtime and records a second round. It then decodes the exec bytes returned by getExecutionData
 * into one probe string per class.
 */
package com.callarel.jacoco.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callarel.jacoco.common.config.JacocoConfig;
import com.callarel.jacoco.common.runtime.RuntimeData;
import com.callarel.jacoco.common.runtime.StoreNameServiceImpl;
import com.callarel.jacoco.starter.core.DataCacheManager;
import com.callarel.jacoco.starter.core.JacocoManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.tools.ExecFileLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JacocoManagerTest {

    /**
     * Class name to probes, as "TFT", read back from exec bytes.
     */
    static Map<String, String> probes(byte[] exec) throws Exception {
        // JaCoCo's own loader reads the bytes, so every check also shows that the manager's output
        // parses as exec format.
        ExecFileLoader loader = new ExecFileLoader();
        loader.load(new ByteArrayInputStream(exec));
        Map<String, String> result = new TreeMap<>();
        for (ExecutionData data : loader.getExecutionDataStore().getContents()) {
            StringBuilder probes = new StringBuilder();
            for (boolean probe : data.getProbes()) {
                probes.append(probe ? 'T' : 'F');
            }
            result.put(data.getName(), probes.toString());
        }
        return result;
    }

    @Test
    void cachedHistoryIsMergedIntoCurrentDataUntilReset(@TempDir Path tmp) throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The cache folder lives under java.io.tmpdir, so the property is changed before
        // DataCacheManager is created and restored in finally.
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            JacocoManager manager = JacocoManager.getInstance();
            JacocoConfig config = new JacocoConfig();
            config.setSupportDataCache(true);
            manager.setConfig(config);
            RuntimeData data = new RuntimeData(new StoreNameServiceImpl());
            manager.setRuntimeData(data);
            // The manager is a singleton shared with other tests, so its state is set here and the
            // cache manager is cleared afterwards.
            manager.setDataCacheManager(new DataCacheManager("rules"));

            data.getExecutionData(1L, "X", 3).getProbes()[0] = true;
            data.getExecutionData(5L, "Z", 3).getProbes()[0] = true;
            // The cache now holds X as TFF and Z as TFF.
            manager.getDataCacheManager().write();
            // After the reset only the cache still has the first round.
            data.reset(null);
            data.getExecutionData(1L, "X", 3).getProbes()[2] = true;
            data.getExecutionData(2L, "Y", 1).getProbes()[0] = true;
            // Z changed since the history was saved: new id, fewer probes
            data.getExecutionData(6L, "Z", 2).getProbes()[1] = true;

            // X keeps id 1 and 3 probes, so cached TFF and live FFT are or-ed into TFT. Y exists
            // only live. Z's cached entry with id 5 and 3 probes is not mixed into the live entry
            // with id 6 and 2 probes, so FT is returned.
            Map<String, String> merged = probes(manager.getExecutionData(null, false));
            assertEquals("TFT", merged.get("X"));
            assertEquals("T", merged.get("Y"));
            assertEquals("FT", merged.get("Z"));
            // a reset gives the current data alone and drops the history
            assertEquals("FFT", probes(manager.getExecutionData(null, true)).get("X"));
            assertEquals(0, tmp.resolve(".callarel-jacoco-data").toFile().list().length);
            assertEquals("{}", probes(manager.getExecutionData(null, false)).toString());
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
            JacocoManager.getInstance().setDataCacheManager(null);
        }
    }
}
