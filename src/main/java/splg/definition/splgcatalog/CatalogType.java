/*
 * Lists the catalogs that abbrevCode tells apart; AD codes come back unchanged.
 */
package splg.definition.splgcatalog;

public enum CatalogType
{
    CHOP, ICD, AD
}
