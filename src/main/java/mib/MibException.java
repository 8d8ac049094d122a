package mib;

/** A message or value that cannot be encoded or decoded. */
public class MibException extends Exception {
    public MibException(String msg) {
        super(msg);
    }
}
