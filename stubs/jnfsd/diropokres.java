package jnfsd;

/** Placeholder: not written yet. */
public class diropokres {

    public jnfsd.fattr attributes;

    public jnfsd.nfs_fh file;
}
