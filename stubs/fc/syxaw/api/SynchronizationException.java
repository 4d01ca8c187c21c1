package fc.syxaw.api;

/** Placeholder: not written yet. */
public class SynchronizationException extends java.io.IOException {


}
