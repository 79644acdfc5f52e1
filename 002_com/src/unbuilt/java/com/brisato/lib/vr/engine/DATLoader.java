/*
 * Turns a comma-separated list of decimal byte values into a byte array. startLoadDAT runs start,
 * waitFinish and stop in that order. start creates the collector and then a ChunkDispatchThread,
 * whose constructor splits the text, parses 2000-value chunks on parallel ChunkDecodeThreads and
 * writes them in chunk order to the collector's out. waitFinish takes the collected bytes into
 * mDAT and stop closes the streams. The result is copied out and the static state cleared, so each
 * call parses again.
 */
package com.brisato.lib.vr.engine;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DATLoader {
    
    static byte[] mDAT;
    static boolean isRun = false;
    static ByteArrayCollector mBuilder;
    static ChunkDispatchThread mThread;

    static void waitFinish() {
        if (mThread != null && mThread.isAlive()) {
            // Releases the chunk threads and their decoded arrays; their bytes are already written
            // to mBuilder.
            mThread.clear();

            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mThread = null;
        
        mDAT = mBuilder.toByteArray();
    }

    /**
     * mBuilder must exist before the ChunkDispatchThread is built, because its constructor writes
     * into mBuilder.out.
     */
    static void start(String datData) {
        mBuilder = new ByteArrayCollector();
        isRun = true;
        // All parsing finishes inside this constructor, on the calling thread; ChunkDispatchThread
        // does not override run, so starting it does no work.
        mThread = new ChunkDispatchThread(datData);
        mThread.start();
    }
    
    static void stop() {
        isRun = false;
        
        if (mThread != null && mThread.isAlive()) {
            mThread.clear();
            
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                mThread = null;
            }
        }

        // Closes out and baseStream separately and nulls each even when close fails, so a second
        // stop skips them.
        ByteArrayCollector builder = mBuilder;
        if (builder.out != null) {
            try {
                builder.out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                builder.out = null;
            }
        }
        if (builder.baseStream != null) {
            try {
                builder.baseStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                builder.baseStream = null;
            }
        }
    }
    
    /**
     * Builds mDAT from the collector on first use and returns the cached array afterwards.
     */
    private static byte[] getDAT() {
        if (mDAT == null) {
            mDAT = mBuilder.toByteArray();
        }
        
        return mDAT;
    }
    
    /**
     * Reports whether a fixed file exists under external storage.
     */
    static boolean checkDebugFile() {
        String debugFilePath = Environment.getExternalStorageDirectory() + 
                "/usr/data/com.brisato/922169d4a8d08ca1b6a7d392bbdd6863";
        
        return new File(debugFilePath).exists();
    }
    
    static byte[] startLoadDAT(String datData) {
        // Parsing runs only when no result is cached; an existing mDAT is returned as a copy
        // without parsing.
        if (mDAT == null) {
            start(datData);
            
            waitFinish();
            
            stop();
        }
        
        // If the collector produced null, callers get an empty array instead.
        if (mDAT == null) {
            return new byte[0];
        }
        
        // return byte array copy
        byte[] newData = new byte[mDAT.length];
        System.arraycopy(mDAT, 0, newData, 0, newData.length);
        
        // clear static fields
        mDAT = null;
        mBuilder = null;
        isRun = false;
        mThread = null;
        
        return newData;
    }

    static final class ChunkDecodeThread extends Thread {
        byte[] decoded;
        private String[] parts;
        
        public ChunkDecodeThread(String[] split) {
            super("thread-dat-data");
            // One output byte per token, in token order.
            decoded = new byte[split.length];
            parts = split;
        }
        
        @Override
        public final void run() {
            final int count = parts.length;
            for (int i = 0; i < count; i++) {
                // Byte.parseByte accepts only -128 to 127 with no surrounding spaces, so "200" or
                // " 5" throws NumberFormatException, ending this thread with the rest of its bytes
                // left at 0.
                decoded[i] = Byte.parseByte(parts[i]);
            }
        }
        
        public final void clear() {
            decoded = null;
            parts = null;
        }
    }
    
    static final class ChunkDispatchThread extends Thread {
        private List<ChunkDecodeThread> chunks = new ArrayList<ChunkDecodeThread>();
        public ChunkDispatchThread(String datData) {
            super("thread-dat");
            
            String[] arrayData = datData.split(",");
            
            final int length = arrayData.length;
            final int division = 2000;
            
            // Example: 4500 values make chunks 0-1999, 2000-3999 and 4000-4499, three decode
            // threads in all; the last chunk is cut at the array end.
            for (int i = 0; i < length; i += division) {
                int end = i + division;
                if (end > arrayData.length) end = arrayData.length;
                
                String[] split = Arrays.copyOfRange(arrayData, i, end);
                
                ChunkDecodeThread one = new ChunkDecodeThread(split);
                chunks.add(one);
                one.start();
            }
            
            // Joined and written in list order, so the output order matches the input order
            // whatever order the threads finish in; nothing is written when out is null.
            for (int i = 0, size = chunks.size(); i < size; i++) {
                if (chunks.get(i).isAlive()) {
                    try {
                        chunks.get(i).join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                ByteArrayCollector builder = mBuilder;
                byte[] decoded = chunks.get(i).decoded;
                if (builder.out != null) {
                    try {
                        builder.out.write(decoded);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * The list is nulled afterwards, so clear can run only once per instance.
         */
        public final void clear() {
            for (ChunkDecodeThread one : chunks) {
                if (one != null) one.clear();
            }
            chunks.clear();
            chunks = null;
        }
    }
}
