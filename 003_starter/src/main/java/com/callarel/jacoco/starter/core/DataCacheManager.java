/*
 * Keeps one file of serialized coverage bytes in the temp directory so data outlives a restart.
 * The file is named with the lowercase MD5 hex of the given name plus ".txt", inside
 * java.io.tmpdir/.callarel-jacoco-data. write overwrites it with JacocoManager's current execution
 * data, read returns its whole content, and delete removes it. All three share one ReentrantLock,
 * so a read never sees a half-written file. JacocoManager.getExecutionData calls read and delete
 * on this object.
 */
package com.callarel.jacoco.starter.core;

import com.callarel.bridge.tools.io.IoUtil;
import com.callarel.bridge.tools.util.DigestUtil;
import com.callarel.jacoco.common.logger.IExceptionLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.locks.ReentrantLock;

// 自定义数据文件存储类
public class DataCacheManager {

    // 存储文件
    private File dataCacheFile;
    // 写与读的时候必须要排斥
    private ReentrantLock reentrantLock ;
    /**
     * The same fileName always maps to the same file, so a cache written under that name by an
     * earlier run is found again.
     */
    public DataCacheManager(String fileName){
        String md5Name = DigestUtil.md5Hex(fileName).toLowerCase();
        String fullFileName = md5Name + ".txt";
        String tmpdir = System.getProperty("java.io.tmpdir");
        String parentStr = tmpdir + "/.callarel-jacoco-data";

        // 文件夹的名词不更改，如果更改就会在重启的后不会清理之前不同名的文件夹
        // 保存jacoco的根路径
        File file = new File(parentStr);
        if(!file.exists()){
            // 创建这样的文件夹
            file.mkdirs();
        }
        else {
            // 删除系统销毁的时候残留的文件和文件夹
            File[] dataCaches = file.listFiles();
            // Every entry except this instance's own file is deleted, clearing caches left under
            // other names.
            for (File dataCache : dataCaches) {
                if(!dataCache.getName().equals(fullFileName)){
                    dataCache.delete();
                }
            }
        }
        // 创建保存二进制文件的文件
        dataCacheFile = new File(parentStr, fullFileName);
        System.out.println("Jacoco数据缓存地址 -> " + dataCacheFile.getAbsolutePath());
        reentrantLock = new ReentrantLock();
    }

    // 写入
    public void write(){
        // 加锁，这里使用的是可重入锁
        reentrantLock.lock();
        FileOutputStream fileOutputStream = null;
        try {
            // Being reentrant matters here: with caching on, getExecutionData calls read, which
            // takes this lock again on the same thread. The bytes returned are history merged with
            // current data.
            byte[] memoryData = JacocoManager.getInstance().getExecutionData(null, false);
            // Empty data leaves the existing file untouched; the finally block still releases the
            // lock.
            if(memoryData == null || memoryData.length == 0){
                return;
            }
            // FileOutputStream truncates the file, so it always holds only the latest merged
            // snapshot.
            fileOutputStream = new FileOutputStream(dataCacheFile);
            fileOutputStream.write(memoryData);
            fileOutputStream.flush();
        } catch (Exception e) {
            IExceptionLogger.SYSTEM_ERR.logExeption(e);
            return;
        }
        finally {
            IoUtil.close(fileOutputStream);
            reentrantLock.unlock();
        }
    }

    /**
     * Returns null when the file is missing or cannot be read, which mergeData treats as having no
     * history.
     */
    public byte[] read(){
        try {
            File file = new File(dataCacheFile.getAbsolutePath());
            if(!file.exists()){
                return null;
            }
        }
        catch (Exception e){
            return null;
        }

        // 与写互斥，不读到写了一半的文件
        reentrantLock.lock();
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try{
            fileInputStream = new FileInputStream(dataCacheFile);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 8];
            int len;
            // Copies in 8 KB chunks until read returns -1, so a file of any size is returned
            // whole.
            while ((len = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception e){
            return null;
        }
        finally {
            IoUtil.close(fileInputStream);
            IoUtil.close(byteArrayOutputStream);
            reentrantLock.unlock();
        }
    }

    /**
     * Holds the lock so a delete cannot interleave with a write in progress.
     */
    public void delete(){
        // 加锁
        reentrantLock.lock();
        try {
            if (dataCacheFile.exists()) {
                dataCacheFile.delete();
            }
        }
        finally {
            reentrantLock.unlock();
        }
    }
}
