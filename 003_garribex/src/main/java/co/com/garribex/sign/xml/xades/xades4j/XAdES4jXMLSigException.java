/*
 * Concrete checked subclass of the abstract base, whose constructors forward an optional message
 * and cause unchanged.
 */
package co.com.garribex.sign.xml.xades.xades4j;

/**
 * Exception for XML signature failures.
 */
public class XAdES4jXMLSigException extends XAdES4jException
{
    public XAdES4jXMLSigException()
    {
        super();
    }

    public XAdES4jXMLSigException(String msg)
    {
        super(msg);
    }

    /**
     * Chains the underlying failure so its stack trace stays reachable through getCause.
     */
    public XAdES4jXMLSigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
