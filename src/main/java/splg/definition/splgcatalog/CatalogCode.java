/*
 * Shortens a code by its catalog: ICD codes lose their dots, CHOP codes lose their first character
 * and dots, and other codes stay unchanged.
 */
package splg.definition.splgcatalog;

public class CatalogCode
{
    public static String abbrevCode(CatalogType aCatalog, String aCode)
    {
        if (aCatalog == CatalogType.ICD)
        {
            return aCode.replace(".", "");
        }
        else if (aCatalog == CatalogType.CHOP)
        {
            // For example, "Z12.34" becomes "1234".
            return aCode.substring(1).replace(".", "");
        }

        return aCode;
    }
}
