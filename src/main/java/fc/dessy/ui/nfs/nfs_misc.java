package fc.dessy.ui.nfs;

import fc.syxaw.hierfs.SyxawFile;

/** Placeholder: not written yet. */
public class nfs_misc {

    public static int fill_attributes_virtual(SyxawFile p0, jnfsd.fattr p1, int p2) {
        throw new UnsupportedOperationException("missing: nfs_misc.fill_attributes_virtual");
    }

    public static int getSpecialFileId(SyxawFile p0, int p1) {
        throw new UnsupportedOperationException("missing: nfs_misc.getSpecialFileId");
    }

    public static int getfileid(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: nfs_misc.getfileid");
    }

    public static void int_to_byte(int p0, byte[] p1) {
        throw new UnsupportedOperationException("missing: nfs_misc.int_to_byte");
    }

    public static boolean isMetadir(SyxawFile p0) {
        throw new UnsupportedOperationException("missing: nfs_misc.isMetadir");
    }
}
