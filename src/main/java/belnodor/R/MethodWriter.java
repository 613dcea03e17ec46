package belnodor.R;

/**
 * A SafeDKMethodWriter annotation: the class whose method calls back into the runtime, the method
 * name, return type, the method called, and the access flags of the generated delegate.
 */
public class MethodWriter {
    public String methodName;
    public String returnType;
    public String callMethod;
    public String className;
    public int access;
}
