package jnfsd;

/** Placeholder: not written yet. */
public class fattr {
}
