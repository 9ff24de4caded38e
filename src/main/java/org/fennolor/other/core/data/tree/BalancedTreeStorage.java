/*
 * Stores serializable values in one file laid out as a header (magic bytes, last-modify time, heap
 * tail offset), then each value's serialized bytes one after another, then the serialized
 * in-memory BalancedTree index that maps each key to an offset and a size. A lock file beside the
 * database holds the owning process id. connect must run before any DAO call: it creates or loads
 * the file and the index, and close releases the channel and the lock. Each write appends bytes at
 * the heap tail and advances it, then rewrites the header and the whole index after the new tail.
 */
package org.fennolor.other.core.data.tree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.fennolor.other.core.data.MapEntry;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERByteUtils;
import org.fennolor.other.core.utils.OTHERGetterUtils;
import org.fennolor.other.core.utils.OTHERRuntimeUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;

public class BalancedTreeStorage<Kp extends Serializable & Comparable<Kp>, Vp extends Serializable> implements Closeable, Serializable
{
    /**
     * Written at offset 0 of every database and compared on connect to reject files in any other
     * format.
     */
    private static final String MAGIC_STRING = "OTHER";
    private static final int LONG_LENGTH = 8;
    private static final int BTREE_FIELD_LENGTH = LONG_LENGTH;
    /**
     * Header size is the magic bytes plus two 8-byte longs (last modify time, heap tail offset).
     * With the five bytes of the magic in an ASCII-compatible charset this is 5+8+8 = 21, the
     * offset of the first stored value.
     */
    private static final int BTREE_HEAD_LENGTH = (MAGIC_STRING.getBytes().length + BTREE_FIELD_LENGTH + BTREE_FIELD_LENGTH);
    /**
     * A single DAO instance tied to this storage. It reads the outer fields directly, so it is
     * usable only after connect.
     */
    private final BalancedTreeStorageDao<Kp, Vp> storageDao = new BalancedTreeStorageDaoImpl();
    /**
     * Checked only by the DAO's write methods; connect still takes the lock and opens the file
     * read-write.
     */
    private final boolean readOnly;
    /**
     * Created or loaded by connect and kept in memory. Every write serializes the whole tree back
     * to the file.
     */
    private BalancedTree<Kp, BalancedTreeNodeInfo<Kp>> indexTree;
    private final File databaseFile;
    private final File databaseLockFile;
    /**
     * Marks the end of the value heap and the start of the serialized index. Each new value is
     * written here, and the offset then grows by that value's length.
     */
    private long heapTailOffset;
    /**
     * Milliseconds since the epoch, refreshed each time the header is written.
     */
    private long lastModify;
    /**
     * Process id that lock() writes into the lock file.
     */
    private String pid;
    private boolean closed;
    /**
     * Set by connect. Every public DAO method except containsKey refuses to run while this is
     * false.
     */
    private boolean connected;
    /**
     * Opened read-write in connect. It is shared by reads and writes, and each one positions it
     * explicitly before use.
     */
    private FileChannel fch;

    /**
     * Opens with creation allowed and with read-write access.
     */
    public BalancedTreeStorage(File file)
    {
        this(file, true, false);
    }

    public BalancedTreeStorage(File file, boolean create)
    {
        this(file, create, false);
    }

    /**
     * Only records the paths and the current process id; no file is touched until connect. Throws
     * when file is null, or when the file is missing and create is false.
     */
    public BalancedTreeStorage(File file, boolean create, boolean readonly)
    {
        if (file == null || !(file.exists() || create))
            throw new IllegalArgumentException("FILE NOT EXISTS AND CREATE NOT AVAILABLE");
        readOnly = readonly;
        databaseFile = file;
        pid = OTHERRuntimeUtils.getPID();
        // The lock file sits beside the database, e.g. data.db gives data.db.lock.
        databaseLockFile = new File(databaseFile.getPath() + ".lock");
        closed = false;
        connected = false;
    }

    synchronized public void waitFor()
            throws TimeoutException
    {
        waitFor(0);
    }

    /**
     * Synchronized because wait needs this monitor, which the wait then releases. Waits while the
     * lock file exists; each one-second wait is counted, and TimeoutException is thrown once the
     * count exceeds sec (0 waits without a limit). Interrupts are logged and waiting goes on.
     */
    synchronized public void waitFor(int sec)
            throws TimeoutException
    {
        int wait = 0;
        while (databaseLockFile.exists())
        {
            try
            {
                wait(1000);
                // The count is taken after each wait, so with sec = 3 and the lock still present,
                // the exception comes on the fourth wake-up. The loop ends as soon as the lock
                // file is gone.
                if (sec != 0 && ++wait > sec)
                    throw new TimeoutException();
            }
            catch (InterruptedException ex)
            {
                OTHERWebSystemInstance.log(ex);
            }
        }
    }

    /**
     * Logs the loaded header values and the number of index entries. connect calls it only after
     * reading an existing file.
     */
    private void info()
    {
        OTHERWebSystemInstance
                .log("data base open complete : { last modify : [" + OTHERStringUtils.getDefaultTimestampDisplay(new Date(lastModify)) + "] , heap offset : [" +
                        heapTailOffset + "] , entry size : [" +
                        indexTree.size() + "]  }");


    }

    /**
     * Creates the lock file if it is absent and writes this process id into it. Any failure
     * removes the lock file and is rethrown as IllegalArgumentException.
     */
    private void lock()
    {
        try
        {
            if (!databaseLockFile.exists() && !databaseLockFile.createNewFile())
                throw new IllegalArgumentException("NOT WRITABLE");
            OTHERStringUtils.writeContentToFile(databaseLockFile, pid);
        }
        catch (Exception ex)
        {
            unlock();
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Deletes the lock file if it exists. A directory at that path, or a failed delete, raises
     * IllegalArgumentException.
     */
    private void unlock()
    {
        if (databaseLockFile.exists())
        {
            if (databaseLockFile.isDirectory())
                throw new IllegalArgumentException("NOT WRITABLE DIRECTORY LOCK");
            if (!databaseLockFile.delete())
                throw new IllegalArgumentException("NOT WRITABLE");
        }

    }

    /**
     * Rewrites the header at offset 0 with a fresh timestamp, then writes the whole serialized
     * index starting at heapTailOffset. Callers must first advance heapTailOffset past any value
     * bytes they just wrote, or the index written here would overwrite them.
     */
    private void flushOutputStream(FileChannel channel)
            throws IOException
    {
        lastModify = new Date().getTime();
        channel.position(0);
        channel.write(ByteBuffer.wrap(getDatabaseFileHead()));
        byte[] indexBytes = OTHERByteUtils.objectToByteArray(indexTree);
        channel.position(heapTailOffset);
        channel.write(ByteBuffer.wrap(indexBytes));
    }

    /**
     * Builds the header in the same order connect reads it back: magic, lastModify,
     * heapTailOffset.
     */
    private byte[] getDatabaseFileHead()
            throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(MAGIC_STRING.getBytes());
        baos.write(OTHERByteUtils.longToByteArray(lastModify));
        baos.write(OTHERByteUtils.longToByteArray(heapTailOffset));
        return baos.toByteArray();
    }

    /**
     * A second call returns at once. Otherwise it creates the file if it is missing, takes the
     * lock, and then either sets up an empty database or loads the header and index of an existing
     * one.
     */
    public void connect()
            throws IOException
    {
        if (connected)
            return;
        if (!databaseFile.exists())
        {
            try
            {
                if (!databaseFile.createNewFile())
                    throw new RuntimeException("NOT WRITABLE");
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
            // A freshly created database first clears any lock file left beside it.
            unlock();
        }
        if (databaseLockFile.exists())
        {
            String lockPID = OTHERStringUtils.getFileContentFromFile(databaseLockFile);
            String currentPID = OTHERRuntimeUtils.getPID();
            // A different live process holding the lock only produces a warning. Both branches
            // then call lock(), which writes this process id.
            if (OTHERRuntimeUtils.isProcessExists(lockPID) && !currentPID.equals(lockPID))
                OTHERWebSystemInstance.log("[Warning]Database is locked by : " + lockPID);
            lock();
        }
        else
        {
            lock();
        }
        fch = new RandomAccessFile(databaseFile, "rw").getChannel();
        // Zero length means a new database. The empty index is written right after the header, so
        // heapTailOffset equals the header length (21 in the example above).
        if (databaseFile.length() == 0)
        {
            indexTree = new BalancedTree<Kp, BalancedTreeNodeInfo<Kp>>();
            lastModify = new Date().getTime();
            heapTailOffset = BTREE_HEAD_LENGTH;
            indexTree.setAllowDuplicates(false);
            byte[] indexBytes = OTHERGetterUtils.getByteArray(indexTree);
            try
            {
                fch.position(0);
                fch.write(ByteBuffer.wrap(getDatabaseFileHead()));
                fch.write(ByteBuffer.wrap(indexBytes));
            }
            catch (Exception ex)
            {
                fch.close();
                throw new RuntimeException(ex);
            }
            connected = true;
        }
        else
        {
            try
            {
                ByteBuffer bbCheck = ByteBuffer.allocate(MAGIC_STRING.length());
                fch.read(bbCheck);
                bbCheck.flip();
                // A file that does not start with the magic is closed and rejected. The catch
                // below turns that into an unlock and a wrapped RuntimeException.
                if (!new String(bbCheck.array()).equals(MAGIC_STRING))
                {
                    fch.close();
                    throw new IllegalArgumentException("INVALID_DATABASE");
                }
                ByteBuffer bbLastModify = ByteBuffer.allocate(LONG_LENGTH);
                fch.read(bbLastModify);
                bbLastModify.flip();

                lastModify = OTHERByteUtils.byteArrayToLong(bbLastModify.array());
                ByteBuffer bbHeapTailOffset = ByteBuffer.allocate(LONG_LENGTH);
                fch.read(bbHeapTailOffset);
                bbHeapTailOffset.flip();

                heapTailOffset = OTHERByteUtils.byteArrayToLong(bbHeapTailOffset.array());

                // The index region runs from the heap tail to the end of the file; e.g. a 500-byte
                // file with tail 121 gives 379 bytes. readObject takes only the first serialized
                // object from that slice.
                int indexByteSize = (int) (databaseFile.length() - heapTailOffset);
                ByteBuffer indexByte = ByteBuffer.allocate(indexByteSize);
                fch.position(heapTailOffset);
                fch.read(indexByte);
                indexByte.flip();
                ByteArrayInputStream bis = new ByteArrayInputStream(indexByte.array());
                ObjectInputStream ois = new ObjectInputStream(bis);

                indexTree = (BalancedTree<Kp, BalancedTreeNodeInfo<Kp>>) ois.readObject();
                connected = true;
                info();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Any failure while loading releases the lock before rethrowing.
                unlock();
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void close()
            throws IOException
    {
        // Setting closed under the monitor before doing anything else makes a second call, or the
        // finalizer, do nothing. The channel is closed if connect opened it, then the lock file is
        // removed; afterwards DAO calls fail as not connected.
        synchronized (this)
        {
            if (!closed)
            {
                closed = true;
                connected = false;
                if (fch != null)
                    fch.close();
                unlock();
            }
        }
    }

    public boolean isClosed()
    {
        return closed;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Runs close when the finalizer runs, so an instance that was never closed still removes its
     * lock file.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        super.finalize();
        close();
    }

    /**
     * An inner class, so it works directly on the storage's channel, index and offsets. The
     * connected and readOnly checks at the top of most methods guard that shared state.
     */
    private final class BalancedTreeStorageDaoImpl
            implements BalancedTreeStorageDao<Kp, Vp>
    {
        public BalancedTreeStorageDaoImpl()
        {
        }

        @Override
        public int count()
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            return indexTree.size();
        }

        /**
         * Reads each value by moving the shared channel to the record's offset and reading the
         * record's size, following the index tree's iteration order. Any read or deserialization
         * error aborts the whole listing.
         */
        @Override
        public List<Vp> findAll()
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            List<Vp> lvp = new ArrayList<Vp>();
            for (BalancedTreeNodeInfo<Kp> v : indexTree)
            {
                try
                {
                    long offset = v.getIndex();
                    ByteBuffer buffer = ByteBuffer.allocate(v.getSize());
                    fch.position(offset);
                    fch.read(buffer);
                    buffer.flip();
                    lvp.add((Vp) OTHERByteUtils.byteArrayToObject(buffer.array()));
                }
                catch (Exception ex)
                {
                    throw new IllegalArgumentException(ex);
                }
            }
            return lvp;
        }

        /**
         * Returns the index record together with the stored value, so mergeObject can compare the
         * values and still hold the old record. It does not check connected; its caller does.
         */
        private MapEntry<BalancedTreeNodeInfo<Kp>, Vp> _findOne(Kp key)
        {
            BalancedTreeNodeInfo<Kp> node = indexTree.search(key);
            if (node == null)
                return null;
            long offset = node.index;
            ByteBuffer buffer = ByteBuffer.allocate(node.size);
            try
            {
                fch.position(offset);
                fch.read(buffer);
                buffer.flip();
                return new MapEntry<BalancedTreeNodeInfo<Kp>, Vp>(node, (Vp) OTHERByteUtils.byteArrayToObject(buffer.array()));
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(ex);
            }
        }

        /**
         * Reads through its own FileInputStream on the file, so the shared channel's position is
         * left unchanged. Returns null when the key is not in the index.
         */
        @Override
        public Vp findOne(Kp key)
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            BalancedTreeNodeInfo<Kp> node = indexTree.search(key);
            if (node == null)
                return null;
            long offset = node.index;
            byte[] buffer = new byte[node.size];
            try
            {
                FileInputStream fis = new FileInputStream(databaseFile);
                fis.skip(offset);
                fis.read(buffer);
                fis.close();
                return (Vp) OTHERByteUtils.byteArrayToObject(buffer);
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(ex);
            }
        }

        /**
         * Calls addObject for an unknown key and mergeObject for a known one; both repeat these
         * checks.
         */
        @Override
        public Vp saveOrUpdateObject(Kp key, Vp value)
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            if (readOnly)
                throw new IllegalArgumentException("READONLY DATABASE");
            if (key == null || value == null)
                throw new IllegalArgumentException("NOT NULLABLE");
            BalancedTreeNodeInfo<Kp> node = indexTree.search(key);
            if (node == null)
                return this.addObject(key, value);
            return this.mergeObject(key, value);
        }

        /**
         * Returns the previous value when the new one differs from it. When the two are equal it
         * returns the passed value and writes nothing.
         */
        @Override
        public Vp mergeObject(Kp key, Vp value)
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            if (readOnly)
                throw new IllegalArgumentException("READONLY DATABASE");
            if (key == null || value == null)
                throw new IllegalArgumentException("NOT NULLABLE");
            MapEntry<BalancedTreeNodeInfo<Kp>, Vp> entry = _findOne(key);
            if (entry == null)
                throw new IllegalArgumentException("INDEX NOT FOUND");
            if (!entry.getValue().equals(value))
            {
                // The changed value is appended at the heap tail under a new record rather than
                // written over the old bytes, so its size does not matter. E.g. tail 121 and a
                // 40-byte value give offset 121 and size 40; the tail becomes 161 and the index is
                // rewritten from 161.
                BalancedTreeNodeInfo<Kp> node = new BalancedTreeNodeInfo<Kp>();
                node.setKey(key);
                node.setClz(value.getClass().getName());
                byte[] objectToByteArray = OTHERByteUtils.objectToByteArray(value);
                node.setSize(objectToByteArray.length);
                node.setIndex(heapTailOffset);
                indexTree.insert(key, node);
                try
                {
                    fch.position(heapTailOffset);
                    fch.write(ByteBuffer.wrap(objectToByteArray));
                    heapTailOffset += objectToByteArray.length;
                    flushOutputStream(fch);
                }
                catch (Exception ex)
                {
                    // the index keeps the value written before, and the caller learns of the
                    // failure as in addObject
                    indexTree.insert(key, entry.getKey());
                    throw new IllegalArgumentException(ex);
                }
                return entry.getValue();
            }
            return value;
        }

        /**
         * Does the same stream-based read as findOne, but without a lookup or a connected check.
         * removeObject uses it for a record already taken out of the index.
         */
        private Vp _getValue(BalancedTreeNodeInfo<Kp> node)
        {
            long offset = node.index;
            byte[] buffer = new byte[node.size];
            try
            {
                FileInputStream fis = new FileInputStream(databaseFile);
                fis.skip(offset);
                fis.read(buffer);
                fis.close();
                return (Vp) OTHERByteUtils.byteArrayToObject(buffer);
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(ex);
            }
        }

        /**
         * Rejects a key that is already in the index, so it never replaces an entry. Returns the
         * passed value.
         */
        @Override
        public Vp addObject(Kp key, Vp value)
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            if (readOnly)
                throw new IllegalArgumentException("READONLY DATABASE");
            if (key == null || value == null)
                throw new IllegalArgumentException("NOT NULLABLE");
            BalancedTreeNodeInfo<Kp> search = indexTree.search(key);
            if (search != null)
                throw new IllegalArgumentException("DULPLICATE KEY OBJECT");
            BalancedTreeNodeInfo<Kp> node = new BalancedTreeNodeInfo<Kp>();
            node.setKey(key);
            node.setClz(value.getClass().getName());
            byte[] objectToByteArray = OTHERByteUtils.objectToByteArray(value);
            node.setSize(objectToByteArray.length);
            // On a new database the tail is 21, so a 100-byte value gets offset 21 and size 100.
            // The tail then moves to 121 before the index is written from 121.
            node.setIndex(heapTailOffset);
            indexTree.insert(key, node);
            try
            {
                fch.position(heapTailOffset);
                fch.write(ByteBuffer.wrap(objectToByteArray));
                heapTailOffset += objectToByteArray.length;
                flushOutputStream(fch);
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(ex);
            }
            return value;
        }

        /**
         * Returns null for an unknown key. Only the index changes: the flushed index starts at the
         * tail, which lies past every value, so the removed value's bytes are still intact for
         * _getValue to read.
         */
        @Override
        public Vp removeObject(Kp key)
        {
            if (!connected)
                throw new IllegalArgumentException("NOT CONNECTED");
            if (readOnly)
                throw new IllegalArgumentException("READONLY DATABASE");
            if (key == null)
                throw new IllegalArgumentException("NOT NULLABLE");
            BalancedTreeNodeInfo<Kp> search = indexTree.search(key);
            if (search == null)
                return null;
            try
            {
                BalancedTreeNodeInfo<Kp> removed = indexTree.remove(key);
                flushOutputStream(fch);
                return _getValue(removed);
            }
            catch (Exception ex)
            {
                throw new IllegalArgumentException(ex);
            }
        }

        /**
         * Consults only the in-memory index, without reading the file.
         */
        @Override
        public boolean containsKey(Kp key)
        {
            return indexTree.search(key) != null;
        }
    }

    public BalancedTreeStorageDao<Kp, Vp> getStorageDao()
    {
        return storageDao;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * One index record per key: the value's file offset, its serialized length, the key, and the
     * value's class name. It is serialized as part of the index tree.
     */
    private static class BalancedTreeNodeInfo<Kp> implements Serializable
    {
        /**
         * Absolute file offset of the first byte of the value.
         */
        private long index;
        private Kp key;
        private int size;
        private String clz;

        public String getClz()
        {
            return clz;
        }

        public void setClz(String clz)
        {
            this.clz = clz;
        }

        public long getIndex()
        {
            return index;
        }

        public void setIndex(long index)
        {
            this.index = index;
        }

        public Kp getKey()
        {
            return key;
        }

        public void setKey(Kp key)
        {
            this.key = key;
        }

        public int getSize()
        {
            return size;
        }

        public void setSize(int size)
        {
            this.size = size;
        }
    }
}
