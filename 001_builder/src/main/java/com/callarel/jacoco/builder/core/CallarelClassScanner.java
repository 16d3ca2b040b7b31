/*
 * Unpacks a jar, war, zip or directory into a cache folder, walking nested directories and
 * archives in parallel on a pool of five threads, and routes each entry by suffix. XML files go to
 * the REST resolver. Class files are copied into the cache under their class name and, when they
 * match the include and exclude patterns, instrumented and stored through JarResolver. The
 * constructor does the whole extraction and blocks until the pending-task counter falls back to
 * zero. Calling scan afterwards runs the REST analysis and then deletes the cache folder, and
 * close stops the pool.
 */
package com.callarel.jacoco.builder.core;

import com.callarel.bridge.tools.collection.CollUtil;
import com.callarel.bridge.tools.io.FileUtil;
import com.callarel.bridge.tools.thread.ThreadUtil;
import com.callarel.bridge.tools.util.ZipUtil;
import com.callarel.jacoco.builder.rest.RestResolver;
import com.callarel.jacoco.common.config.JacocoConfig;
import com.callarel.jacoco.common.entity.FilterContext;
import com.callarel.jacoco.common.instr.CallarelInstrumenter;
import com.callarel.jacoco.common.logger.IExceptionLogger;
import com.callarel.jacoco.common.utils.CommonUtil;

import java.io.File;
import java.lang.instrument.IllegalClassFormatException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.jacoco.core.internal.instr.InstrSupport;
import org.jacoco.core.runtime.WildcardMatcher;
import org.objectweb.asm.ClassReader;

/**
 * Callarel 资源扫描
 *
 */
public class CallarelClassScanner {
    private final CallarelInstrumenter instrumenter;
    private final IExceptionLogger logger;
    private File tempFolder;
    private ThreadPoolExecutor threadPoolExecutor;
    /** 已提交但未结束的任务数 */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * Built once from the config's include and exclude lists, each joined with ':' into one
     * wildcard pattern in VM name form, and checked by handle for every class.
     */
    private final FilterContext filterContext;
    private boolean restScan;

    private RestResolver restResolver;
    private String projectName;

    public CallarelClassScanner(CallarelInstrumenter instrumenter,
                             JacocoConfig jacocoConfig,
                             String jarPath,
                             IExceptionLogger logger) {
        this.instrumenter = instrumenter;
        this.logger = logger;
        // Only the last path segment is kept, so isZip can tell whether the outer artifact is
        // itself a .war.
        this.projectName = new File(jarPath).getName();
        restScan = jacocoConfig.isRestScan();
        filterContext = new FilterContext();
        filterContext.setIncludes(new WildcardMatcher(CommonUtil.toVMName(CollUtil.join(jacocoConfig.getIncludes(), ":"))));
        filterContext.setExcludes(new WildcardMatcher(CommonUtil.toVMName(CollUtil.join(jacocoConfig.getExcludes(), ":"))));
        this.tempFolder = new File(jacocoConfig.getCacheFolder());
        this.threadPoolExecutor = new ScheduledThreadPoolExecutor(5);
        System.out.println("初始化缓存目录" + tempFolder.getAbsolutePath());
        // A cache left from an earlier run is removed first, so the class path built on this
        // folder sees only classes from this extraction.
        FileUtil.del(tempFolder);
        if (!tempFolder.exists()) {
            FileUtil.mkdir(tempFolder);
        }

        // Must run before the REST resolver is created, because the resolver reads its source
        // folder from JarResolver, and before extraction, because handle writes into JarResolver's
        // folders.
        JarResolver.init(jacocoConfig);

        System.out.println("检查是否开启接口扫描");
        if (restScan) {
            // The resolver looks up classes in this cache folder, where handle copies every
            // readable class.
            restResolver = new RestResolver(tempFolder, JarResolver.getSourceFolder(), jacocoConfig.getRestScanPlugins());
            restResolver.handleProjectName(projectName);
        }

        System.out.println("开始解压" + jarPath + "并解析文件");
        // The top-level file is handled on this thread; only children of directories, including
        // folders unpacked from archives, are submitted to the pool.
        unzip(new File(jarPath), new File(tempFolder, "project"));
        waitThreadPool();
        System.out.println("结束解压" + jarPath + "并解析文件");
    }

    /**
     * 等待线程执行完毕
     */
    private void waitThreadPool() {
        // Polls every 200 ms. A task submits its children before it finishes, so the count only
        // reaches zero once every nested entry has been handled.
        while (true) {
            if (pendingTasks.get() == 0) {
                break;
            }
            ThreadUtil.sleep(200);
        }
    }


    /**
     * 递归解压并处理文件
     *
     * @param file 文件
     * @param temp 解压目录
     */
    private void unzip(File file, File temp) {
        // Each child gets its own target named after it plus .temp, so project/BOOT-INF/lib/a.jar
        // unpacks into project/BOOT-INF.temp/lib.temp/a.jar.temp and is then walked in place.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File childrenFile : files) {
                    // Raised before submitting and lowered in finally, so the count stays above
                    // zero while any task can still add children, and a task that throws still
                    // releases its count.
                    pendingTasks.incrementAndGet();
                    threadPoolExecutor.execute(() -> {
                        try {
                            unzip(childrenFile, new File(temp, childrenFile.getName() + ".temp"));
                        } finally {
                            pendingTasks.decrementAndGet();
                        }
                    });
                }
            }
        } else {
            String fileName = file.getName();
            if (fileName.endsWith(".xml")) {
                // 服务调用扫描
                if (restScan && restResolver != null) {
                    restResolver.handleNotClass(file);
                }
            } else if (fileName.endsWith(".class")) {
                handle(file);
            } else {
                // Files with other suffixes that are not archives are left as they are.
                if (isZip(file)) {
                    System.out.println("开始解压 -> " + file.getAbsolutePath());
                    ZipUtil.unzip(file.getAbsolutePath(), temp.getAbsolutePath());
                    System.out.println("结束解压 -> " + file.getAbsolutePath());
                    // Passing the unpacked folder as both source and target hands its entries to
                    // the pool.
                    unzip(temp, temp);
                }
            }
        }
    }

    private boolean isZip(File file) {
        String fileName = file.getName();
        // Besides answering whether the file is an archive, tells the REST filters the name of
        // each nested .war, but only when the outer artifact is not a war.
        if (restScan && (restResolver != null) && !projectName.endsWith(".war")) {
            if (fileName.endsWith(".war")) {
                restResolver.handleProjectName(fileName);
            }
        }
        return fileName.endsWith(".zip")
                || fileName.endsWith(".jar")
                || fileName.endsWith(".war");
    }

    /**
     * Must follow the constructor, which fills the folders that scanSource reads; the cache folder
     * is deleted even when analysis throws, and with it the class path the resolver looks classes
     * up in.
     */
    public void scan() throws Exception {
        try {
            // 接口扫描
            if (restScan && restResolver != null) {
                System.out.println("开始接口分析");
                restResolver.scanSource();
                restResolver.build();
                System.out.println("结束接口分析");
            }
        } finally {
            System.out.println("结束扫描" + tempFolder.getAbsolutePath() + "，清理缓存");
            FileUtil.del(tempFolder);
        }
    }

    /**
     * 解析处理文件
     *
     * @param file 文件
     */
    private void handle(File file) {
        // Every return path deletes the extracted class file once it has been read, so extracted
        // classes do not pile up in the cache.
        byte[] bytes = FileUtil.readBytes(file);
        if (bytes == null) {
            FileUtil.del(file);
            return;
        }
        String className;
        try {
            // Bytes that ASM cannot read as a class are dropped without logging.
            ClassReader classReader = InstrSupport.classReaderFor(bytes);
            className = classReader.getClassName();
        } catch (Exception e) {
            FileUtil.del(file);
            return;
        }
        if (className == null) {
            FileUtil.del(file);
            return;
        }

        // Every readable class is copied, whether or not it passes the filter, because the REST
        // resolver finds classes here by dotted name; for example com/a/B is stored as
        // com.a.B.class.
        FileUtil.writeBytes(bytes, new File(tempFolder, className.replace("/", ".") + ".class"));

        FileUtil.del(file);

        // Only classes that match the includes and not the excludes are instrumented and stored.
        if (!CommonUtil.filter(filterContext, className)) {
            return;
        }
        try {
            // Instrumented and original bytes are stored apart; the originals are what the REST
            // scan later reads.
            byte[] instrument = instrumenter.instrument(bytes, className);
            JarResolver.addJacoco(className, instrument);
            JarResolver.add(className, bytes);
        } catch (Exception ex) {
            IllegalClassFormatException wrapper = new IllegalClassFormatException(ex.getMessage());
            wrapper.initCause(ex);
            logger.logExeption(wrapper);
            // The failure is logged before being rethrown; when handle runs inside a pool task
            // this ends that task, and the finally in unzip still lowers the counter.
            throw new RuntimeException(ex);
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; any error raised while shutting
     * down is ignored.
     */
    public void close() {
        try {
            if (threadPoolExecutor != null) {
                threadPoolExecutor.shutdownNow();
            }
        } catch (Exception e) {
            // ignore
        }

    }
}
