package jnfsd;

/** Placeholder: not written yet. */
public class diropres {

    public jnfsd.diropokres diropres;

    public int status;
}
