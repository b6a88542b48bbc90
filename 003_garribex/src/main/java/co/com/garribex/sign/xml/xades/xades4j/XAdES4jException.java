package co.com.garribex.sign.xml.xades.xades4j;

/**
 * Base checked exception for the XAdES signing code, offering no-message, message, and
 * message-with-cause forms.
 */
public abstract class XAdES4jException extends Exception
{
    /**
     * Creates an exception without message.
     */
    public XAdES4jException()
    {
    }

    /**
     * Creates an exception with a message.
     * 
     * @param msg the detail message
     */
    public XAdES4jException(String msg)
    {
        super(msg);
    }

    /**
     * Creates an exception with a message and a cause.
     * 
     * @param message the detail message
     * @param cause the cause of this exception
     */
    public XAdES4jException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
