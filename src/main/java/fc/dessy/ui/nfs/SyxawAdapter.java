/*
 * Converts between Syxaw UIDs and 32-byte NFS file handles and keeps two small LRU pools. One
 * holds command contexts whose captured output is served through special handles; the other holds
 * open RandomAccessFiles keyed by mode and UID. A UID handle carries the 16 UID bytes, prefixed by
 * 'LN' for type 0 or 'MD' for type 4. A command handle instead has byte 31 set to 0xff, which is
 * how isSpecialFh tells the two apart.
 */
package fc.dessy.ui.nfs;

import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.syxaw.tool.SyxawCommandProcessor;
import fc.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jnfsd.fhandle;
import jnfsd.nfs_fh;

class SyxawAdapter {
    /**
     * Source of distinct command handles; changed only inside the synchronized getSpecialFh.
     */
    private static int specialCmdCounter = 0;


    /** special filehandle for particular types of files */
    public static final int syx_special = 6;
    static final int COMMAND_CONTEXT_CACHE = 10;

    /** Special filehandle byte for holding special dessy commands */
    public static synchronized byte[] getSpecialFh() {
        byte[] specialFh = new byte[32];
        // In every UID handle from UIDToBytes the UID ends by index 17, leaving byte 31 zero, so
        // 0xff here marks a command handle.
        specialFh[31] = (byte)0xff;

        nfs_misc.int_to_byte(specialCmdCounter++, specialFh);
        return specialFh;
    }

    public static int isSpecialFh(byte[] fh) {
        if (fh[0] == (byte)'L' && fh[1] == (byte)'N')
            return 0;
        else if (fh[0] == (byte)'M' && fh[1] == (byte)'D')
            return 4;
        else if (fh[31] != (byte)0) // random (file table index)
            return syx_special;
        else
            return -1;
    }

    public static int isSpecialFh(nfs_fh fh) { return isSpecialFh(fh.data); }

    public static synchronized SyxawCommandContext getCommandContext(byte[] fh) {
        // The key is the handle bytes read as ISO-8859-1, which maps each byte to one char, so
        // equal handles give equal keys. Null means there is no such command or it was evicted.
        return (SyxawCommandContext)commandContexts.get(new String(fh, StandardCharsets.ISO_8859_1));
    }

    public static SyxawCommandContext getCommandContext(nfs_fh fh) {
        return getCommandContext(fh.data);
    }

    /** An open command */
    static class SyxawCommandContext {
        String command;
        byte res[] = null;
        long lastModified = -1;
        byte fh[];
        long pos = 0;

        /** Initialise this command with a new special filehandle */
        protected SyxawCommandContext(String acmd) {
            command = acmd;
            fh = getSpecialFh();
            Log.log("New special cmd: " + acmd,Log.INFO);
        }

        /** Executes the command and stores its output */
        public void exec() {
            // lastModified is taken before the command runs, and its whole output is held in
            // memory.
            lastModified = System.currentTimeMillis();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            SyxawCommandProcessor.getInstance().exec(command,os);
            try { os.flush(); } catch (IOException x) { Log.log("Error flushing stream", Log.FATAL); }
            res = os.toByteArray();
        }

        public void seek(long apos) { pos = apos; }

        /**
         * Copies from pos without advancing it, so callers seek before each read. With 10 output
         * bytes, pos 4 and len 100 it copies 6. pos 10 returns 0, and a larger pos or an
         * unexecuted command returns -1.
         */
        public int read(byte[] buf, int off, int len) {
            if (res == null) return -1;
            int maxread = res.length - (int)pos;
            if (maxread < 0) return -1;
            int toread = Math.min(maxread,len);
            System.arraycopy(res,(int)pos,buf,off,toread);
            return toread;
        }

        public byte[] getFh() { return fh; }

        public int getLength() { return (res == null) ? 0 : res.length; }

        public long lastModified() { return lastModified; }

        public String getCommand() { return command; }
    }

    /** Pool of active commands, access-ordered: used only under the class lock */
    static Map commandContexts = new LinkedHashMap(COMMAND_CONTEXT_CACHE,0.75f,true) {
            // With access order this keeps the ten most recently used commands; adding an eleventh
            // drops the least recently used, whose handle then stops resolving.
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > COMMAND_CONTEXT_CACHE;
            }
        };

    /**
     * Registers the context under its handle so getCommandContext can find it.
     */
    public static synchronized SyxawCommandContext newCommandContext(String cmd) {
        SyxawCommandContext cc = new SyxawCommandContext(cmd);
        commandContexts.put(new String(cc.getFh(), StandardCharsets.ISO_8859_1), cc);
        return cc;
    }

    /**
     * @return 32 byte representation of the UID.
     */
    public static byte[] UIDToBytes(UID g, int type) {
        // For type 4 the layout is bytes 0-1 'M','D', bytes 2-17 the UID, bytes 18-31 zero. Any
        // type other than 0 or 4 puts the UID at bytes 0-15. fhToUID must use the same offset.
        byte[] fh = new byte[32];
        int offset = 0;
        if (type == 0) {
            fh[0] = (byte)'L'; fh[1] = 'N';
            offset = 2;
        } else if (type == 4) {
            fh[0] = (byte)'M'; fh[1] = 'D';
            offset = 2;
        }
        System.arraycopy(g.getBytes(),0,fh,offset,16);
        return fh;
    }
    public static fhandle UIDToFh(UID g) { return new fhandle(UIDToBytes(g,-1)); }

    public static fhandle UIDToLinkFh(UID g) { return new fhandle(UIDToBytes(g,0)); }
    
    public static nfs_fh UIDToNfsSpecialFh(UID g, int type) {
        nfs_fh fh = new nfs_fh();
        fh.data = UIDToBytes(g, type);
        return fh;
    }
    public static nfs_fh UIDToNfsFh(UID g) {
        nfs_fh fh = new nfs_fh();
        fh.data = UIDToBytes(g, -1);
        return fh;
    }

    public static UID fhToUID(nfs_fh fh, int type) {
        byte[] fhs = new byte[16];
        int offset = 0;
        if (type == 0 || type == 4) offset = 2;
        System.arraycopy(fh.data,offset,fhs,0,16);
        return UID.createFromBytes(fhs);
    }

    /** Gets the root UID */
    public static UID getRootUID() { return Syxaw.getFile(ServerConfig.ROOT_FOLDER).getUid(); }

    static class RandomAccessFilePool {

        public static final String WRITE_MODE = "rw";
        public static final String READ_MODE = "r";

        protected static final boolean CACHE = true;

        protected static final int POOL_SIZE = 10;

        /**
         * Access-ordered, so a get changes it too: used only under the class lock. The least
         * recently used file is closed when it is evicted past POOL_SIZE.
         */
        static Map cache = new LinkedHashMap(16,0.75f,true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                boolean remove = size() > POOL_SIZE;
                if (remove) freeFile((RandomAccessFile)eldest.getValue());
                return remove;
            }
        };

        public static synchronized RandomAccessFile getFile(UID g, String mode) throws FileNotFoundException {
            if (g == null) {
                Log.log("Missing UID",Log.FATAL);
            }
            // The mode is part of the key, so one UID opened "r" and "rw" gets two separate
            // handles.
            String key = mode + '\0' + g;
            RandomAccessFile f = (RandomAccessFile)cache.get(key);
            if (f != null) {
                return f;
            }

            // get reorders the access-ordered map, so the method holds the class lock, as flush does
            synchronized(RandomAccessFilePool.class) {

                // Checked again, so callers share one handle. Any file displaced by put is closed.
                f = (RandomAccessFile)cache.get(key);
                if (f == null) {
                    f = new RandomAccessFile(Syxaw.getFile(g).toString(), mode);
                    // put returns any file already under the key; closing it keeps the displaced
                    // handle from staying open.
                    freeFile((RandomAccessFile)cache.put(key,f));
                }
            }
            return f;
        }

        /** Flush the pool */
        public static synchronized void flush() {
            // Closes every pooled file before clearing, so handles returned earlier are unusable
            // afterwards.
            for (Iterator i = cache.entrySet().iterator(); i.hasNext(); ) {
                freeFile((RandomAccessFile)((Map.Entry)i.next()).getValue());
            }
            cache.clear();
        }

        private static void freeFile(RandomAccessFile f) {
            if (f == null) return;
            try {
                f.close();
            } catch (IOException x) { Log.log("Cannot close pooled random access file!",Log.FATAL); }
        }
    }
}
