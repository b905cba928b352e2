/*
 * Unchecked exception that carries only a message and no cause.
 */
package splg.license;

public class GrouperLicenseException extends RuntimeException
{
    public GrouperLicenseException(String message)
    {
        super(message);
    }
}
